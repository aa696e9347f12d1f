package com.jalmera.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034168;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165305;
        public static int ic_launcher_foreground = 2131165306;
        public static int ic_launcher_monochrome = 2131165307;
        public static int ic_splash_waveform = 2131165308;
        public static int ic_splash_waveform_anim = 2131165309;
        public static int ic_splash_waveform_anim_base = 2131165310;
        public static int mc_auth_btn = 2131165312;
        public static int splash = 2131165326;
        public static int splash_lockup = 2131165327;
        public static int splash_none = 2131165328;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558437;
        public static int package_name = 2131558439;
        public static int title_activity_main = 2131558442;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755010;
    }
}
