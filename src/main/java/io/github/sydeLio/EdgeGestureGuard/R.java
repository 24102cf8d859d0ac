package io.github.sydeLio.EdgeGestureGuard;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int app_subtitle = 0x7f060001;
        public static final int app_version_fmt = 0x7f060002;
        public static final int block_bottom = 0x7f060003;
        public static final int block_left = 0x7f060004;
        public static final int block_right = 0x7f060005;
        public static final int block_rules_hint = 0x7f060006;
        public static final int block_top_shade = 0x7f060007;
        public static final int btn_export_diag = 0x7f060008;
        public static final int btn_game_mode_off = 0x7f060009;
        public static final int btn_game_mode_on = 0x7f06000a;
        public static final int btn_sync = 0x7f06000b;
        public static final int btn_tuning = 0x7f06000c;
        public static final int diag_exported = 0x7f06000d;
        public static final int empty_list = 0x7f06000e;
        public static final int foreground_fmt = 0x7f06000f;
        public static final int foreground_unknown = 0x7f060010;
        public static final int foreground_waiting = 0x7f060011;
        public static final int game_mode_desc_off = 0x7f060012;
        public static final int game_mode_desc_on = 0x7f060013;
        public static final int game_mode_off_toast = 0x7f060014;
        public static final int game_mode_on_toast = 0x7f060015;
        public static final int game_mode_title = 0x7f060016;
        public static final int game_mode_unlock_hint = 0x7f060017;
        public static final int game_state_off = 0x7f060018;
        public static final int game_state_on = 0x7f060019;
        public static final int include_system_apps = 0x7f06001a;
        public static final int notif_action_exit = 0x7f06001b;
        public static final int notif_text = 0x7f06001c;
        public static final int notif_text_long = 0x7f06001d;
        public static final int notif_title = 0x7f06001e;
        public static final int pill_state_none = 0x7f06001f;
        public static final int pill_state_off = 0x7f060020;
        public static final int pill_state_on = 0x7f060021;
        public static final int pill_state_wait = 0x7f060022;
        public static final int rule_count_fmt = 0x7f060023;
        public static final int rule_count_unknown = 0x7f060024;
        public static final int search_hint = 0x7f060025;
        public static final int status_hide_detail = 0x7f060026;
        public static final int status_loading = 0x7f060027;
        public static final int status_no_response_short = 0x7f060028;
        public static final int status_no_response_title = 0x7f060029;
        public static final int status_pill_bottom_label = 0x7f06002a;
        public static final int status_pill_edge_label = 0x7f06002b;
        public static final int status_pill_shade_label = 0x7f06002c;
        public static final int status_show_detail = 0x7f06002d;
        public static final int status_show_detail_warn = 0x7f06002e;
        public static final int status_title = 0x7f06002f;
        public static final int summary_none = 0x7f060030;
        public static final int sync_toast = 0x7f060031;
        public static final int tile_label = 0x7f060032;
        public static final int tuning_bottom = 0x7f060033;
        public static final int tuning_hide_status_bar = 0x7f060034;
        public static final int tuning_hint = 0x7f060035;
        public static final int tuning_keep_unlock = 0x7f060036;
        public static final int tuning_launcher = 0x7f060037;
        public static final int tuning_saved = 0x7f060038;
        public static final int tuning_title = 0x7f060039;
        public static final int tuning_top = 0x7f06003a;
        public static final int version_unknown = 0x7f06003b;
        public static final int xposed_description = 0x7f06003c;
    }

    public static final class layout {
        public static final int activity_main = 0x7f050000;
        public static final int item_app = 0x7f050001;
    }

    public static final class id {
        public static final int app_expand = 0x7f040000;
        public static final int app_icon = 0x7f040001;
        public static final int app_label = 0x7f040002;
        public static final int app_list = 0x7f040003;
        public static final int app_package = 0x7f040004;
        public static final int app_summary = 0x7f040005;
        public static final int block_bottom = 0x7f040006;
        public static final int block_left = 0x7f040007;
        public static final int block_right = 0x7f040008;
        public static final int block_top_shade = 0x7f040009;
        public static final int btn_export_diag = 0x7f04000a;
        public static final int btn_game_mode = 0x7f04000b;
        public static final int btn_sync = 0x7f04000c;
        public static final int btn_tuning = 0x7f04000d;
        public static final int empty_view = 0x7f04000e;
        public static final int foreground = 0x7f04000f;
        public static final int game_mode_desc = 0x7f040010;
        public static final int game_state_pill = 0x7f040011;
        public static final int include_system = 0x7f040012;
        public static final int pill_bottom = 0x7f040013;
        public static final int pill_edge = 0x7f040014;
        public static final int pill_shade = 0x7f040015;
        public static final int rule_count = 0x7f040016;
        public static final int search = 0x7f040017;
        public static final int status_scroll = 0x7f040018;
        public static final int status_toggle = 0x7f040019;
        public static final int status_view = 0x7f04001a;
        public static final int unlock_hint = 0x7f04001b;
        public static final int version = 0x7f04001c;
    }

    public static final class drawable {
        public static final int bg_badge_off = 0x7f030000;
        public static final int bg_badge_on = 0x7f030001;
        public static final int bg_bottom_bar = 0x7f030002;
        public static final int bg_btn_ghost = 0x7f030003;
        public static final int bg_btn_primary = 0x7f030004;
        public static final int bg_capsule_idle = 0x7f030005;
        public static final int bg_capsule_ok = 0x7f030006;
        public static final int bg_capsule_warn = 0x7f030007;
        public static final int bg_card = 0x7f030008;
        public static final int bg_card_inset = 0x7f030009;
        public static final int bg_chip = 0x7f03000a;
        public static final int bg_header_gradient = 0x7f03000b;
        public static final int bg_item_card = 0x7f03000c;
        public static final int bg_search_field = 0x7f03000d;
        public static final int ic_game_mode = 0x7f03000e;
        public static final int ic_launcher = 0x7f03000f;
    }

    public static final class color {
        public static final int badge_off_bg = 0x7f020000;
        public static final int badge_off_fg = 0x7f020001;
        public static final int badge_on_bg = 0x7f020002;
        public static final int badge_on_fg = 0x7f020003;
        public static final int bg = 0x7f020004;
        public static final int brand_gradient_end = 0x7f020005;
        public static final int brand_primary = 0x7f020006;
        public static final int brand_primary_dark = 0x7f020007;
        public static final int chip_on_brand = 0x7f020008;
        public static final int ok_fg = 0x7f020009;
        public static final int on_brand = 0x7f02000a;
        public static final int on_brand_dim = 0x7f02000b;
        public static final int pill_idle_bg = 0x7f02000c;
        public static final int pill_idle_fg = 0x7f02000d;
        public static final int pill_ok_bg = 0x7f02000e;
        public static final int pill_ok_fg = 0x7f02000f;
        public static final int pill_warn_bg = 0x7f020010;
        public static final int pill_warn_fg = 0x7f020011;
        public static final int ripple_dark = 0x7f020012;
        public static final int ripple_on_brand = 0x7f020013;
        public static final int stroke = 0x7f020014;
        public static final int surface = 0x7f020015;
        public static final int surface_alt = 0x7f020016;
        public static final int surface_inset = 0x7f020017;
        public static final int text_primary = 0x7f020018;
        public static final int text_secondary = 0x7f020019;
        public static final int text_tertiary = 0x7f02001a;
        public static final int warn_fg = 0x7f02001b;
    }

    public static final class array {
        public static final int xposed_scope = 0x7f010000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
}
