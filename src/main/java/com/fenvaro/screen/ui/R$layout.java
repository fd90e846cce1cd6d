/*
 * Holds int identifiers for layout resources, one public static final constant per layout name,
 * for Android calls that take a layout resource ID, such as LayoutInflater.inflate or
 * Activity.setContentView. The class has no behaviour and no state beyond these constants, so
 * callers need no setup and no call order. Names run in ASCII order, which puts the
 * underscore-prefixed entries first, and the values rise with the names from 2131492864 up to
 * 2131493115. Each field is a compile-time constant, so javac copies its value into every class
 * that reads it, and such a class keeps the old number until it is recompiled.
 */
package com.fenvaro.screen.ui;

/**
 * The class is final and its only constructor is private, so it is read purely as static fields,
 * for example R$layout.activity_main.
 */
public final class R$layout {
    /**
     * This is the lowest value in the table. Most neighbours differ by exactly one, so the next
     * field, _xpopup_adapter_text_match, is 2131492865.
     */
    public static final int _xpopup_adapter_text = 2131492864;
    public static final int _xpopup_adapter_text_match = 2131492865;
    public static final int _xpopup_attach_impl_list = 2131492866;
    public static final int _xpopup_attach_popup_view = 2131492867;
    public static final int _xpopup_bottom_impl_list = 2131492868;
    public static final int _xpopup_bottom_popup_view = 2131492869;
    public static final int _xpopup_bubble_attach_popup_view = 2131492870;
    public static final int _xpopup_center_impl_confirm = 2131492871;
    public static final int _xpopup_center_impl_list = 2131492872;
    public static final int _xpopup_center_impl_loading = 2131492873;
    public static final int _xpopup_center_popup_view = 2131492874;
    public static final int _xpopup_divider = 2131492875;
    public static final int _xpopup_drawer_popup_view = 2131492876;
    public static final int _xpopup_fullscreen_anim_popup_view = 2131492877;
    public static final int _xpopup_fullscreen_popup_view = 2131492878;
    public static final int _xpopup_image_viewer_popup_view = 2131492879;
    public static final int _xpopup_partshadow_popup_view = 2131492880;
    public static final int _xpopup_position_popup_view = 2131492881;
    /**
     * Values rise strictly from line to line, so no two fields share a number, and a switch over
     * layout IDs maps each case to one name. Similar-looking names still get different numbers:
     * m3_alert_dialog is 2131493015 and mtrl_alert_dialog is 2131493035.
     */
    public static final int abc_action_bar_title_item = 2131492882;
    public static final int abc_action_bar_up_container = 2131492883;
    public static final int abc_action_menu_item_layout = 2131492884;
    public static final int abc_action_menu_layout = 2131492885;
    public static final int abc_action_mode_bar = 2131492886;
    public static final int abc_action_mode_close_item_material = 2131492887;
    public static final int abc_activity_chooser_view = 2131492888;
    public static final int abc_activity_chooser_view_list_item = 2131492889;
    public static final int abc_alert_dialog_button_bar_material = 2131492890;
    public static final int abc_alert_dialog_material = 2131492891;
    public static final int abc_alert_dialog_title_material = 2131492892;
    public static final int abc_cascading_menu_item_layout = 2131492893;
    public static final int abc_dialog_title_material = 2131492894;
    public static final int abc_expanded_menu_layout = 2131492895;
    public static final int abc_list_menu_item_checkbox = 2131492896;
    public static final int abc_list_menu_item_icon = 2131492897;
    public static final int abc_list_menu_item_layout = 2131492898;
    public static final int abc_list_menu_item_radio = 2131492899;
    public static final int abc_popup_menu_header_item_layout = 2131492900;
    public static final int abc_popup_menu_item_layout = 2131492901;
    public static final int abc_screen_content_include = 2131492902;
    public static final int abc_screen_simple = 2131492903;
    public static final int abc_screen_simple_overlay_action_mode = 2131492904;
    public static final int abc_screen_toolbar = 2131492905;
    public static final int abc_search_dropdown_item_icons_2line = 2131492906;
    public static final int abc_search_view = 2131492907;
    public static final int abc_select_dialog_material = 2131492908;
    public static final int abc_tooltip = 2131492909;
    /**
     * The fields are plain ints with no type of their own. Passing a layout ID where another kind
     * of resource ID is expected still compiles, and the mistake only shows when the resource is
     * looked up at run time.
     */
    public static final int activity_click_effect_guide = 2131492910;
    public static final int activity_dialog_notification_permission = 2131492911;
    public static final int activity_exit_rate = 2131492912;
    public static final int activity_gift = 2131492913;
    public static final int activity_gift_list = 2131492914;
    public static final int activity_gift_with_game = 2131492915;
    public static final int activity_image_controller = 2131492916;
    public static final int activity_img_play = 2131492917;
    public static final int activity_launcher = 2131492918;
    public static final int activity_main = 2131492919;
    public static final int activity_media_controller = 2131492920;
    public static final int activity_privacy = 2131492921;
    public static final int activity_promotion_interstitial = 2131492922;
    public static final int activity_promotion_interstitial_without_banner = 2131492923;
    public static final int activity_request_floating_window_permission = 2131492924;
    public static final int activity_request_screen_recorder_permission = 2131492925;
    public static final int activity_search_device = 2131492926;
    public static final int activity_setting = 2131492927;
    /**
     * The value 2131492928 is assigned to no field here, so the IDs are not a dense range. Adding
     * 1 to activity_setting (2131492927) does not give activity_video_play (2131492929), so each
     * layout must be reached through its own constant rather than by offset.
     */
    public static final int activity_video_play = 2131492929;
    /**
     * Here 2131492930 is skipped as well. After app_title_layout (2131492931), the next value is
     * 2131492934, skipping two more numbers.
     */
    public static final int app_title_layout = 2131492931;
    public static final int brvah_quick_view_load_more = 2131492934;
    public static final int custom_dialog = 2131492935;
    public static final int custom_promotion_icon_layout = 2131492936;
    public static final int default_add_layout = 2131492937;
    public static final int default_close_layout = 2131492938;
    public static final int design_bottom_navigation_item = 2131492939;
    public static final int design_bottom_sheet_dialog = 2131492940;
    public static final int design_layout_snackbar = 2131492941;
    public static final int design_layout_snackbar_include = 2131492942;
    public static final int design_layout_tab_icon = 2131492943;
    public static final int design_layout_tab_text = 2131492944;
    public static final int design_menu_item_action_area = 2131492945;
    public static final int design_navigation_item = 2131492946;
    public static final int design_navigation_item_header = 2131492947;
    public static final int design_navigation_item_separator = 2131492948;
    public static final int design_navigation_item_subheader = 2131492949;
    public static final int design_navigation_menu = 2131492950;
    public static final int design_navigation_menu_item = 2131492951;
    public static final int design_text_input_end_icon = 2131492952;
    public static final int design_text_input_start_icon = 2131492953;
    public static final int dialog_audio_record_mode = 2131492954;
    public static final int dialog_choose_location = 2131492955;
    public static final int dialog_default = 2131492956;
    public static final int dialog_float_camera_permission = 2131492957;
    public static final int dialog_float_permission = 2131492958;
    public static final int dialog_rename = 2131492959;
    public static final int dialog_save = 2131492960;
    public static final int dialog_save_path = 2131492961;
    public static final int dialog_selected_sd_card_warning = 2131492962;
    public static final int dialog_setting = 2131492963;
    public static final int dialog_shake = 2131492964;
    public static final int dialog_shot_img = 2131492965;
    public static final int dialog_storage_micro_permission = 2131492966;
    public static final int dialog_theme_mode = 2131492967;
    public static final int dialog_video_detail = 2131492968;
    public static final int duration_layout = 2131492969;
    public static final int empty_view = 2131492970;
    public static final int float_shot_ball = 2131492971;
    public static final int fragment_gift_game = 2131492972;
    public static final int fragment_image_play = 2131492973;
    public static final int fragment_image_play_cover = 2131492974;
    public static final int fragment_record_image = 2131492975;
    public static final int fragment_record_video = 2131492976;
    public static final int fragment_video_play = 2131492977;
    public static final int fragment_video_play_cover = 2131492978;
    public static final int grid_view_gift_item = 2131492979;
    public static final int item_exit_fullscreen_gift = 2131492980;
    public static final int item_exit_gift = 2131492981;
    public static final int item_gift_game = 2131492982;
    public static final int item_gift_list = 2131492983;
    public static final int item_gift_rate = 2131492984;
    public static final int item_image = 2131492985;
    public static final int item_search_device = 2131492986;
    public static final int item_video = 2131492987;
    public static final int layout_camera = 2131492988;
    public static final int layout_dialog_bottom_exit = 2131492989;
    public static final int layout_dialog_bottom_exit_rate = 2131492990;
    public static final int layout_dialog_bottom_exit_rate_random = 2131492991;
    public static final int layout_dialog_bottom_rate = 2131492992;
    public static final int layout_dialog_exit_gift = 2131492993;
    public static final int layout_dialog_exit_rate = 2131492994;
    public static final int layout_dialog_exit_rate_temp = 2131492995;
    public static final int layout_dialog_rewarded_video = 2131492996;
    public static final int layout_dialog_start = 2131492997;
    public static final int layout_dialog_start_up = 2131492998;
    public static final int layout_dialog_start_up_without_banner = 2131492999;
    public static final int layout_dialog_term_of_service = 2131493000;
    public static final int layout_dialog_update = 2131493001;
    public static final int layout_dialog_video_editor_ad = 2131493002;
    public static final int layout_foot = 2131493003;
    public static final int layout_hand_painted_ball = 2131493004;
    public static final int layout_hand_painted_canvas = 2131493005;
    public static final int layout_navigation_gift_badge = 2131493006;
    public static final int layout_remove = 2131493007;
    public static final int layout_remove_ball = 2131493008;
    public static final int layout_toolbar_gift_item = 2131493009;
    public static final int layout_toolbar_hot_app = 2131493010;
    public static final int layout_toolbar_switch_view = 2131493011;
    public static final int layout_tools_big = 2131493012;
    public static final int layout_tools_small = 2131493013;
    /**
     * loading_dialog (2131493014) and z_loading_dialog (2131493115) are separate constants. Using
     * one where the other was meant inflates a different layout with no compile-time error,
     * because both are just ints.
     */
    public static final int loading_dialog = 2131493014;
    public static final int m3_alert_dialog = 2131493015;
    public static final int m3_alert_dialog_actions = 2131493016;
    public static final int m3_alert_dialog_title = 2131493017;
    public static final int m3_auto_complete_simple_item = 2131493018;
    public static final int main_guide = 2131493019;
    public static final int material_chip_input_combo = 2131493020;
    public static final int material_clock_display = 2131493021;
    public static final int material_clock_display_divider = 2131493022;
    public static final int material_clock_period_toggle = 2131493023;
    public static final int material_clock_period_toggle_land = 2131493024;
    public static final int material_clockface_textview = 2131493025;
    public static final int material_clockface_view = 2131493026;
    public static final int material_radial_view_group = 2131493027;
    public static final int material_textinput_timepicker = 2131493028;
    public static final int material_time_chip = 2131493029;
    public static final int material_time_input = 2131493030;
    public static final int material_timepicker = 2131493031;
    public static final int material_timepicker_dialog = 2131493032;
    public static final int material_timepicker_textinput_display = 2131493033;
    public static final int microphone_permission = 2131493034;
    public static final int mtrl_alert_dialog = 2131493035;
    public static final int mtrl_alert_dialog_actions = 2131493036;
    public static final int mtrl_alert_dialog_title = 2131493037;
    public static final int mtrl_alert_select_dialog_item = 2131493038;
    public static final int mtrl_alert_select_dialog_multichoice = 2131493039;
    public static final int mtrl_alert_select_dialog_singlechoice = 2131493040;
    public static final int mtrl_auto_complete_simple_item = 2131493041;
    public static final int mtrl_calendar_day = 2131493042;
    public static final int mtrl_calendar_day_of_week = 2131493043;
    public static final int mtrl_calendar_days_of_week = 2131493044;
    public static final int mtrl_calendar_horizontal = 2131493045;
    public static final int mtrl_calendar_month = 2131493046;
    public static final int mtrl_calendar_month_labeled = 2131493047;
    public static final int mtrl_calendar_month_navigation = 2131493048;
    public static final int mtrl_calendar_months = 2131493049;
    public static final int mtrl_calendar_vertical = 2131493050;
    public static final int mtrl_calendar_year = 2131493051;
    public static final int mtrl_layout_snackbar = 2131493052;
    public static final int mtrl_layout_snackbar_include = 2131493053;
    public static final int mtrl_navigation_rail_item = 2131493054;
    public static final int mtrl_picker_actions = 2131493055;
    public static final int mtrl_picker_dialog = 2131493056;
    public static final int mtrl_picker_fullscreen = 2131493057;
    public static final int mtrl_picker_header_dialog = 2131493058;
    public static final int mtrl_picker_header_fullscreen = 2131493059;
    public static final int mtrl_picker_header_selection_text = 2131493060;
    public static final int mtrl_picker_header_title_text = 2131493061;
    public static final int mtrl_picker_header_toggle = 2131493062;
    public static final int mtrl_picker_text_input_date = 2131493063;
    public static final int mtrl_picker_text_input_date_range = 2131493064;
    public static final int notification_action = 2131493065;
    public static final int notification_action_tombstone = 2131493066;
    public static final int notification_layout = 2131493067;
    public static final int notification_permission = 2131493068;
    public static final int notification_template_custom_big = 2131493069;
    public static final int notification_template_icon_group = 2131493070;
    public static final int notification_template_part_chronometer = 2131493071;
    public static final int notification_template_part_time = 2131493072;
    public static final int play_icon_layout = 2131493073;
    public static final int popup_base_device_connect = 2131493074;
    public static final int popup_connect_loading = 2131493075;
    public static final int promotion_activity_feedback = 2131493076;
    public static final int promotion_ads_activity_app_open_ads = 2131493077;
    /**
     * The sequence skips 2131493078 here, going from 2131493077 on the line above to 2131493079.
     */
    public static final int promotion_ads_layout_native_content_banner_type = 2131493079;
    public static final int promotion_ads_layout_native_content_details_type = 2131493080;
    public static final int promotion_ads_layout_native_content_exit_type = 2131493081;
    public static final int promotion_ads_layout_native_content_fullscreen_type_1 = 2131493082;
    public static final int promotion_ads_layout_native_content_fullscreen_type_2 = 2131493083;
    public static final int promotion_ads_layout_native_content_item_type = 2131493084;
    public static final int promotion_ads_layout_native_content_medium_type_1 = 2131493085;
    public static final int promotion_ads_layout_native_content_medium_type_2 = 2131493086;
    public static final int promotion_ads_layout_native_content_small_type = 2131493087;
    public static final int promotion_icon_layout = 2131493088;
    public static final int promotion_item_feedback_image = 2131493089;
    public static final int remove_ads = 2131493090;
    public static final int select_dialog_item_material = 2131493091;
    public static final int select_dialog_multichoice_material = 2131493092;
    public static final int select_dialog_singlechoice_material = 2131493093;
    public static final int storage_permission = 2131493094;
    public static final int support_simple_spinner_dropdown_item = 2131493095;
    public static final int test_action_chip = 2131493096;
    public static final int test_chip_zero_corner_radius = 2131493097;
    public static final int test_design_checkbox = 2131493098;
    public static final int test_design_radiobutton = 2131493099;
    public static final int test_exposed_dropdown_menu = 2131493100;
    public static final int test_navigation_bar_item_layout = 2131493101;
    public static final int test_reflow_chipgroup = 2131493102;
    public static final int test_toolbar = 2131493103;
    public static final int test_toolbar_custom_background = 2131493104;
    public static final int test_toolbar_elevation = 2131493105;
    public static final int test_toolbar_surface = 2131493106;
    public static final int text_view_with_line_height_from_appearance = 2131493107;
    public static final int text_view_with_line_height_from_layout = 2131493108;
    public static final int text_view_with_line_height_from_style = 2131493109;
    public static final int text_view_with_theme_line_height = 2131493110;
    public static final int text_view_without_line_height = 2131493111;
    public static final int tv_grid_item_title = 2131493112;
    public static final int unlock_ads = 2131493113;
    public static final int utils_toast_view = 2131493114;
    /**
     * This is the highest value in the class. From 2131492864 to 2131493115 spans 252 numbers, and
     * five of them are skipped (2131492928, 2131492930, 2131492932, 2131492933, 2131493078), which
     * leaves 247 fields.
     */
    public static final int z_loading_dialog = 2131493115;

    /**
     * The empty private constructor means no instance and, together with the final modifier on the
     * class, no subclass can be created.
     */
    private R$layout() {
    }
}
