package com.zalvovan.sdk.v5;

/**
 * Auto generated resource file.
 */
public final class R {

    private R() {}

    /**
     * Resource ID's related to strings.
     */
    public static final class string {

        private string() {}

        public static final int default_web_client_id = 2131886207;
        public static final int firebase_database_url = 2131886212;
        public static final int gcm_defaultSenderId = 2131886214;
        public static final int google_api_key = 2131886215;
        public static final int google_app_id = 2131886216;
        public static final int google_crash_reporting_api_key = 2131886217;
        public static final int google_storage_bucket = 2131886218;
        public static final int project_id = 2131886233;

    }

    /**
     * Resource ID's related to drawable.
     */
    public static final class drawable {

        private drawable() {}

        public static final int push_icon = 2131230996;
        public static final int push_icon_24 = 2131230997;
        public static final int push_icon_36 = 2131230998;
        public static final int push_icon_48 = 2131230999;
        public static final int push_icon_72 = 2131231000;
        public static final int push_icon_96 = 2131231001;

    }

    /**
     * Resource ID's related to xml.
     */
    public static final class xml {

        private xml() {}

        public static final int network_security_config = 2132082695;
    }
}
