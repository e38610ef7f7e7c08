package com.dorrerix;

public final class R {
    private R() {}
}
