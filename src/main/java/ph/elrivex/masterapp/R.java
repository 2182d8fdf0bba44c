package ph.elrivex.masterapp;

public final class R {

    public static final class color {

        public static int brand = 2131099682;

        public static int ic_launcher_background = 2131099759;

        public static int surface = 2131100601;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_background = 2131230892;

        public static int ic_launcher_foreground = 2131230893;

        public static int ic_notification = 2131230902;

        private drawable() {
        }
    }

    public static final class layout {

        public static int activity_main = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 2131820572;

        public static int custom_url_scheme = 2131820609;

        public static int gcm_defaultSenderId = 2131820624;

        public static int google_api_key = 2131820628;

        public static int google_app_id = 2131820629;

        public static int google_crash_reporting_api_key = 2131820630;

        public static int google_storage_bucket = 2131820631;

        public static int package_name = 2131820743;

        public static int project_id = 2131820749;

        public static int title_activity_main = 2131820758;

        private string() {
        }
    }

    public static final class style {

        public static int AppTheme = 2131886091;

        public static int AppTheme_NoActionBar = 2131886093;

        public static int AppTheme_NoActionBarLaunch = 2131886094;

        private style() {
        }
    }

    public static final class xml {

        public static int config = 2132017152;

        public static int data_extraction_rules = 2132017153;

        public static int file_paths = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
