package com.rennovan.alfares.english;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int app_background = 2130837506;
        public static int error_text_secondary = 2130837509;
        public static int launch_bottom = 2130837510;
        public static int launch_mid = 2130837511;
        public static int launch_top = 2130837512;
        public static int offline_red = 2130837515;
        public static int teal = 2130837516;
        public static int white = 2130837517;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_icon_preview = 2130968576;
        public static int launch_gradient = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Theme_AlfaresEnglish = 2131361797;
    }
}
