package com.dorlarex.calculator;

/**
 * Static subset of the usual AAPT-generated {@code R} class with the resources referenced by the app.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_bg = 0x7f010000;
        public static int ic_launcher_ink = 0x7f010001;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_mark = 0x7f020000;
        public static int ic_launcher_mono = 0x7f020001;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Calculator = 0x7f050000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;

        private xml() {
        }
    }
}
