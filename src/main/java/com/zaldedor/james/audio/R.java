package com.zaldedor.james.audio;

public final class R {
    private R() {}
}
