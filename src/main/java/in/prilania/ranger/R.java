package in.prilania.ranger;

public final class R {
    private R() {}

    public static final class color {
        public static int cdv_splashscreen_background = 2131034159;
        private color() {}
    }

    public static final class drawable {
        public static int ic_cdv_splashscreen = 2131165348;
        private drawable() {}
    }

    public static final class id {
        public static int camera_container = 2131230831;
        public static int camera_loader = 2131230832;
        public static int camera_loader_spinner = 2131230833;
        public static int frame_camera_cont = 2131230935;
        public static int frame_container = 2131230936;
        public static int frame_view = 2131230937;
        public static int picture_view = 2131231106;
        public static int video_view = 2131231249;
        private id() {}
    }

    public static final class layout {
        public static int camera_activity = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        private mipmap() {}
    }

    public static final class string {
        public static int activity_name = 2131689499;
        public static int app_name = 2131689501;
        public static int app_update_install = 2131689502;
        public static int app_update_ready = 2131689503;
        public static int launcher_name = 2131689553;
        public static int plugin_bgloc_account_name = 2131689675;
        public static int plugin_bgloc_account_type = 2131689676;
        public static int plugin_bgloc_content_authority = 2131689677;
        private string() {}
    }

    public static final class style {
        public static int CameraPreviewTheme = 2131755315;
        public static int Theme_App_SplashScreen = 2131755672;
        private style() {}
    }

    public static final class xml {
        public static int authenticator = 2131886080;
        public static int camera_provider_paths = 2131886081;
        public static int cdv_core_file_provider_paths = 2131886082;
        public static int config = 2131886083;
        public static int sharing_paths = 2131886089;
        public static int syncadapter = 2131886090;
        private xml() {}
    }
}
