package com.ralvazo.app;

public final class R {
    private R() {
    }

    public static final class style {
        public static int AppTheme = 2131296256;

        private style() {
        }
    }

    public static final class drawable {
        public static int artist_editorial = 2130968576;
        public static int brand_logo = 2130968577;
        public static int ic_launcher = 2130968584;
        public static int studio_editorial = 2130968674;
        public static int waviq_logo = 2130968675;

        private drawable() {
        }
    }
}
