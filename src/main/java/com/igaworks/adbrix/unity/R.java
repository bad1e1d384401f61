package com.igaworks.adbrix.unity;

public final class R {
    private R() {}
}
