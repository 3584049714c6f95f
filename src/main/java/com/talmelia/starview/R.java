package com.talmelia.starview;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int star_frag = 2131492864;
        public static final int star_vert = 2131492865;

        private raw() {
        }
    }
}
