/*
 * Exposes an Expo module to JavaScript that calls Python modules through Chaquopy for license
 * handling, stream addresses and song downloads, and reads the device's music archive through
 * MediaStore. A download goes through a license check, a duplicate check in the archive, a Python
 * download into a cleared cache folder, a remux of the first audio track into MPEG-4, Python
 * tagging, and finally a MediaStore insert that stays hidden until the copy finishes. Stream
 * lookups and downloads run on separate executors and settle their promises through sonuclandir.
 * Progress reaches JavaScript as "ilerleme" events, sent either directly or by Python through an
 * Ilerleme object. Python is started on first use from the React context.
 */
package com.ixletia.diggermotor

import android.content.ContentUris
import android.content.ContentValues
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager

import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * DJ Arşiv'in ses motoru için Android köprüsü.
 * Python modülleri Chaquopy ile çağrılır.
 */
class DiggerMotorModule : Module() {

    /**
     * A single worker means only one indir call at a time clears and fills the shared cache folder
     * "indirme".
     */
    private val indirmeSirasi = Executors.newSingleThreadExecutor()

    /**
     * Akış adresi istekleri indirmelerden ayrı bir sırada yürür.
     */
    private val akisSirasi = Executors.newFixedThreadPool(2)

    /**
     * This getter runs on every access. When the React context is gone it throws MotorHatasi,
     * which sonuclandir passes through unchanged.
     */
    private val baglam get() = appContext.reactContext
        ?: throw MotorHatasi("Uygulama başlatılamadı. Kapatıp yeniden aç.")

    private fun pythonuBaslat() {
        // Python may only be started once per process, so the start is guarded and every Python
        // call can safely call this first.
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(baglam))
        }
    }

    private fun motor(): PyObject {
        pythonuBaslat()
        // The module is looked up again on every call. There is no cached reference to keep in
        // sync.
        return Python.getInstance().getModule("digger_motor")
    }

    /**
     * Every license call gets these three values first, and then any extra arguments. ANDROID_ID
     * becomes an empty string when null. Manufacturer "samsung" with model "SM-X" gives "Samsung
     * SM-X".
     */
    private fun lisansArgumanlari(): Array<Any> {
        val doncCimi = Settings.Secure.getString(baglam.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val uretici = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val cihaz = "$uretici ${Build.MODEL}".trim()
        return arrayOf(baglam.filesDir.absolutePath, doncCimi, cihaz)
    }

    /**
     * Any failure here, including Python startup, is logged and returned as a JSON string that
     * carries a hata message. The four license functions therefore resolve and never reject.
     */
    private fun lisansCagir(islem: String, vararg ek: Any): String =
        runCatching {
            pythonuBaslat()
            val modul = Python.getInstance().getModule("digger_lisans")
            modul.callAttr(islem, *lisansArgumanlari(), *ek).toString()
        }.getOrElse { hata ->
            android.util.Log.e("DiggerMotor", "Lisans işlemi başarısız: $islem", hata)
            JSONObject().put("", false).put("", "")
                .put("hata", "Lisans işlemi yapılamadı. Uygulamayı kapatıp yeniden aç.")
                .toString()
        }

    /**
     * If the check itself fails, the license counts as inactive. Callers then stop with a
     * MotorHatasi before any Python engine work.
     */
    private fun lisansiDenetle() {
        val aktifMi = runCatching {
            pythonuBaslat()
            val modul = Python.getInstance().getModule("digger_lisans")
            modul.callAttr("aktif_mi", *lisansArgumanlari()).toBoolean()
        }.getOrElse { hata ->
            android.util.Log.e("DiggerMotor", "Lisans denetlenemedi", hata)
            false
        }
        if (!aktifMi) {
            throw MotorHatasi("Bu işlem için geçerli bir lisans gerekiyor.")
        }
    }

    /**
     * Inline, so callers can use it inside executor lambdas. A MotorHatasi rejects with its own
     * message unchanged. Any other throwable is logged under kayitMetni and wrapped with
     * genelMesaj.
     */
    private inline fun sonuclandir(promise: Promise, genelMesaj: String, kayitMetni: String, yapilacak: () -> Any) {
        try {
            promise.resolve(yapilacak())
        } catch (hatasi: MotorHatasi) {
            promise.reject(hatasi)
        } catch (hatasi: Throwable) {
            android.util.Log.e("DiggerMotor", kayitMetni, hatasi)
            promise.reject(MotorHatasi(genelMesaj, hatasi))
        }
    }

    override fun definition() = ModuleDefinition {
        Name("DiggerMotor")
        Events("ilerleme")
        // shutdown does not interrupt tasks already queued or running. It only stops the executors
        // from accepting new work.
        OnDestroy {
            indirmeSirasi.shutdown()
            akisSirasi.shutdown()
        }

        AsyncFunction("lisansDurum") { lisansCagir("durum") }
        AsyncFunction("lisansYenile") { lisansCagir("yenile") }
        // The key is cut to at most 64 characters before it reaches Python.
        AsyncFunction("lisansEtkinlestir") { anahtar: String -> lisansCagir("etkinlestir", anahtar.take(64)) }
        AsyncFunction("lisansBirak") { lisansCagir("birak") }

        // Arşivi her çağrıda MediaStore'dan yeniden okur.
        AsyncFunction("arsivListesi") { arsivListesi() }

        // Bilinen kapak için önbellekteki aynı dosya döner.
        AsyncFunction("kapak") { adres: String -> kapakDosyasi(adres) }

        // Ekranın açık kalmasını en üst etkinlik üzerinden açar ya da kapatır.
        AsyncFunction("") { acik: Boolean ->
            val etkinlik = appContext.currentActivity
            // Window flags are changed on the UI thread. With no current activity nothing changes,
            // but the call still resolves with acik.
            etkinlik?.runOnUiThread {
                if (acik) {
                    etkinlik.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    etkinlik.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            acik
        }

        // Because a Promise parameter is declared, Expo does not resolve it from the return value.
        // The work moves to akisSirasi, and sonuclandir settles the promise.
        AsyncFunction("akisAdresi") { sarkiJson: String, yanit: Promise ->
            akisSirasi.execute {
                sonuclandir(
                    yanit,
                    "Çalınamadı. Çevrim içi listeler yalnız internet varken dinlenir; bağlantını kontrol et.",
                    "Akış adresi alınamadı",
                ) {
                    lisansiDenetle()
                    // Python returns a JSON string. Its success flag is read with optBoolean, so a
                    // missing flag counts as failure.
                    val sonuc = JSONObject(motor().callAttr("akis_adresi_guvenli", sarkiJson).toString())
                    if (!sonuc.optBoolean("")) {
                        // A blank or missing hata falls back to the generic offline message.
                        val hata = sonuc.optString("hata").ifBlank { "Çalınamadı. Çevrim içi listeler yalnız internet varken dinlenir; bağlantını kontrol et." }
                        throw MotorHatasi(hata)
                    }
                    // On success JavaScript receives the whole object, serialized again as a
                    // string.
                    sonuc.toString()
                }
            }
        }

        // İndirmeler tek iş parçacıklı ayrı bir sırada, birer birer yürür.
        AsyncFunction("indir") { sarkiJson: String, yanit: Promise ->
            indirmeSirasi.execute {
                sonuclandir(yanit, "İndirilemedi. İnternetini kontrol edip tekrar dene.", "") {
                    indir(sarkiJson)
                }
            }
        }
    }

    private fun indir(sarkiJson: String): Map<String, String> {
        lisansiDenetle()
        val nesne = JSONObject(sarkiJson)
        // Missing fields become empty through optString. For example, sanatci "A" and baslik "B"
        // give "A - B" before temizAd.
        val ad = temizAd("${nesne.optString("sanatci")} - ${nesne.optString("baslik")}")
        // A blank folder name falls back to "Diğer", which is then cleaned like the song name.
        val klasor = nesne.optString("").ifBlank { "Diğer" }
        // For example "Music/DJ Arsiv/Diğer"; this exact value is also used for the duplicate
        // check and for the MediaStore insert.
        val goreli = "${Environment.DIRECTORY_MUSIC}/DJ Arsiv/${temizAd(klasor)}"

        // Zaten arşivdeyse yeniden indirilmez; var olan kayıt gösterilir.
        if (arsivdeVarMi(goreli, ad + "")) {
            // "zaten" tells the caller that nothing was downloaded and the existing entry was
            // reused.
            return mapOf("kayit" to "$goreli/$ad" + "", "zaten" to "evet")
        }

        // Geçici klasör önceki indirmelerden kalan dosyalardan temizlenir.
        val geciciKok = File(baglam.cacheDir, "indirme").also {
            // listFiles is null when the folder cannot be read, so the cleanup is skipped in that
            // case instead of throwing.
            it.mkdirs()
            it.listFiles()?.forEach { onceki -> onceki.delete() }
        }
        try {
            // Ilerleme is passed so that Python can call bildir and send progress events while it
            // downloads.
            val ciktiJson = motor().callAttr("indir_guvenli", sarkiJson, geciciKok.absolutePath, Ilerleme()).toString()
            val cikti = JSONObject(ciktiJson)
            if (!cikti.optBoolean("")) {
                val hata = cikti.optString("hata").ifBlank { "İndirilemedi. İnternetini kontrol edip tekrar dene." }
                throw MotorHatasi(hata)
            }
            // A successful result must still name a downloaded file. A blank value is turned into
            // a MotorHatasi.
            val kaynak = cikti.optString("").ifBlank {
                throw MotorHatasi("İndirilemedi. İnternetini kontrol edip tekrar dene.")
            }
            sendEvent("ilerleme", mapOf("metin" to "Kaydediliyor"))

            // İndirilen ses yeniden paketlenir, sonra etiketlenip arşive yazılır.
            val hazir = File(geciciKok, "")
            // The remux writes to hazir. Tagging then runs on that file before the copy, so the
            // archived copy carries the tags.
            yenidenPaketle(File(kaynak), hazir)
            val etiket = motor().callAttr("etiketle", hazir.absolutePath, sarkiJson).toString()
            val kayit = arsiveKaydet(hazir, goreli, ad)
            return mapOf("indirme" to ciktiJson, "etiket" to etiket, "kayit" to kayit)
        } finally {
            // Runs on both success and failure, so nothing from this download is left behind in
            // the cache folder.
            geciciKok.listFiles()?.forEach { it.delete() }
        }
    }

    /**
     * Query errors are logged and treated as "not archived", so a failed lookup lets the download
     * go ahead.
     */
    private fun arsivdeVarMi(goreli: String, dosyaAdi: String): Boolean =
        runCatching {
            // The trailing slash is added to goreli here because MediaStore stores RELATIVE_PATH
            // ending in "/".
            baglam.contentResolver.query(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                arrayOf(""),
                "${MediaStore.Audio.Media.RELATIVE_PATH} = ? AND ${MediaStore.Audio.Media.DISPLAY_NAME} = ?",
                arrayOf("$goreli/", dosyaAdi),
                null,
            )?.use { it.moveToFirst() } ?: false
        }.getOrElse { hata ->
            android.util.Log.w("DiggerMotor", "Arşivde arama yapılamadı", hata)
            false
        }

    /** Cihazdaki "DJ Arsiv" altındaki şarkıları MediaStore'dan okur. */
    private fun arsivListesi(): List<Map<String, Any>> {
        // Columns are read by position below, so this order must match the getLong and getString
        // indexes.
        val kolonlar = arrayOf(
            "",
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATE_ADDED,
        )
        // The trailing slash plus % in the LIKE pattern matches the root and every subfolder,
        // newest first.
        val kok = "${Environment.DIRECTORY_MUSIC}/DJ Arsiv/"
        val sonuc = mutableListOf<Map<String, Any>>()

        baglam.contentResolver.query(
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            kolonlar,
            "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?",
            arrayOf("$kok%"),
            "${MediaStore.Audio.Media.DATE_ADDED} DESC",
        )?.use { imlec ->
            while (imlec.moveToNext()) {
                val id = imlec.getLong(0)
                val goreli = imlec.getString(5).orEmpty()
                // The folder is the first path segment after the root. "Music/DJ Arsiv/House/"
                // gives "House". Files directly in the root give a blank segment and become
                // "Diğer".
                val klasor = goreli.removePrefix(kok).trim(*charArrayOf()).substringBefore('/').ifBlank { "Diğer" }
                val adresi = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString()
                sonuc += mapOf(
                    "kimlik" to id.toString(),
                    "adres" to adresi,
                    "baslik" to (imlec.getString(1) ?: imlec.getString(6)?.substringBeforeLast('.').orEmpty()),
                    "sanatci" to (imlec.getString(2)?.takeIf { it != MediaStore.UNKNOWN_STRING }.orEmpty()),
                    "album" to (imlec.getString(3).orEmpty()),
                    "sure_sn" to (imlec.getLong(4) / 1000).toInt(),
                    "" to klasor,
                    "eklenme" to imlec.getLong(7),
                )
            }
        }
        return sonuc
    }

    /**
     * Gömülü kapak resmini önbelleğe yazar ve dosya adresini döndürür;
     * önbellekte zaten varsa o dosyayı döndürür, resim yoksa null.
     */
    private fun kapakDosyasi(adres: String): String? {
        // toUInt removes the minus sign from negative hashes, so a hashCode of -1 gives
        // "kapak-4294967295.jpg". Addresses with equal hashes share one file.
        val yer = File(baglam.cacheDir, "kapak-${adres.hashCode().toUInt()}.jpg")
        // A non-empty cached file is returned without opening the media again.
        if (yer.isFile && yer.length() > 0) return "file://${yer.absolutePath}"

        val alici = MediaMetadataRetriever()
        return try {
            alici.setDataSource(baglam, Uri.parse(adres))
            // The early return still passes through finally, so the retriever is released.
            val resim = alici.embeddedPicture ?: return null
            yer.writeBytes(resim)
            "file://${yer.absolutePath}"
        } catch (hata: Throwable) {
            // Any failure to read the media or write the cache gives null, the same result as a
            // song without a picture.
            null
        } finally {
            alici.release()
        }
    }

    /**
     * İlk ses izinin örneklerini değiştirmeden MPEG-4 kapsayıcısına yeniden paketler.
     */
    private fun yenidenPaketle(girdi: File, cikti: File) {
        val cikarici = MediaExtractor()
        try {
            cikarici.setDataSource(girdi.absolutePath)

            // Only the first track whose MIME type starts with "audio/" is copied. Any other
            // tracks are dropped.
            val ses = (0 until cikarici.trackCount).firstOrNull { sira ->
                cikarici.getTrackFormat(sira).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw MotorHatasi("Şarkı kaydedilemedi. Tekrar dene.")

            cikarici.selectTrack(ses)
            val bicim = cikarici.getTrackFormat(ses)

            val paketleyici = MediaMuxer(cikti.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                // The track must be added before start. MediaMuxer accepts no new tracks after
                // that.
                val hedefSes = paketleyici.addTrack(bicim)
                paketleyici.start()

                // The buffer must hold the largest sample. Without KEY_MAX_INPUT_SIZE it falls
                // back to 1 MiB.
                val tampon = ByteBuffer.allocate(
                    if (bicim.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) bicim.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1024 * 1024,
                )
                val kesit = MediaCodec.BufferInfo()
                while (true) {
                    // A negative size marks the end of the selected track.
                    val boyut = cikarici.readSampleData(tampon, 0)
                    if (boyut < 0) break
                    // Each sample keeps its own time and flags, so the samples are copied
                    // unchanged, only into a new container.
                    kesit.set(0, boyut, cikarici.sampleTime, cikarici.sampleFlags)
                    paketleyici.writeSampleData(hedefSes, tampon, kesit)
                    cikarici.advance()
                }
                // stop is reached only after a full copy. On failure, release alone runs.
                paketleyici.stop()
            } finally {
                paketleyici.release()
            }
        } finally {
            cikarici.release()
        }
    }

    private fun arsiveKaydet(dosya: File, goreli: String, ad: String): String {
        val cozumleyici = baglam.contentResolver
        val degerler = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, ad + "")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
            put(MediaStore.Audio.Media.RELATIVE_PATH, goreli)
            // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are still being
            // written.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }

        val adres = cozumleyici.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), degerler)
            ?: throw MotorHatasi("Şarkı Müzik klasörüne kaydedilemedi. Telefonda yer olduğunu kontrol et.")

        try {
            cozumleyici.openOutputStream(adres)?.use { cikti ->
                dosya.inputStream().use { okuyucu -> okuyucu.copyTo(cikti) }
            } ?: throw MotorHatasi("Şarkı Müzik klasörüne kaydedilemedi. Telefonda yer olduğunu kontrol et.")
            // Clearing IS_PENDING makes the finished song visible to other apps.
            cozumleyici.update(adres, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
        } catch (hatasi: Throwable) {
            // Yarım kalan kayıt görünür kalmasın.
            cozumleyici.delete(adres, null, null)
            // The original error is thrown again after the partial entry is removed, so
            // sonuclandir still reports it.
            throw hatasi
        }
        // The path returned to JavaScript is built from the inputs, not read back from MediaStore.
        return "$goreli/$ad" + ""
    }

    private fun temizAd(metin: String): String {
        val yasaksiz = metin.replace(Regex(""), " ")
        // Names longer than 120 characters are cut. A name that ends up blank becomes "Adsiz".
        val daraltilmis = yasaksiz.replace(Regex(""), " ").trim(*charArrayOf()).take(120)
        return daraltilmis.ifBlank { "Adsiz" }
    }

    /**
     * An inner class, so Python can send progress through the module's sendEvent without holding
     * the module itself.
     */
    inner class Ilerleme {
        fun bildir(metin: String) {
            sendEvent("ilerleme", mapOf("metin" to metin))
        }
    }
}
