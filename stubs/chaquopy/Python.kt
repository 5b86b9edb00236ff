// Stand-in for Chaquopy (its Python runs only inside an Android app): runs the modules of src/main/python
// in this machine's python3, one process a call. Strings, booleans and numbers go over as themselves; any
// other object reaches Python as a proxy whose method calls are made back on the JVM object.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class Python private constructor() {
    fun getModule(name: String) = PyObject(name, name)

    companion object {
        private var started = false
        private val instance = Python()

        @JvmStatic fun isStarted() = started

        // The platform is ignored and only a flag is set, whereas Chaquopy starts an embedded
        // interpreter here.
        @JvmStatic fun start(platform: AndroidPlatform) { started = true }

        @JvmStatic fun getInstance() = instance
    }
}

/** A module (by name) or what a call returned (Python's str of it, and its value where it is a bool). */
class PyObject internal constructor(private val module: String?, private val text: String, private val value: Any? = null) {
    override fun toString() = text

    /**
     * Casts the stored value, so it throws for any result that is not a Python bool, unlike
     * Chaquopy, which gives Python's truth value of any object.
     */
    fun toBoolean() = value as Boolean

    fun callAttr(name: String, vararg args: Any?): PyObject {
        val objects = mutableListOf<Any>()
        val argsJson = JSONArray(args.map { arg ->
            when (arg) {
                null, is String, is Boolean, is Number -> arg ?: JSONObject.NULL
                else -> JSONObject().put("nesne", objects.size).also { objects += arg }
            }
        })
        // A new python3 process is started for every call, so module state is lost between calls,
        // unlike Chaquopy's single long-lived interpreter.
        val process = ProcessBuilder("python3", "-c", BRIDGE, File(SOURCE).absolutePath).start()
        val stderr = Thread { process.errorStream.copyTo(System.err) }.apply { start() }
        val toPython = process.outputStream.bufferedWriter(Charsets.UTF_8)
        val fromPython = process.inputStream.bufferedReader(Charsets.UTF_8)
        try {
            toPython.write(JSONObject().put("modul", module).put("islev", name).put("argumanlar", argsJson).toString() + "\n")
            toPython.flush()
            while (true) {
                val line = JSONObject(fromPython.readLine() ?: throw RuntimeException("python3 ended without an answer"))
                if (line.has("nesne")) {
                    val target = objects[line.getInt("nesne")]
                    val callArgs = line.getJSONArray("argumanlar").let { a -> Array<Any?>(a.length()) { a.get(it) } }
                    val method = target.javaClass.methods.first { it.name == line.getString("metot") && it.parameterCount == callArgs.size }
                    val result = method.invoke(target, *callArgs)
                    toPython.write(JSONObject().put("sonuc", result ?: JSONObject.NULL).toString() + "\n")
                    toPython.flush()
                } else if (line.has("hata")) {
                    throw RuntimeException(line.getString("hata"))
                } else {
                    return PyObject(null, line.getString("metin"), line.opt("deger"))
                }
            }
        } finally {
            process.destroy()
            stderr.join()
        }
    }

    private companion object {
        val SOURCE = System.getProperty("chaquopy.kaynak", "src/main/python")

        // Prints of the called module go to stderr; stdout carries only the answer lines.
        val BRIDGE = """
import json, sys, traceback
sys.path.insert(0, sys.argv[1])
kanal, sys.stdout = sys.stdout, sys.stderr
def yaz(nesne):
    kanal.write(json.dumps(nesne) + "\n"); kanal.flush()
class Vekil:
    def __init__(self, sira): self.sira = sira
    def __getattr__(self, metot):
        def cagir(*argumanlar):
            yaz({"nesne": self.sira, "metot": metot, "argumanlar": list(argumanlar)})
            return json.loads(sys.stdin.buffer.readline())["sonuc"]
        return cagir
istek = json.loads(sys.stdin.buffer.readline())
try:
    argumanlar = [Vekil(a["nesne"]) if isinstance(a, dict) else a for a in istek["argumanlar"]]
    sonuc = getattr(__import__(istek["modul"]), istek["islev"])(*argumanlar)
    yaz({"metin": str(sonuc), "deger": sonuc if isinstance(sonuc, bool) else None})
except BaseException as hata:
    traceback.print_exc()
    yaz({"hata": type(hata).__name__ + ": " + str(hata)})
"""
    }
}
