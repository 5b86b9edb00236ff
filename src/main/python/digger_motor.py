"""DJ Arşiv'in ses motoru: şarkıyı yt-dlp ile bulur, akış adresini verir ya da indirir; mutagen ile etiketler."""
import json

BICIM = "bestaudio[ext=m4a]/bestaudio"
ETIKETLER = {"baslik": "\xa9nam", "sanatci": "\xa9ART", "album": "\xa9alb"}


def _bul(sarki_json, **secenekler):
    """İlk arama sonucunun en iyi sesi; indirme klasörü verildiyse o ses indirilir."""
    import yt_dlp

    sarki = json.loads(sarki_json)
    arama = f"ytsearch1:{sarki.get('sanatci', '')} - {sarki.get('baslik', '')}"
    with yt_dlp.YoutubeDL({"format": BICIM, "quiet": True, "noplaylist": True, **secenekler}) as ydl:
        sonuclar = ydl.extract_info(arama, download="outtmpl" in secenekler)["entries"]
    if not sonuclar:
        raise LookupError(arama)
    return sonuclar[0]


def akis_adresi_guvenli(sarki_json):
    try:
        return json.dumps({"": True, "adres": _bul(sarki_json)["url"]})
    except Exception:
        return json.dumps({"": False, "hata": "Şarkı bulunamadı. Bağlantını kontrol et."}, ensure_ascii=False)


def indir_guvenli(sarki_json, klasor, ilerleme):
    son = [-1]

    def kanca(durum):
        toplam = durum.get("total_bytes") or durum.get("total_bytes_estimate")
        if durum["status"] == "downloading" and toplam:
            yuzde = int(durum.get("downloaded_bytes", 0) * 10 / toplam) * 10
            if yuzde > son[0]:
                son[0] = yuzde
                ilerleme.bildir(f"İndiriliyor %{yuzde}")

    try:
        ilerleme.bildir("Aranıyor")
        sonuc = _bul(sarki_json, outtmpl=f"{klasor}/%(id)s.%(ext)s", progress_hooks=[kanca])
        ilerleme.bildir("İndirildi")
        return json.dumps({"": True, "dosya": sonuc["requested_downloads"][0]["filepath"]})
    except Exception:
        return json.dumps({"": False, "hata": "İndirilemedi. İnternetini kontrol edip tekrar dene."}, ensure_ascii=False)


def etiketle(dosya, sarki_json):
    from mutagen.mp4 import MP4

    sarki = json.loads(sarki_json)
    yazilan = {alan: sarki.get(alan, "") for alan in ETIKETLER if alan != "album" or sarki.get(alan)}
    ses = MP4(dosya)
    for alan, deger in yazilan.items():
        ses[ETIKETLER[alan]] = [deger]
    ses.save()
    return json.dumps(yazilan, ensure_ascii=False)
