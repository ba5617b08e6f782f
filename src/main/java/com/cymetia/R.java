package com.cymetia;

public final class R {
    private R() {}
}
