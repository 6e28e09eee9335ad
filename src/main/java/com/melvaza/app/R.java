package com.melvaza.app;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034220;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165352;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165424;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165425;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165426;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165427;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165428;
        public static int rn_edit_text_material = 2131165446;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296326;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int gcm_defaultSenderId = 2131755116;
        public static int google_api_key = 2131755117;
        public static int google_app_id = 2131755118;
        public static int google_crash_reporting_api_key = 2131755119;
        public static int google_storage_bucket = 2131755120;
        public static int project_id = 2131755244;
        public static int react_native_dev_server_ip = 2131755246;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820557;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951620;

        private xml() {
        }
    }

    private R() {
    }
}
