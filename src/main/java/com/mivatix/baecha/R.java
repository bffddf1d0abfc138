package com.mivatix.baecha;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 0x7f020002;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_bus = 0x7f04001b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int app_role = 0x7f0a0002;
        public static int app_url = 0x7f0a0003;
        public static int channel_name = 0x7f0a000b;
        public static int gcm_defaultSenderId = 0x7f0a001f;
        public static int google_api_key = 0x7f0a0020;
        public static int google_app_id = 0x7f0a0021;
        public static int google_crash_reporting_api_key = 0x7f0a0022;
        public static int google_storage_bucket = 0x7f0a0023;
        public static int project_id = 0x7f0a0024;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }
}
