package ru.b5.chronos;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int offline_title = 2131689629;
        public static int offline_retry = 2131689628;
        public static int diag_title = 2131689519;
    }

    public static final class id {
        private id() {}

        public static int root = 2131231093;
        public static int webView = 2131231222;
        public static int offlineView = 2131231047;
        public static int offlineTitle = 2131231046;
        public static int offlineRetry = 2131231045;
        public static int diagText = 2131230872;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class style {
        private style() {}

        public static int Theme_Chronos = 2131755560;
        public static int Theme_Chronos_Splash = 2131755561;
    }

    public static final class color {
        private color() {}

        public static int splash_background = 2131034879;
        public static int splash_icon_background = 2131034880;
        public static int offline_background = 2131034863;
        public static int offline_text = 2131034864;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background_gradient = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
    }
}
