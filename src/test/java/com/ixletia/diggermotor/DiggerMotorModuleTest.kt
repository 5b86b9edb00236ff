package com.ixletia.diggermotor

import android.app.Activity
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiggerMotorModuleTest {
    private val uygulama = RuntimeEnvironment.getApplication()
    private val etkinlik = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val konak = ModuleHost(DiggerMotorModule(), AppContext(uygulama, etkinlik))
    private val kayit = File(uygulama.filesDir, "digger_lisans.json")

    private fun lisans(islem: String, vararg argumanlar: Any) = JSONObject(konak.call(islem, *argumanlar) as String)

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
}
