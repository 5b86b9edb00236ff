// Stand-in for the device's MediaStore provider, which Robolectric lacks: a ContentProvider over SQLite
// for the authority "media", with one audio table; an item's bytes lie in a file of its own.
package medya

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MedyaDeposu : ContentProvider() {
    private val vt by lazy {
        object : SQLiteOpenHelper(context, "medya.db", null, 1) {
            override fun onCreate(vt: SQLiteDatabase) = vt.execSQL(
                "CREATE TABLE ses (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, duration INTEGER, " +
                    "relative_path TEXT, _display_name TEXT, date_added INTEGER, mime_type TEXT, is_pending INTEGER DEFAULT 0)",
            )

            override fun onUpgrade(vt: SQLiteDatabase, eski: Int, yeni: Int) = Unit
        }.writableDatabase
    }

    override fun onCreate() = true

    /**
     * Always null, whereas MediaStore reports the item's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    private fun nitele(kolon: String) = "\"" + kolon.replace("\"", "\"\"") + "\""

    private fun nitelikli(degerler: ContentValues) =
        ContentValues().apply { degerler.valueSet().forEach { (kolon, deger) -> putObject(nitele(kolon), deger) } }

    /** Bir ögenin adresi seçimi o satıra daraltır. */
    private fun secim(uri: Uri, secim: String?, argumanlar: Array<String>?): Pair<String?, Array<String>?> {
        val kimlik = uri.lastPathSegment?.toLongOrNull() ?: return secim to argumanlar
        return "_id = ?" + (secim?.let { " AND ($it)" } ?: "") to arrayOf("$kimlik") + argumanlar.orEmpty()
    }

    override fun query(uri: Uri, kolonlar: Array<String>?, secim: String?, argumanlar: Array<String>?, sira: String?) =
        secim(uri, secim, argumanlar).let { (s, a) -> vt.query("ses", kolonlar?.map(::nitele)?.toTypedArray(), s, a, null, null, sira) }

    override fun insert(uri: Uri, degerler: ContentValues?): Uri {
        val yeni = ContentValues(degerler ?: ContentValues())
        if (!yeni.containsKey("date_added")) yeni.put("date_added", System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, vt.insertOrThrow("ses", null, nitelikli(yeni)))
    }

    override fun update(uri: Uri, degerler: ContentValues?, secim: String?, argumanlar: Array<String>?) =
        secim(uri, secim, argumanlar).let { (s, a) -> vt.update("ses", nitelikli(degerler ?: ContentValues()), s, a) }

    override fun delete(uri: Uri, secim: String?, argumanlar: Array<String>?): Int {
        uri.lastPathSegment?.toLongOrNull()?.let { dosya(it).delete() }
        return secim(uri, secim, argumanlar).let { (s, a) -> vt.delete("ses", s, a) }
    }

    override fun openFile(uri: Uri, kip: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(dosya(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(kip))

    private fun dosya(kimlik: Long) = File(context!!.filesDir, "medya-$kimlik")
}
