package com.ixletia.diggermotor;

public final class R {
  private R() {}
}
