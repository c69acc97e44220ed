package com.dorbevo.demo;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f040000;
        public static int dorbevo_atlas = 0x7f040007;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int debug_network_security = 0x7f0b0001;
        private xml() {}
    }
}
