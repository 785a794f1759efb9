package com.talralix.app;

/** Application-level resources. */
public final class R {

    private R() {
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;

        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f050007;

        public static int ic_launcher_foreground = 0x7f050008;
    }

    public static final class color {

        private color() {
        }

        public static int accent = 0x7f030000;

        public static int bg = 0x7f030003;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Talralix = 0x7f0b0005;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 0x7f0d0000;
    }
}
