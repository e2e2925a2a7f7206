package com.zaldedor.james.fiscal;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int james_receipt_paths = 2132148229;
    }
}
