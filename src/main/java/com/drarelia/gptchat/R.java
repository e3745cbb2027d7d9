package com.drarelia.gptchat;

/** Minimal R class for resource IDs. */
public final class R {
    private R() {}
    public static final class color {
        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001a;
        public static int bg_card = 0x7f050023;
        public static int bg_dark = 0x7f050024;
        public static int bg_input = 0x7f050025;
        public static int error = 0x7f05005e;
        public static int ic_launcher_background = 0x7f050065;
        public static int text_primary = 0x7f05030a;
        public static int text_secondary = 0x7f05030b;
        private color() {}
    }
    public static final class drawable {
        public static int bg_button = 0x7f070079;
        public static int bg_error = 0x7f07007a;
        public static int bg_input = 0x7f07007b;
        public static int bg_input_focused = 0x7f07007c;
        public static int bg_logo_container = 0x7f07007d;
        public static int ic_alert = 0x7f07008b;
        public static int ic_chatgpt_logo = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070097;
        public static int splash_background = 0x7f0700e9;
        private drawable() {}
    }
    public static final class id {
        public static int btn_validate = 0x7f080062;
        public static int error_box = 0x7f0800b4;
        public static int et_code = 0x7f0800b6;
        public static int iv_logo = 0x7f0800e8;
        public static int logo_container = 0x7f0800f5;
        public static int progress_bar = 0x7f080167;
        public static int progress_main = 0x7f08016a;
        public static int tv_error = 0x7f0801e4;
        public static int tv_version = 0x7f0801e5;
        public static int webview = 0x7f0801f4;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash_login = 0x7f0b001d;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int btn_validate = 0x7f0f0024;
        public static int btn_validating = 0x7f0f0025;
        public static int hint_code = 0x7f0f0037;
        public static int tv_subtitle = 0x7f0f00aa;
        public static int vps_url = 0x7f0f00ab;
        private string() {}
    }
    public static final class style {
        public static int Theme_GptChat = 0x7f100227;
        public static int Theme_GptChat_Splash = 0x7f100228;
        private style() {}
    }
    public static final class xml {
        public static int file_paths = 0x7f120000;
        private xml() {}
    }
}
