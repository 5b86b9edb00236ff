/*
 * Runs one module function from the command line through the stub host, so its answer and events
 * can be seen without an app. Events are printed as they arrive through the AppContext callback.
 */
package com.ixletia.diggermotor

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import medya.MedyaDeposu
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Expo'nun yaptığını yapar: MediaStore'un yerine geçen sağlayıcıyı "media" için kaydeder, modülü uygulama
 * ve etkinlikle kurar, -Dislem ile adı verilen işlevi -Darguman ile çağırır, yanıtı ya da hatayı ve
 * olayları yazar, sonra modülü kapatır.
 */
@RunWith(RobolectricTestRunner::class)
class ExpoOrnegi {
    @Test
    fun calistir() {
        Robolectric.setupContentProvider(MedyaDeposu::class.java, "media")
        val etkinlik = Robolectric.buildActivity(Activity::class.java).setup().get()
        val baglam = AppContext(RuntimeEnvironment.getApplication(), etkinlik) { ad, govde -> println("Olay $ad: $govde") }
        val konak = ModuleHost(DiggerMotorModule(), baglam)
        val islem = System.getProperty("islem", "lisansDurum")
        // true or false becomes a Boolean and any other text stays a String. With no property,
        // listOfNotNull makes the call with no arguments at all.
        val arguman: Any? = System.getProperty("arguman")?.let { it.toBooleanStrictOrNull() ?: it }
        try {
            println("Yanıt: ${konak.call(islem, *listOfNotNull(arguman).toTypedArray())}")
        } catch (hata: Exception) {
            println("Hata: ${hata.message}")
        } finally {
            // Runs even when the call fails, so the module's OnDestroy always happens.
            konak.destroy()
        }
    }
}
