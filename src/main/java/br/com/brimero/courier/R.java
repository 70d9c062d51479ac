package br.com.brimero.courier;

public final class R {

    private R() {
    }

    public static final class font {
        private font() {
        }

        public static int general_sans_regular = 2131296259;
        public static int general_sans_medium = 2131296258;
        public static int general_sans_semibold = 2131296260;
        public static int geist_mono_regular = 2131296257;
        public static int geist_mono_medium = 2131296256;
    }

    public static final class xml {
        private xml() {
        }
        public static int proof_paths = 2131886080;
    }

    public static final class string {
        private string() {
        }

        public static int gcm_defaultSenderId = 2131689543;
        public static int google_app_id = 2131689548;
        public static int project_id = 2131689612;
        public static int google_api_key = 2131689547;
        public static int google_storage_bucket = 2131689550;
        public static int google_crash_reporting_api_key = 2131689549;
        public static int default_web_client_id = 2131689533;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_brimero_launcher = 2131230844;
        public static int ic_brand_glyph = 2131230837;
    }

    public static final class raw {
        private raw() {
        }

        public static int cartoon_wolf_honk = 2131623936;
    }
}
