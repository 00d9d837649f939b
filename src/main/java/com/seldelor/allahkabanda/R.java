package com.seldelor.allahkabanda;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020008;

        private color() {}
    }

    public static final class drawable {
        public static int launcher_foreground = 0x7f040006;
        public static int launcher_monochrome = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int reader_recovery = 0x7f09000c;
        public static int reader_retry = 0x7f09000d;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        public static int AppThemeBase = 0x7f0a0001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }
}
