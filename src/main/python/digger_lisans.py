"""DJ Arşiv lisansı: sunucunun onayladığı lisans, uygulamanın dosya klasöründe küçük bir kayıt olarak tutulur.

Sunucunun adresi DIGGER_LISANS_SUNUCU ortam değişkenindedir.
"""
import json
import os
import urllib.error
import urllib.request
from datetime import date

ULASILAMADI = "Lisans sunucusuna ulaşılamadı. İnternetini kontrol et."


def _yol(klasor):
    return os.path.join(klasor, "digger_lisans.json")


def _oku(klasor):
    try:
        with open(_yol(klasor), encoding="utf-8") as dosya:
            return json.load(dosya)
    except (OSError, ValueError):
        return None


def _yaz(klasor, kayit):
    with open(_yol(klasor), "w", encoding="utf-8") as dosya:
        json.dump(kayit, dosya)


def _sil(klasor):
    if os.path.exists(_yol(klasor)):
        os.remove(_yol(klasor))


def _sor(islem, anahtar, cihaz_kimligi, cihaz_adi):
    """(True, bitiş) onay, (False, hata) ret, (None, hata) sunucuya ulaşılamadı."""
    adres = os.environ.get("DIGGER_LISANS_SUNUCU", "").rstrip("/")
    if not adres:
        return None, ULASILAMADI
    govde = json.dumps({"anahtar": anahtar, "cihaz_kimligi": cihaz_kimligi, "cihaz_adi": cihaz_adi}).encode()
    istek = urllib.request.Request(f"{adres}/{islem}", govde, {"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(istek, timeout=20) as yanit:
            cevap = json.load(yanit)
            if yanit.status == 200:
                return True, cevap.get("bitis", "")
    except urllib.error.HTTPError as hata:
        try:
            cevap = json.load(hata)
        except ValueError:
            cevap = {}
    except (OSError, ValueError):
        return None, ULASILAMADI
    return False, cevap.get("hata") or "Lisans onaylanmadı."


def _etkin(kayit, cihaz_kimligi):
    try:
        return kayit["cihaz_kimligi"] == cihaz_kimligi and date.fromisoformat(kayit["bitis"][:10]) >= date.today()
    except (KeyError, ValueError):
        return False


def _yanit(klasor, cihaz_kimligi, hata=None):
    kayit = _oku(klasor) or {}
    sonuc = {"aktif": _etkin(kayit, cihaz_kimligi), "bitis": kayit.get("bitis", "")}
    if hata:
        sonuc["hata"] = hata
    return json.dumps(sonuc, ensure_ascii=False)


def aktif_mi(klasor, cihaz_kimligi, cihaz_adi):
    return _etkin(_oku(klasor) or {}, cihaz_kimligi)


def durum(klasor, cihaz_kimligi, cihaz_adi):
    return _yanit(klasor, cihaz_kimligi)


def etkinlestir(klasor, cihaz_kimligi, cihaz_adi, anahtar):
    anahtar = anahtar.strip()
    if not anahtar:
        return _yanit(klasor, cihaz_kimligi, "Lisans anahtarını gir.")
    onay, deger = _sor("etkinlestir", anahtar, cihaz_kimligi, cihaz_adi)
    if not onay:
        return _yanit(klasor, cihaz_kimligi, deger)
    _yaz(klasor, {"anahtar": anahtar, "cihaz_kimligi": cihaz_kimligi, "bitis": deger})
    return _yanit(klasor, cihaz_kimligi)


def yenile(klasor, cihaz_kimligi, cihaz_adi):
    kayit = _oku(klasor)
    if not kayit:
        return _yanit(klasor, cihaz_kimligi, "Etkin bir lisans yok.")
    onay, deger = _sor("yenile", kayit.get("anahtar", ""), cihaz_kimligi, cihaz_adi)
    if onay:
        _yaz(klasor, dict(kayit, bitis=deger))
    elif onay is False:
        _sil(klasor)
    return _yanit(klasor, cihaz_kimligi, None if onay else deger)


def birak(klasor, cihaz_kimligi, cihaz_adi):
    kayit = _oku(klasor)
    if kayit:
        _sor("birak", kayit.get("anahtar", ""), cihaz_kimligi, cihaz_adi)
    _sil(klasor)
    return _yanit(klasor, cihaz_kimligi)
