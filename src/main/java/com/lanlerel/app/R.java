package com.lanlerel.app;

/**
 * Resource reference constants.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 2131165263;
        public static int ic_play = 2131165290;
        public static int ic_pause = 2131165288;
        public static int ic_back10 = 2131165275;
        public static int ic_fwd10 = 2131165284;
        public static int ic_close = 2131165283;
        public static int ic_pip = 2131165289;
        public static int ic_minimize = 2131165286;
        public static int ic_check = 2131165282;
        public static int ic_gear = 2131165285;
        public static int ic_skip = 2131165291;
        public static int ic_tracks = 2131165292;
        public static int ic_next = 2131165287;
        public static int ic_back = 2131165274;
        public static int splash = 2131165307;
    }

    public static final class color {
        private color() {}
        public static int colorAccent = 2131034156;
        public static int colorPrimary = 2131034157;
        public static int colorPrimaryDark = 2131034158;
        public static int ic_launcher_background = 2131034169;
        public static int ls_bg = 2131034170;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int PlayerTheme = 2131624117;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755010;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558438;
        public static int package_name = 2131558440;
        public static int title_activity_main = 2131558443;
    }
}
