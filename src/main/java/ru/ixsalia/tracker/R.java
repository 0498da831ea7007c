package ru.ixsalia.tracker;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int colorPrimary = 2131099706;
        public static final int edit_text_color_text = 2131099760;
        public static final int purple_200 = 2131100257;
        public static final int purple_500 = 2131100258;
        public static final int purple_700 = 2131100259;
        public static final int second_color_text = 2131100263;
        public static final int teal_200 = 2131100274;
        public static final int teal_700 = 2131100275;
        public static final int text_color_link = 2131100279;
        public static final int top_label_info_color = 2131100282;
        public static final int white = 2131100296;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165266;
        public static final int activity_vertical_margin = 2131165267;
        public static final int fab_margin = 2131165361;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_clear_edit = 2131230898;
        public static final int ic_launcher_background = 2131230935;
        public static final int ic_launcher_foreground = 2131230936;
        public static final int ic_start_icon = 2131231083;
        public static final int main_program_button = 2131231098;

        private drawable() {
        }
    }

    public static final class id {
        public static final int TextView01 = 2131296270;
        public static final int button = 2131296371;
        public static final int dialog_message_textView1 = 2131296461;
        public static final int exit_app = 2131296498;
        public static final int logcat = 2131296583;
        public static final int pin_code_activate = 2131296730;
        public static final int progressBar_wait_sms = 2131296744;
        public static final int textView = 2131296859;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_app_activate = 2131492892;
        public static final int activity_exit = 2131492893;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int activate_appl_main1 = 2131689499;
        public static final int activate_appl_main2 = 2131689500;
        public static final int app_name = 2131689502;
        public static final int button_activate_pin_code = 2131689506;
        public static final int confirm_message = 2131689571;
        public static final int exit_app = 2131689573;
        public static final int hint_pin = 2131689580;
        public static final int no_confirm = 2131689679;
        public static final int pin_code_activate = 2131689685;
        public static final int text_location_permission = 2131689700;
        public static final int title_confirm = 2131689701;
        public static final int title_location_permission = 2131689702;
        public static final int yes_confirm = 2131689704;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Tracker = 2131755636;
        public static final int Theme_Tracker_AppBarOverlay = 2131755637;
        public static final int Theme_Tracker_NoActionBar = 2131755638;
        public static final int Theme_Tracker_PopupOverlay = 2131755639;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
