package net.garmevex.tpv;

public final class R {

    private R() { }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() { }
    }

    public static final class id {
        public static int webview = 2131230896;

        private id() { }
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 2131558405;

        private style() { }
    }

    public static final class color {
        public static int ascua_brasa = 2131034141;
        public static int ascua_carbon = 2131034142;
        public static int ascua_hueso = 2131034143;
        private color() { }
    }

    public static final class drawable {
        public static int ascua_splash = 2131165263;
        public static int ascua_splash_mark = 2131165264;
        public static int ic_launcher = 2131165273;
        public static int ic_launcher_foreground = 2131165274;
        private drawable() { }
    }

    public static final class xml {
        public static int device_filter = 2131689472;
        public static int usb_device_filter = 2131689473;
        private xml() { }
    }
}
