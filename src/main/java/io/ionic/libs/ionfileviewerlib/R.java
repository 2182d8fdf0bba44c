package io.ionic.libs.ionfileviewerlib;

public final class R {

    public static final class xml {

        public static int ionfileviewer_paths = 2132017155;

        private xml() {
        }
    }

    private R() {
    }
}
