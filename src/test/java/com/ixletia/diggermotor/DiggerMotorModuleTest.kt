/*
 * Drives DiggerMotorModule through the stub ModuleHost inside Robolectric, calling its functions
 * by name as JavaScript would and checking the value or CodedException each call settles with.
 * JUnit builds a new instance for every test, so each test gets a fresh provider, activity, host
 * and module from the field initializers. The licence tests write or inspect the module's record
 * file directly, the archive and cover tests insert rows through the content resolver, and the
 * last test ends the module to see later calls refused.
 */
package com.ixletia.diggermotor

import android.app.Activity
import android.content.ContentValues
import android.provider.MediaStore.Audio.Media
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.RejectedExecutionException
import medya.MedyaDeposu

@RunWith(RobolectricTestRunner::class)
class DiggerMotorModuleTest {
    private val uygulama = RuntimeEnvironment.getApplication()
    private val medya = Robolectric.setupContentProvider(MedyaDeposu::class.java, "media")
    private val etkinlik = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val konak = ModuleHost(DiggerMotorModule(), AppContext(uygulama, etkinlik))
    private val kayit = File(uygulama.filesDir, "digger_lisans.json")

    /**
     * Every licence function resolves a JSON string; any other result fails the cast before an
     * assertion runs.
     */
    private fun lisans(islem: String, vararg argumanlar: Any) = JSONObject(konak.call(islem, *argumanlar) as String)

    /**
     * ModuleHost.call turns every failure into a CodedException, so this catches promise
     * rejections and synchronously thrown errors alike.
     */
    private fun reddi(islem: String, vararg argumanlar: Any) =
        assertThrows(CodedException::class.java) { konak.call(islem, *argumanlar) }

    @Test
    fun lisansIslemleriEtkinOlmayanLisansiAnlatir() {
        assertEquals("{\"aktif\":false,\"bitis\":\"\"}", lisans("lisansDurum").toString())
        val ret = lisans("lisansEtkinlestir", "ABCD-1234")
        assertFalse(ret.getBoolean("aktif"))
        assertTrue(ret.getString("hata").isNotBlank())
        assertFalse(kayit.exists())
        assertEquals("Lisans anahtarını gir.", lisans("lisansEtkinlestir", "  ").getString("hata"))
        assertEquals("Etkin bir lisans yok.", lisans("lisansYenile").getString("hata"))
        assertFalse(lisans("lisansBirak").getBoolean("aktif"))
    }

    @Test
    fun baskaCihazinVeSuresiGecmisKaydiEtkinSayilmaz() {
        // The two records differ only in device id and in expiry, so each one isolates a single
        // reason for being inactive; the expired record still reports its bitis.
        Settings.Secure.putString(uygulama.contentResolver, Settings.Secure.ANDROID_ID, "cihaz-1")
        kayit.writeText("""{"anahtar":"A","cihaz_kimligi":"cihaz-2","bitis":"2999-01-01"}""")
        assertFalse(lisans("lisansDurum").getBoolean("aktif"))
        kayit.writeText("""{"anahtar":"A","cihaz_kimligi":"cihaz-1","bitis":"2020-01-01"}""")
        assertEquals("2020-01-01", lisans("lisansDurum").getString("bitis"))
        assertFalse(lisans("lisansDurum").getBoolean("aktif"))
        lisans("lisansBirak")
        assertFalse(kayit.exists())
    }

    @Test
    fun akisVeIndirmeLisanssizReddedilir() {
        val sarki = """{"sanatci":"Barış Manço","baslik":"Dönence"}"""
        assertEquals("Bu işlem için geçerli bir lisans gerekiyor.", reddi("akisAdresi", sarki).message)
        assertEquals("Bu işlem için geçerli bir lisans gerekiyor.", reddi("indir", sarki).message)
    }

    private fun kaydet(goreli: String, ad: String, baslik: String?, sanatci: String, eklenme: Long) =
        uygulama.contentResolver.insert(
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply {
                put(Media.RELATIVE_PATH, goreli)
                put(Media.DISPLAY_NAME, ad)
                put(Media.TITLE, baslik)
                put(Media.ARTIST, sanatci)
                put(Media.ALBUM, "Albüm")
                put(Media.DURATION, 185_900)
                put(Media.DATE_ADDED, eklenme)
            },
        )

    @Test
    fun arsivListesiDjArsivindekileriYenidenEskiyeSiralar() {
        kaydet("Music/DJ Arsiv/House/", "Eski.m4a", "Eski", "Sanatçı", 100)
        // A null title and MediaStore's unknown artist exercise the fallbacks checked below, and
        // the third row lies outside Music/DJ Arsiv/, so it must be left out.
        kaydet("Music/DJ Arsiv/Techno/", "Yeni Parça.m4a", null, MediaStore.UNKNOWN_STRING, 200)
        kaydet("Music/Baska/", "Disarida.m4a", "Dışarıda", "Sanatçı", 300)
        val liste = konak.call("arsivListesi") as List<*>
        assertEquals(2, liste.size)
        val (yeni, eski) = liste.map { it as Map<*, *> }
        // Traced: a duration of 185900 ms gives sure_sn 185, so seconds are truncated, not
        // rounded. baslik falls back to the display name without .m4a, the key "" holds the folder
        // under DJ Arsiv, and eklenme stays a Long.
        assertEquals(listOf("Yeni Parça", "", "Albüm", 185, "Techno", 200L), listOf("baslik", "sanatci", "album", "sure_sn", "", "eklenme").map { yeni[it] })
        assertEquals(listOf("Eski", "Sanatçı", "House"), listOf("baslik", "sanatci", "").map { eski[it] })
    }

    @Test
    fun kapakOnbellektekiDosyayiYaDaNullVerir() {
        val adres = kaydet("Music/DJ Arsiv/House/", "Resimsiz.m4a", "Resimsiz", "Sanatçı", 100).toString()
        assertNull(konak.call("kapak", adres))
        // The cached cover is found by its name alone: kapak- plus the unsigned hashCode of the
        // URI string. No media row is needed for this URI.
        val onbellek = File(uygulama.cacheDir, "kapak-${"content://media/x/1".hashCode().toUInt()}.jpg").apply { writeBytes(byteArrayOf(1)) }
        assertEquals("file://${onbellek.absolutePath}", konak.call("kapak", "content://media/x/1"))
    }

    @Test
    fun ekranAcikKalmaBayraginiKoyarVeKaldirir() {
        // The function registered under the empty name sets or clears FLAG_KEEP_SCREEN_ON on the
        // activity's window, and it resolves true when setting.
        assertEquals(true, konak.call("", true))
        assertTrue(etkinlik.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        konak.call("", false)
        assertEquals(0, etkinlik.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun modulAdlanirVeKapanincaSiralarDurur() {
        assertEquals("DiggerMotor", konak.definition.name)
        assertEquals(listOf("ilerleme"), konak.definition.events)
        konak.destroy()
        // After destroy, the call fails with a RejectedExecutionException as its cause instead of
        // being answered.
        assertTrue(reddi("akisAdresi", "{}").cause is RejectedExecutionException)
    }
}
