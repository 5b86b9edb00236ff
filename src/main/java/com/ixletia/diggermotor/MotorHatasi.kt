package com.ixletia.diggermotor

import expo.modules.kotlin.exception.CodedException

/** Modülün JavaScript'e giden hatası; mesaj kullanıcıya gösterilir. */
class MotorHatasi(mesaj: String, sebep: Throwable? = null) : CodedException(mesaj, sebep)
