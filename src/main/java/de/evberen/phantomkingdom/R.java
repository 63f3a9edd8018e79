package de.evberen.phantomkingdom;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_monochrome = 0x7f080003;
        public static int ic_launcher_round = 0x7f080004;

        private mipmap() {
        }
    }

    public static final class color {
        public static int brand_purple = 0x7f020002;
        public static int window_background = 0x7f020009;

        private color() {
        }
    }

    public static final class drawable {
        public static int logo = 0x7f040006;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PhantomKingdom = 0x7f0a000a;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {
        }
    }
}
