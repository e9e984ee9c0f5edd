package com.melrotec.phone.local;

public final class R {

    public static final class color {
        public static final int bg = 0x7f010002;
        public static final int bg_dark = 0x7f010003;
        public static final int panel_bg = 0x7f010007;
        public static final int panel_border = 0x7f010008;
        public static final int white = 0x7f01000f;
        public static final int text_primary = 0x7f01000c;
        public static final int text_secondary = 0x7f01000d;
        public static final int text_dim = 0x7f01000b;
        public static final int status_bar = 0x7f010009;
        public static final int accent = 0x7f010000;
        public static final int accent_pressed = 0x7f010001;
        public static final int success = 0x7f01000a;
        public static final int warning = 0x7f01000e;
        public static final int danger = 0x7f010004;
        public static final int input_bg = 0x7f010005;
        public static final int input_border = 0x7f010006;
    }

    public static final class drawable {
        public static final int bg_app = 0x7f020000;
        public static final int bg_panel = 0x7f020007;
        public static final int bg_button_primary = 0x7f020001;
        public static final int bg_button_secondary = 0x7f020002;
        public static final int bg_input_normal = 0x7f020006;
        public static final int bg_input_focused = 0x7f020005;
        public static final int bg_input = 0x7f020004;
        public static final int bg_fab_menu = 0x7f020003;
        public static final int ic_more = 0x7f020008;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f04000c;
        public static final int app_subtitle = 0x7f04000d;
        public static final int menu_reload_page = 0x7f04003d;
        public static final int menu_reinstall = 0x7f04003c;
        public static final int menu_copy_diagnostics = 0x7f04003a;
        public static final int menu_view_tech = 0x7f04003f;
        public static final int menu_open_in_browser = 0x7f04003b;
        public static final int menu_about = 0x7f040037;
        public static final int login_dialog_title = 0x7f040032;
        public static final int login_popup_open_browser = 0x7f040036;
        public static final int login_callback_received = 0x7f040031;
        public static final int login_error_title = 0x7f040034;
        public static final int login_error_message = 0x7f040033;
        public static final int file_chooser_title = 0x7f04002e;
        public static final int file_chooser_failed = 0x7f04002d;
        public static final int startup_status_preparing = 0x7f040059;
        public static final int tech_details_title = 0x7f04005c;
        public static final int load_failed_title = 0x7f040030;
        public static final int button_retry = 0x7f04001b;
        public static final int button_reload = 0x7f040019;
        public static final int button_reinstall = 0x7f040018;
        public static final int button_ok = 0x7f040017;
        public static final int button_cancel = 0x7f040011;
        public static final int button_close = 0x7f040013;
        public static final int ssl_title = 0x7f040058;
        public static final int ssl_message = 0x7f040057;
        public static final int ssl_continue = 0x7f040056;
        public static final int ssl_cancel = 0x7f040055;
        public static final int auth_failed_title = 0x7f04000f;
        public static final int auth_failed_message = 0x7f04000e;
        public static final int about_title = 0x7f040000;
        public static final int download_browser_fallback = 0x7f040026;
        public static final int download_started = 0x7f040027;
        public static final int download_unsupported = 0x7f040028;
        public static final int exit_toast = 0x7f040029;
        public static final int reload_page_toast = 0x7f040050;
        public static final int reinstall_confirm_title = 0x7f04004e;
        public static final int reinstall_confirm_message = 0x7f04004c;
        public static final int reinstall_confirm_ok = 0x7f04004d;
        public static final int reinstalling_toast = 0x7f04004f;
        public static final int diagnostics_empty = 0x7f040025;
        public static final int diagnostics_copied = 0x7f040023;
        public static final int diagnostics_copy_failed = 0x7f040024;
        public static final int button_copy_diagnostics = 0x7f040015;
        public static final int open_browser_not_ready = 0x7f040042;
        public static final int open_browser_not_found = 0x7f040041;
        public static final int open_external_failed = 0x7f040043;
        public static final int load_failed_hint = 0x7f04002f;
        public static final int failure_title = 0x7f04002c;
        public static final int failure_hint = 0x7f04002a;
        public static final int failure_stopped_title = 0x7f04002b;
        public static final int button_restart_service = 0x7f04001a;
        public static final int login_no_popup = 0x7f040035;
        public static final int api_key_later_toast = 0x7f040006;
        public static final int button_api_key_later = 0x7f040010;
        public static final int menu_api_key = 0x7f040038;
        public static final int menu_restart = 0x7f04003e;
        public static final int restart_confirm_title = 0x7f040053;
        public static final int restart_confirm_message = 0x7f040051;
        public static final int restart_confirm_ok = 0x7f040052;
        public static final int restarting_toast = 0x7f040054;
        public static final int api_key_page_title = 0x7f040009;
        public static final int api_key_page_intro = 0x7f040007;
        public static final int api_key_page_privacy = 0x7f040008;
        public static final int api_key_dialog_tip = 0x7f040002;
        public static final int api_key_hint = 0x7f040003;
        public static final int api_key_hint_toast = 0x7f040004;
        public static final int api_key_invalid = 0x7f040005;
        public static final int api_key_saved = 0x7f04000a;
        public static final int api_key_saved_restart = 0x7f04000b;
        public static final int api_key_cleared = 0x7f040001;
        public static final int button_save = 0x7f04001c;
        public static final int button_save_and_start = 0x7f04001d;
        public static final int button_clear = 0x7f040012;
        public static final int menu_clean_legacy = 0x7f040039;
        public static final int more_menu = 0x7f040040;
        public static final int clean_legacy_confirm_title = 0x7f040021;
        public static final int clean_legacy_confirm_message = 0x7f04001f;
        public static final int clean_legacy_confirm_ok = 0x7f040020;
        public static final int clean_legacy_toast = 0x7f040022;
        public static final int ws_probe_failed_toast = 0x7f04005d;
        public static final int open_file_title_default = 0x7f040049;
        public static final int open_file_title_reveal = 0x7f04004a;
        public static final int open_file_title_config = 0x7f040048;
        public static final int open_file_path_prefix = 0x7f040046;
        public static final int open_file_show_failed = 0x7f040047;
        public static final int open_file_no_content = 0x7f040045;
        public static final int open_file_truncated = 0x7f04004b;
        public static final int button_copy_content = 0x7f040014;
        public static final int button_copy_path = 0x7f040016;
        public static final int open_file_copied = 0x7f040044;
        public static final int storage_permission_granted_toast = 0x7f04005b;
        public static final int storage_permission_denied_toast = 0x7f04005a;
        public static final int button_view_tech = 0x7f04001e;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
