package androidx.core;

/**
 * The ids that androidx.core reads from its own R, which the Maven build does not generate. Ids
 * here are only used as view tag keys and accessibility action ids, so any free app ids do.
 */
public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int accessibility_custom_action_0 = 0x7F070000;
        public static int accessibility_custom_action_1 = 0x7F070001;
        public static int accessibility_custom_action_2 = 0x7F070002;
        public static int accessibility_custom_action_3 = 0x7F070003;
        public static int accessibility_custom_action_4 = 0x7F070004;
        public static int accessibility_custom_action_5 = 0x7F070005;
        public static int accessibility_custom_action_6 = 0x7F070006;
        public static int accessibility_custom_action_7 = 0x7F070007;
        public static int accessibility_custom_action_8 = 0x7F070008;
        public static int accessibility_custom_action_9 = 0x7F070009;
        public static int accessibility_custom_action_10 = 0x7F07000A;
        public static int accessibility_custom_action_11 = 0x7F07000B;
        public static int accessibility_custom_action_12 = 0x7F07000C;
        public static int accessibility_custom_action_13 = 0x7F07000D;
        public static int accessibility_custom_action_14 = 0x7F07000E;
        public static int accessibility_custom_action_15 = 0x7F07000F;
        public static int accessibility_custom_action_16 = 0x7F070010;
        public static int accessibility_custom_action_17 = 0x7F070011;
        public static int accessibility_custom_action_18 = 0x7F070012;
        public static int accessibility_custom_action_19 = 0x7F070013;
        public static int accessibility_custom_action_20 = 0x7F070014;
        public static int accessibility_custom_action_21 = 0x7F070015;
        public static int accessibility_custom_action_22 = 0x7F070016;
        public static int accessibility_custom_action_23 = 0x7F070017;
        public static int accessibility_custom_action_24 = 0x7F070018;
        public static int accessibility_custom_action_25 = 0x7F070019;
        public static int accessibility_custom_action_26 = 0x7F07001A;
        public static int accessibility_custom_action_27 = 0x7F07001B;
        public static int accessibility_custom_action_28 = 0x7F07001C;
        public static int accessibility_custom_action_29 = 0x7F07001D;
        public static int accessibility_custom_action_30 = 0x7F07001E;
        public static int accessibility_custom_action_31 = 0x7F07001F;
        public static int tag_accessibility_actions = 0x7F070060;
        public static int tag_accessibility_heading = 0x7F070061;
        public static int tag_accessibility_pane_title = 0x7F070062;
        public static int tag_on_apply_window_listener = 0x7F070063;
        public static int tag_on_receive_content_listener = 0x7F070064;
        public static int tag_on_receive_content_mime_types = 0x7F070065;
        public static int tag_screen_reader_focusable = 0x7F070066;
        public static int tag_state_description = 0x7F070067;
        public static int tag_unhandled_key_event_manager = 0x7F070068;
        public static int tag_unhandled_key_listeners = 0x7F070069;
        public static int tag_window_insets_animation_callback = 0x7F07006A;
    }
}
