package education.layers.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099798;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230906;
        public static int ic_launcher_foreground = 2131230907;
        public static int ic_notification = 2131230919;
        public static int splash = 2131231006;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886112;
        public static int title_activity_main = 2131886382;
        public static int firebase_database_url = 2131886206;
        public static int gcm_defaultSenderId = 2131886208;
        public static int google_api_key = 2131886209;
        public static int google_app_id = 2131886210;
        public static int google_crash_reporting_api_key = 2131886211;
        public static int google_storage_bucket = 2131886212;
        public static int project_id = 2131886358;
        public static int host = 2131886215;
        public static int default_web_client_id = 2131886163;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951628;
        public static int AppTheme_NoActionBar = 2131951629;
        public static int AppTheme_NoActionBarLaunch = 2131951630;
        private style() {}
    }

    public static final class xml {
        public static int config = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        private xml() {}
    }
}
