package com.tordenix.rum;

public final class R {
    private R() {
    }

    public static final class id {
        public static int alr_testsupport_error_text = 2131230781;
        public static int alr_testsupport_state_text = 2131230782;
        public static int alr_webview_id = 2131230783;
        public static int alr_webview_skip_inject = 2131230784;
        public static int tv_home_title = 2131230931;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_testsupport_verify = 2131427358;

        private layout() {
        }
    }

    public static final class drawable {
        public static int background_with_border = 2131165288;

        private drawable() {
        }
    }
}
