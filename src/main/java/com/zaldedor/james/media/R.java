package com.zaldedor.james.media;

public final class R {
    private R() {}
}
