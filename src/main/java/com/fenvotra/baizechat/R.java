package com.fenvotra.baizechat;

public final class R {
    private R() { }

    public static final class array {
        public static final int chat_model_names = 0x7f030000;

        private array() { }
    }

    public static final class drawable {
        public static final int bg_button_primary = 0x7f060000;
        public static final int bg_button_secondary = 0x7f060001;
        public static final int bg_input = 0x7f060002;
        public static final int bg_message_assistant = 0x7f060003;
        public static final int bg_panel = 0x7f060004;
        public static final int ic_launcher = 0x7f06000b;
        public static final int ic_menu = 0x7f06000c;
        public static final int ic_notification = 0x7f06000d;

        private drawable() { }
    }

    public static final class id {
        public static final int chat_composer = 0x7f070028;
        public static final int chat_error = 0x7f070029;
        public static final int chat_header = 0x7f07002a;
        public static final int chat_panel = 0x7f07002b;
        public static final int chat_status = 0x7f07002c;
        public static final int chat_subtitle = 0x7f07002d;
        public static final int chat_title = 0x7f07002e;
        public static final int conversation_drawer = 0x7f070030;
        public static final int conversation_list = 0x7f070031;
        public static final int dark_mode_switch = 0x7f070032;
        public static final int drawer_layout = 0x7f070034;
        public static final int drawer_logout_button = 0x7f070035;
        public static final int literature_mode_button = 0x7f070041;
        public static final int login_button = 0x7f070042;
        public static final int login_card = 0x7f070043;
        public static final int login_error = 0x7f070044;
        public static final int login_panel = 0x7f070045;
        public static final int login_progress = 0x7f070046;
        public static final int login_subtitle = 0x7f070047;
        public static final int login_title = 0x7f070048;
        public static final int menu_button = 0x7f070049;
        public static final int message_bubble = 0x7f07004a;
        public static final int message_content = 0x7f07004b;
        public static final int message_input = 0x7f07004c;
        public static final int message_list = 0x7f07004d;
        public static final int message_role = 0x7f07004e;
        public static final int model_label = 0x7f07004f;
        public static final int model_spinner = 0x7f070050;
        public static final int new_conversation_button = 0x7f070051;
        public static final int password_input = 0x7f070056;
        public static final int password_label = 0x7f070057;
        public static final int recent_conversations_label = 0x7f070059;
        public static final int search_switch = 0x7f07005c;
        public static final int send_button = 0x7f07005d;

        private id() { }
    }

    public static final class layout {
        public static final int activity_main = 0x7f090000;
        public static final int item_chat_message = 0x7f090004;

        private layout() { }
    }

    public static final class string {
        public static final int app_name = 0x7f0a0001;
        public static final int chat_messages = 0x7f0a0009;
        public static final int conversation_switch_busy = 0x7f0a000a;
        public static final int dark_mode = 0x7f0a000b;
        public static final int empty_response = 0x7f0a000c;
        public static final int generating = 0x7f0a000d;
        public static final int generic_error = 0x7f0a000e;
        public static final int literature_mode = 0x7f0a000f;
        public static final int literature_mode_off = 0x7f0a0010;
        public static final int literature_mode_on = 0x7f0a0011;
        public static final int login = 0x7f0a0012;
        public static final int login_check_failed = 0x7f0a0013;
        public static final int login_expired = 0x7f0a0014;
        public static final int logout_login = 0x7f0a0015;
        public static final int message_hint = 0x7f0a0016;
        public static final int message_required = 0x7f0a0017;
        public static final int message_role_assistant = 0x7f0a0018;
        public static final int message_role_assistant_model = 0x7f0a0019;
        public static final int message_too_long = 0x7f0a001a;
        public static final int model_label = 0x7f0a001b;
        public static final int model_selector_description = 0x7f0a001c;
        public static final int native_client = 0x7f0a001d;
        public static final int new_conversation = 0x7f0a001e;
        public static final int notification_chat_hint = 0x7f0a001f;
        public static final int notification_image_hint = 0x7f0a0020;
        public static final int open_conversations = 0x7f0a0021;
        public static final int partial_response_suffix = 0x7f0a0022;
        public static final int password_hint = 0x7f0a0023;
        public static final int password_label = 0x7f0a0024;
        public static final int password_required = 0x7f0a0025;
        public static final int recent_conversations = 0x7f0a0026;
        public static final int response_limit_reached = 0x7f0a0027;
        public static final int response_limit_suffix = 0x7f0a0028;
        public static final int send = 0x7f0a0029;
        public static final int task_notification_channel_description = 0x7f0a002b;
        public static final int task_notification_channel_name = 0x7f0a002c;
        public static final int token_save_failed = 0x7f0a002d;
        public static final int web_search_short = 0x7f0a002e;

        private string() { }
    }

    public static final class style {
        public static final int AppTheme = 0x7f0b0000;

        private style() { }
    }

    public static final class xml {
        public static final int backup_rules = 0x7f0d0000;
        public static final int data_extraction_rules = 0x7f0d0001;
        public static final int file_paths = 0x7f0d0002;
        public static final int network_security_config = 0x7f0d0003;

        private xml() { }
    }
}
