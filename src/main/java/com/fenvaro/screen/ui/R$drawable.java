/*
 * Declares a fixed table of named integer handles for drawable resources, in the form of an
 * Android generated resource class: each public static final int pairs one drawable name with one
 * numeric ID. Nothing here runs logic or keeps mutable state; other code reads these fields, and
 * the platform's resource APIs resolve each ID to the drawable it names. Going down the list, the
 * values rise with the names in sorted order, from 2131230758 to 2131231190. The values are not
 * contiguous, so callers must use the constants by name rather than step from one ID to another.
 * The class is final and cannot be instantiated.
 */
package com.fenvaro.screen.ui;

/**
 * Holds only constants and a private constructor. Because every field is a static final int set
 * from a literal, each one is a compile-time constant. Java copies that literal into any class
 * that reads it, so editing a value here has no effect on callers already compiled against the old
 * value. It takes effect only after those callers are rebuilt together with this class.
 */
public final class R$drawable {
  /**
   * Lowest value in the table, 2131230758. The name starts with an underscore, which sorts before
   * any lowercase letter in character order, so it comes ahead of the abc_ entries and takes the
   * first ID.
   */
  public static final int _xpopup_shadow = 2131230758;

  /**
   * Each constant is a distinct positive int, and these values can serve as case labels in a
   * switch. Down the list each value is larger than the one before, so no two constants here share
   * an ID and a switch over them cannot hit a duplicate-label compile error.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230759;

  public static final int abc_action_bar_item_background_material = 2131230760;

  public static final int abc_btn_borderless_material = 2131230761;

  public static final int abc_btn_check_material = 2131230762;

  public static final int abc_btn_check_material_anim = 2131230763;

  /**
   * This constant and the one below differ only by a numeric suffix and sit one apart, 2131230764
   * and 2131230765. That adjacency comes from sort order alone. Each pair of related images still
   * needs its own constant, with neither derived from the other.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230764;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131230765;

  public static final int abc_btn_colored_material = 2131230766;

  public static final int abc_btn_default_mtrl_shape = 2131230767;

  public static final int abc_btn_radio_material = 2131230768;

  public static final int abc_btn_radio_material_anim = 2131230769;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230770;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230771;

  /**
   * The suffixes 00001 and 00012 are part of the names as they stand and are not offsets. The IDs
   * are 2131230772 and 2131230773, consecutive even though the suffixes are eleven apart.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230772;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230773;

  public static final int abc_cab_background_internal_bg = 2131230774;

  public static final int abc_cab_background_top_material = 2131230775;

  public static final int abc_cab_background_top_mtrl_alpha = 2131230776;

  public static final int abc_control_background_material = 2131230777;

  public static final int abc_dialog_material_background = 2131230778;

  public static final int abc_edit_text_material = 2131230779;

  public static final int abc_ic_ab_back_material = 2131230780;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230781;

  public static final int abc_ic_clear_material = 2131230782;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230783;

  public static final int abc_ic_go_search_api_material = 2131230784;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230785;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230786;

  public static final int abc_ic_menu_overflow_material = 2131230787;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230788;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230789;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131230790;

  public static final int abc_ic_search_api_material = 2131230791;

  public static final int abc_ic_voice_search_api_material = 2131230792;

  public static final int abc_item_background_holo_dark = 2131230793;

  public static final int abc_item_background_holo_light = 2131230794;

  public static final int abc_list_divider_material = 2131230795;

  public static final int abc_list_divider_mtrl_alpha = 2131230796;

  public static final int abc_list_focused_holo = 2131230797;

  public static final int abc_list_longpressed_holo = 2131230798;

  public static final int abc_list_pressed_holo_dark = 2131230799;

  public static final int abc_list_pressed_holo_light = 2131230800;

  /**
   * Long names are allowed because each one is just a Java identifier. Renaming a field breaks
   * every caller that references it by name, even if the numeric value is kept.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 2131230801;

  public static final int abc_list_selector_background_transition_holo_light = 2131230802;

  public static final int abc_list_selector_disabled_holo_dark = 2131230803;

  public static final int abc_list_selector_disabled_holo_light = 2131230804;

  public static final int abc_list_selector_holo_dark = 2131230805;

  public static final int abc_list_selector_holo_light = 2131230806;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230807;

  public static final int abc_popup_background_mtrl_mult = 2131230808;

  public static final int abc_ratingbar_indicator_material = 2131230809;

  public static final int abc_ratingbar_material = 2131230810;

  public static final int abc_ratingbar_small_material = 2131230811;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230812;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230813;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230814;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131230815;

  public static final int abc_scrubber_track_mtrl_alpha = 2131230816;

  public static final int abc_seekbar_thumb_material = 2131230817;

  public static final int abc_seekbar_tick_mark_material = 2131230818;

  public static final int abc_seekbar_track_material = 2131230819;

  public static final int abc_spinner_mtrl_am_alpha = 2131230820;

  public static final int abc_spinner_textfield_background_material = 2131230821;

  public static final int abc_star_black_48dp = 2131230822;

  public static final int abc_star_half_black_48dp = 2131230823;

  public static final int abc_switch_thumb_material = 2131230824;

  public static final int abc_switch_track_mtrl_alpha = 2131230825;

  public static final int abc_tab_indicator_material = 2131230826;

  public static final int abc_tab_indicator_mtrl_alpha = 2131230827;

  public static final int abc_text_cursor_material = 2131230828;

  public static final int abc_text_select_handle_left_mtrl = 2131230829;

  public static final int abc_text_select_handle_middle_mtrl = 2131230830;

  public static final int abc_text_select_handle_right_mtrl = 2131230831;

  public static final int abc_textfield_activated_mtrl_alpha = 2131230832;

  public static final int abc_textfield_default_mtrl_alpha = 2131230833;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230834;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131230835;

  public static final int abc_textfield_search_material = 2131230836;

  public static final int abc_vector_test = 2131230837;

  /**
   * Names starting with ad_ follow the abc_ block in sort order. The IDs keep rising by one from
   * 2131230838 to 2131230842, with no break between the two prefixes.
   */
  public static final int ad_action_bg_shape = 2131230838;

  public static final int ad_black = 2131230839;

  public static final int ad_icon02 = 2131230840;

  public static final int ad_icon_ad_black = 2131230841;

  public static final int ad_white = 2131230842;

  public static final int add_normal = 2131230843;

  /**
   * Last value of the first unbroken run, 2131230844. The next constant, app_bg_blue_shape, is
   * 2131230847, so 2131230845 and 2131230846 are not declared here, and adding 1 to this ID does
   * not give another constant in this class.
   */
  public static final int add_selected = 2131230844;

  /**
   * Starts the second unbroken run at 2131230847. It rises one per constant up to button_return_on
   * at 2131230871.
   */
  public static final int app_bg_blue_shape = 2131230847;

  public static final int app_bg_count_down_shape = 2131230848;

  public static final int app_bg_gray_shape = 2131230849;

  public static final int app_bg_white_shape = 2131230850;

  public static final int app_button_bg_gray_shape = 2131230851;

  public static final int app_button_bg_red_shape = 2131230852;

  public static final int app_dialog_bg_shape = 2131230853;

  public static final int app_dialog_bg_shape_dp10 = 2131230854;

  public static final int audio_ic = 2131230855;

  public static final int avd_hide_password = 2131230856;

  public static final int avd_show_password = 2131230857;

  public static final int big_ad_shape = 2131230858;

  public static final int black_bg = 2131230859;

  public static final int brvah_sample_footer_loading = 2131230860;

  public static final int brvah_sample_footer_loading_progress = 2131230861;

  public static final int btn_checkbox_checked_mtrl = 2131230862;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230863;

  public static final int btn_checkbox_unchecked_mtrl = 2131230864;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230865;

  public static final int btn_radio_off_mtrl = 2131230866;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131230867;

  public static final int btn_radio_on_mtrl = 2131230868;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131230869;

  public static final int button_return = 2131230870;

  /**
   * Ends the second run at 2131230871. The next constant, circle_shape, is 2131230873, which
   * leaves a gap of one value, 2131230872.
   */
  public static final int button_return_on = 2131230871;

  /**
   * Together with circle_shape_main at 2131230874, this makes a run of only two constants before a
   * larger jump.
   */
  public static final int circle_shape = 2131230873;

  public static final int circle_shape_main = 2131230874;

  /**
   * After circle_shape_main at 2131230874, this constant is 2131230894, so nineteen values from
   * 2131230875 through 2131230893 have no field here. Code that scans a numeric range and expects
   * a constant at each step would find none in that stretch.
   */
  public static final int design_fab_background = 2131230894;

  public static final int design_ic_visibility = 2131230895;

  public static final int design_ic_visibility_off = 2131230896;

  public static final int design_password_eye = 2131230897;

  public static final int design_snackbar_background = 2131230898;

  public static final int dialog_background = 2131230899;

  public static final int dialog_black_bg_shape = 2131230900;

  public static final int dialog_translate_bg_shape = 2131230901;

  public static final int dialog_white_bg_shape = 2131230902;

  /**
   * The drawable_ prefix block starts here at 2131230903. It continues unbroken to
   * drawable_start_ad_close at 2131230941, which is 39 constants in order.
   */
  public static final int drawable_ad_prefecher = 2131230903;

  public static final int drawable_badge = 2131230904;

  public static final int drawable_bg_bottom_exit_dialog = 2131230905;

  public static final int drawable_bg_bottom_exit_dialog_ads = 2131230906;

  public static final int drawable_bg_bottom_exit_dialog_button = 2131230907;

  public static final int drawable_bg_bottom_exit_dialog_content = 2131230908;

  public static final int drawable_bg_bottom_rate_dialog_ads = 2131230909;

  public static final int drawable_bg_bottom_rate_dialog_install_button = 2131230910;

  public static final int drawable_bg_bottom_rate_dialog_rate_button = 2131230911;

  public static final int drawable_bg_exit_activity = 2131230912;

  public static final int drawable_bg_exit_activity_exit_btn = 2131230913;

  public static final int drawable_bg_exit_activity_rate_btn = 2131230914;

  public static final int drawable_bg_exit_dialog = 2131230915;

  public static final int drawable_bg_exit_dialog_ads = 2131230916;

  public static final int drawable_bg_exit_dialog_install_button = 2131230917;

  public static final int drawable_bg_exit_dialog_top_ads = 2131230918;

  public static final int drawable_bg_exit_gift_download_btn = 2131230919;

  public static final int drawable_bg_exit_popular_ads = 2131230920;

  public static final int drawable_bg_feedback_submit_btn = 2131230921;

  /**
   * This _night constant is one above its plain counterpart, 2131230922 against 2131230921. It is
   * a separate ID, so code choosing by display mode must pick the constant itself, because the
   * name does not switch the image automatically.
   */
  public static final int drawable_bg_feedback_submit_btn_night = 2131230922;

  public static final int drawable_bg_game_layout = 2131230923;

  public static final int drawable_bg_native_ads_ad = 2131230924;

  public static final int drawable_bg_native_ads_button = 2131230925;

  public static final int drawable_bg_native_ads_fullscreen_landscape_cover = 2131230926;

  public static final int drawable_bg_native_ads_item_ad = 2131230927;

  public static final int drawable_bg_native_ads_item_open = 2131230928;

  public static final int drawable_bg_rewarded_enough_coin = 2131230929;

  public static final int drawable_bg_rewarded_get_coins = 2131230930;

  public static final int drawable_bg_splash_exit_button = 2131230931;

  public static final int drawable_controller_cover_bottom_bg = 2131230932;

  public static final int drawable_controller_cover_top_bg = 2131230933;

  public static final int drawable_exit_dialog_gift = 2131230934;

  public static final int drawable_exit_dialog_star = 2131230935;

  public static final int drawable_gift_install = 2131230936;

  public static final int drawable_launcher = 2131230937;

  public static final int drawable_rate_install_button = 2131230938;

  public static final int drawable_splash_bg = 2131230939;

  public static final int drawable_splash_dialog_start_button = 2131230940;

  public static final int drawable_start_ad_close = 2131230941;

  /**
   * Ends the third run at 2131230942. The next constant, hand_paint_bottom_selector, is
   * 2131230945, so 2131230943 and 2131230944 are skipped.
   */
  public static final int gift_default_icon = 2131230942;

  /**
   * Starts the final unbroken run at 2131230945. From here it rises by exactly one per constant to
   * white_bg at 2131231190, which makes 246 constants.
   */
  public static final int hand_paint_bottom_selector = 2131230945;

  public static final int hand_paint_canvas_shape = 2131230946;

  public static final int ic_ad = 2131230947;

  public static final int ic_add_pic = 2131230948;

  public static final int ic_ads = 2131230949;

  public static final int ic_app = 2131230950;

  public static final int ic_app_ad = 2131230951;

  public static final int ic_app_name = 2131230952;

  public static final int ic_app_name_horizontal = 2131230953;

  public static final int ic_app_on = 2131230954;

  public static final int ic_arrow_back_white_24dp = 2131230955;

  public static final int ic_btn_record_batchchoice_checkbox_theme_black = 2131230956;

  public static final int ic_btn_record_batchchoice_checkbox_theme_white = 2131230957;

  public static final int ic_btn_record_batchchoice_checkedbox = 2131230958;

  /**
   * The _dark variants in this group get their own IDs right after the plain name, for example
   * ic_cast_back 2131230959 and ic_cast_back_dark 2131230960. A theme switch must reference both
   * constants explicitly.
   */
  public static final int ic_cast_back = 2131230959;

  public static final int ic_cast_back_dark = 2131230960;

  public static final int ic_cast_img_stop = 2131230961;

  public static final int ic_cast_pause = 2131230962;

  public static final int ic_cast_play = 2131230963;

  public static final int ic_cast_select_file = 2131230964;

  public static final int ic_cast_select_file_dark = 2131230965;

  public static final int ic_cast_slider = 2131230966;

  public static final int ic_circle_blue = 2131230967;

  public static final int ic_circle_blue_ban = 2131230968;

  public static final int ic_circle_gray = 2131230969;

  public static final int ic_clock_black_24dp = 2131230970;

  public static final int ic_connect_close = 2131230971;

  public static final int ic_connect_equipment = 2131230972;

  public static final int ic_connect_equipment_close = 2131230973;

  public static final int ic_connect_equipment_dark = 2131230974;

  public static final int ic_connect_reboot = 2131230975;

  public static final int ic_connect_reboot_dark = 2131230976;

  public static final int ic_connect_refresh = 2131230977;

  public static final int ic_connect_refresh_dark = 2131230978;

  public static final int ic_connect_together = 2131230979;

  public static final int ic_connect_together_dark = 2131230980;

  public static final int ic_connect_vpn = 2131230981;

  public static final int ic_connect_vpn_dark = 2131230982;

  public static final int ic_connect_wifi_black = 2131230983;

  public static final int ic_connect_wifi_white = 2131230984;

  /**
   * In the controller group, the four names sharing the ic_controller_after stem sort as after,
   * after_ban, after_ban_dark, after_dark, giving 2131230985 to 2131230988. So a _dark constant is
   * not always the next value after its plain name.
   */
  public static final int ic_controller_after = 2131230985;

  public static final int ic_controller_after_ban = 2131230986;

  public static final int ic_controller_after_ban_dark = 2131230987;

  public static final int ic_controller_after_dark = 2131230988;

  public static final int ic_controller_before = 2131230989;

  public static final int ic_controller_before_ban = 2131230990;

  public static final int ic_controller_before_ban_dark = 2131230991;

  public static final int ic_controller_before_dark = 2131230992;

  public static final int ic_controller_projection = 2131230993;

  public static final int ic_controller_projection_dark = 2131230994;

  public static final int ic_controller_stop = 2131230995;

  public static final int ic_controller_stop_dark = 2131230996;

  public static final int ic_controller_voice_loud = 2131230997;

  public static final int ic_controller_voice_loud_dark = 2131230998;

  public static final int ic_controller_voice_whisper = 2131230999;

  public static final int ic_controller_voice_whisper_dark = 2131231000;

  public static final int ic_delete = 2131231001;

  public static final int ic_device_help = 2131231002;

  public static final int ic_down = 2131231003;

  public static final int ic_exit_arrow = 2131231004;

  public static final int ic_floating_cancel2 = 2131231005;

  public static final int ic_game = 2131231006;

  public static final int ic_game_on = 2131231007;

  public static final int ic_gift_download = 2131231008;

  public static final int ic_google_play = 2131231009;

  public static final int ic_home_record = 2131231010;

  public static final int ic_keyboard_black_24dp = 2131231011;

  public static final int ic_m3_chip_check = 2131231012;

  public static final int ic_m3_chip_checked_circle = 2131231013;

  public static final int ic_m3_chip_close = 2131231014;

  public static final int ic_mtrl_checked_circle = 2131231015;

  public static final int ic_mtrl_chip_checked_black = 2131231016;

  public static final int ic_mtrl_chip_checked_circle = 2131231017;

  public static final int ic_mtrl_chip_close_circle = 2131231018;

  public static final int ic_no = 2131231019;

  public static final int ic_notification_bar_camera = 2131231020;

  public static final int ic_notification_bar_continue = 2131231021;

  public static final int ic_notification_bar_end = 2131231022;

  public static final int ic_notification_bar_exit = 2131231023;

  public static final int ic_notification_bar_home = 2131231024;

  public static final int ic_notification_bar_painted = 2131231025;

  public static final int ic_notification_bar_painted_shut = 2131231026;

  public static final int ic_notification_bar_picture = 2131231027;

  public static final int ic_notification_bar_record = 2131231028;

  public static final int ic_notification_bar_recording = 2131231029;

  public static final int ic_notification_bar_settings = 2131231030;

  public static final int ic_notification_bar_streaming = 2131231031;

  public static final int ic_notification_bar_streaming_shut = 2131231032;

  public static final int ic_number_one = 2131231033;

  public static final int ic_number_two = 2131231034;

  public static final int ic_promotion_ads = 2131231035;

  public static final int ic_promotion_default_icon = 2131231036;

  public static final int ic_promotion_exit_dialog_download = 2131231037;

  public static final int ic_promotion_new = 2131231038;

  /**
   * The five rating constants are contiguous, 2131231039 through 2131231043. For a rating n from 1
   * to 5, 2131231039 + n - 1 picks the matching field, so n = 3 gives 2131231041,
   * ic_rating_3_star. That arithmetic holds only while no constant is inserted between them. A
   * rating of 0 or 6 would land on ic_red_line at 2131231044 or another neighbour.
   */
  public static final int ic_rating_1_star = 2131231039;

  public static final int ic_rating_2_star = 2131231040;

  public static final int ic_rating_3_star = 2131231041;

  public static final int ic_rating_4_star = 2131231042;

  public static final int ic_rating_5_star = 2131231043;

  public static final int ic_red_line = 2131231044;

  public static final int ic_splash_top = 2131231045;

  public static final int ic_star_normal = 2131231046;

  public static final int ic_star_selected = 2131231047;

  public static final int ic_switch_ads = 2131231048;

  public static final int ic_up = 2131231049;

  public static final int ic_update_check_for_update = 2131231050;

  public static final int ic_video_editor_ad = 2131231051;

  public static final int ic_yes = 2131231052;

  public static final int icon_delete_normal = 2131231053;

  public static final int icon_delete_selected = 2131231054;

  public static final int icon_gift = 2131231055;

  /**
   * The gift icons are ordered by string comparison, not by the number in the name: icon_gift_1 is
   * 2131231056, icon_gift_10 is 2131231057, and icon_gift_2 is 2131231067. A loop that computes
   * icon_gift_1 + k - 1 would give icon_gift_10 for k = 2, so each index must map to its field
   * explicitly.
   */
  public static final int icon_gift_1 = 2131231056;

  public static final int icon_gift_10 = 2131231057;

  public static final int icon_gift_11 = 2131231058;

  public static final int icon_gift_12 = 2131231059;

  public static final int icon_gift_13 = 2131231060;

  public static final int icon_gift_14 = 2131231061;

  public static final int icon_gift_15 = 2131231062;

  public static final int icon_gift_16 = 2131231063;

  public static final int icon_gift_17 = 2131231064;

  public static final int icon_gift_18 = 2131231065;

  public static final int icon_gift_19 = 2131231066;

  public static final int icon_gift_2 = 2131231067;

  public static final int icon_gift_20 = 2131231068;

  public static final int icon_gift_3 = 2131231069;

  public static final int icon_gift_4 = 2131231070;

  public static final int icon_gift_5 = 2131231071;

  public static final int icon_gift_6 = 2131231072;

  public static final int icon_gift_7 = 2131231073;

  public static final int icon_gift_8 = 2131231074;

  /**
   * Last of the numbered gift icons at 2131231075, which is nineteen above icon_gift_1 for twenty
   * constants in total. icon_gift_9 comes last because '9' sorts after every other leading digit
   * used here.
   */
  public static final int icon_gift_9 = 2131231075;

  public static final int image_item_selector = 2131231076;

  public static final int layer_list_play_seek_bar = 2131231077;

  public static final int loading = 2131231078;

  public static final int loading_bg = 2131231079;

  public static final int m3_appbar_background = 2131231080;

  public static final int m3_popupmenu_background_overlay = 2131231081;

  public static final int m3_radiobutton_ripple = 2131231082;

  public static final int m3_selection_control_ripple = 2131231083;

  public static final int m3_tabs_background = 2131231084;

  public static final int m3_tabs_line_indicator = 2131231085;

  public static final int m3_tabs_rounded_line_indicator = 2131231086;

  public static final int m3_tabs_transparent_background = 2131231087;

  public static final int material_cursor_drawable = 2131231088;

  public static final int material_ic_calendar_black_24dp = 2131231089;

  public static final int material_ic_clear_black_24dp = 2131231090;

  public static final int material_ic_edit_black_24dp = 2131231091;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231092;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231093;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231094;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231095;

  public static final int material_ic_menu_arrow_down_black_24dp = 2131231096;

  public static final int material_ic_menu_arrow_up_black_24dp = 2131231097;

  public static final int mtrl_dialog_background = 2131231098;

  public static final int mtrl_dropdown_arrow = 2131231099;

  public static final int mtrl_ic_arrow_drop_down = 2131231100;

  public static final int mtrl_ic_arrow_drop_up = 2131231101;

  public static final int mtrl_ic_cancel = 2131231102;

  public static final int mtrl_ic_error = 2131231103;

  public static final int mtrl_navigation_bar_item_background = 2131231104;

  public static final int mtrl_popupmenu_background = 2131231105;

  public static final int mtrl_popupmenu_background_overlay = 2131231106;

  public static final int mtrl_tabs_default_indicator = 2131231107;

  public static final int navigation_empty_icon = 2131231108;

  public static final int newcount_bg = 2131231109;

  public static final int newcount_bg_little = 2131231110;

  public static final int notification_action_background = 2131231111;

  public static final int notification_bg = 2131231112;

  public static final int notification_bg_low = 2131231113;

  public static final int notification_bg_low_normal = 2131231114;

  public static final int notification_bg_low_pressed = 2131231115;

  public static final int notification_bg_normal = 2131231116;

  public static final int notification_bg_normal_pressed = 2131231117;

  public static final int notification_icon_background = 2131231118;

  public static final int notification_template_icon_bg = 2131231119;

  public static final int notification_template_icon_low_bg = 2131231120;

  public static final int notification_tile_bg = 2131231121;

  public static final int notify_panel_notification_icon_bg = 2131231122;

  public static final int press_bg = 2131231123;

  public static final int promotion_ads_drawable_bg_skip = 2131231124;

  public static final int promotion_ads_ic_banner_close = 2131231125;

  public static final int promotion_bg_terms_of_service_icon = 2131231126;

  public static final int promotion_drawable_dot = 2131231127;

  public static final int promotion_drawable_privacy_bg_reload = 2131231128;

  public static final int promotion_game_ic_game = 2131231129;

  public static final int promotion_game_ic_game_center = 2131231130;

  public static final int promotion_game_ic_game_center_bg = 2131231131;

  public static final int promotion_ic_feedback = 2131231132;

  public static final int promotion_slide_menu_ad_img = 2131231133;

  public static final int rating_icon01_ad = 2131231134;

  /**
   * Each field's value is fixed at compile time. Readers get the same int for the life of the
   * process, with no lookup or initialization order to respect before use.
   */
  public static final int recommend_ad_icon = 2131231135;

  public static final int remove_ads_button01 = 2131231136;

  public static final int remove_ads_button01_off = 2131231137;

  public static final int remove_ads_button01_on = 2131231138;

  public static final int remove_ads_button03 = 2131231139;

  public static final int remove_ads_icon01 = 2131231140;

  public static final int remove_ads_icon02 = 2131231141;

  public static final int remove_adsbutton01_selector = 2131231142;

  public static final int remove_adsbutton02 = 2131231143;

  public static final int remove_adsbutton02_on = 2131231144;

  public static final int remove_adsbutton02_selector = 2131231145;

  public static final int sb_bar = 2131231146;

  public static final int sc_off_bg_shape = 2131231147;

  public static final int sc_off_circle_shape = 2131231148;

  public static final int sc_on_bg_shape = 2131231149;

  public static final int sc_on_circle_shape = 2131231150;

  /**
   * A plain image and its _on form are kept as two adjacent IDs, 2131231151 and 2131231152. Any
   * selection between them happens in calling code or in a selector resource, not in this class.
   */
  public static final int score_button_radio = 2131231151;

  public static final int score_button_radio_on = 2131231152;

  public static final int shape_10dp_corners = 2131231153;

  public static final int show_touch_circle = 2131231154;

  public static final int side_i_icon05 = 2131231155;

  public static final int sidebar_button08 = 2131231156;

  public static final int sidebar_ic6_no_ad = 2131231157;

  public static final int start_ad_close_button01 = 2131231158;

  public static final int start_ad_close_button01_on = 2131231159;

  public static final int start_ad_close_button02 = 2131231160;

  public static final int start_ad_icon = 2131231161;

  public static final int start_ad_icon03 = 2131231162;

  public static final int test_custom_background = 2131231163;

  public static final int test_level_drawable = 2131231164;

  /**
   * Referenced exactly as spelled. Its value, 2131231165, falls before
   * theme_black_checkbox_selector at 2131231166 because the names compare character by character.
   */
  public static final int theme_balck_switch_track_on = 2131231165;

  public static final int theme_black_checkbox_selector = 2131231166;

  public static final int theme_black_switch_track_off = 2131231167;

  public static final int theme_black_switch_track_selector = 2131231168;

  public static final int theme_white_checkbox_selector = 2131231169;

  public static final int theme_white_switch_track_off = 2131231170;

  public static final int theme_white_switch_track_on = 2131231171;

  public static final int theme_white_switch_track_selector = 2131231172;

  /**
   * thumb_off, thumb_on and thumb_selector are three independent IDs, 2131231173 to 2131231175.
   * Using the selector constant versus one of the fixed states is a choice the caller makes by
   * name.
   */
  public static final int thumb_off = 2131231173;

  public static final int thumb_on = 2131231174;

  public static final int thumb_selector = 2131231175;

  public static final int tips_bg = 2131231176;

  public static final int tooltip_frame_dark = 2131231177;

  public static final int tooltip_frame_light = 2131231178;

  public static final int unlock_adsbutton01_selector = 2131231179;

  public static final int unlock_theme_button01 = 2131231180;

  public static final int unlock_theme_button01_on = 2131231181;

  public static final int unlock_theme_icon01 = 2131231182;

  public static final int update_button01 = 2131231183;

  public static final int update_button01_on = 2131231184;

  public static final int update_button02 = 2131231185;

  public static final int update_button02_on = 2131231186;

  public static final int utils_toast_bg = 2131231187;

  public static final int video_default_thumbnail_gradient_shape = 2131231188;

  public static final int video_ic = 2131231189;

  /**
   * Highest value, 2131231190. The table spans 433 values from 2131230758, and 409 fields fill
   * them, leaving the 24 skipped values noted above. Every value is nonzero, so code that uses 0
   * to mean no drawable cannot confuse that with any constant here.
   */
  public static final int white_bg = 2131231190;

  /**
   * Private so that no instance can be created. The fields are static, so callers read them
   * through the class name, and the empty body holds no state.
   */
  private R$drawable() {}
}
