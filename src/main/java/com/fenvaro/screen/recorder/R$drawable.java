/*
 * Maps each drawable resource name to a fixed int id that code hands to Android calls taking a
 * drawable resource id, such as setImageResource or getDrawable. The class holds no state and no
 * behaviour beyond a private constructor, so it is used only by reading its static constants, with
 * no call order to respect. Its 433 values all share the upper half 0x7f08 and rise by exactly one
 * per field in declaration order, and that order is ascending character order of the names. The
 * numbers therefore depend on each name's position in that sorted sequence.
 */
package com.fenvaro.screen.recorder;

/**
 * Every initializer is an int literal on a static final field, so each field is a Java constant
 * variable. It can serve as a case label in a switch, and the compiler copies its number into each
 * class that references it, so changing a value here has no effect on callers until they are
 * rebuilt. Because the values strictly increase from top to bottom, no two fields share an id, and
 * they can key a map or a switch without collisions.
 */
public final class R$drawable {
  /**
   * This entry comes first and holds the smallest value, 0x7f080026, because the underscore
   * (character 0x5F) sorts before every lowercase letter (0x61 and up). Each following field is
   * one greater than the one above it, so the field at zero-based position k in this list holds
   * 0x7f080026 + k. For example, k = 432 gives 0x7f080026 + 0x1b0 = 0x7f0801d6, the last value.
   */
  public static final int _xpopup_shadow = 0x7f080026;
  /**
   * The abc_ entries run from here through abc_vector_test, 79 consecutive ids from 0x7f080027 to
   * 0x7f080075. They sit together only because they share a prefix. Their relative order is plain
   * character order: abc_btn_check_material (0x7f08002a) precedes abc_btn_check_material_anim
   * (0x7f08002b), because a name always sorts before any longer name it is a prefix of.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080027;
  public static final int abc_action_bar_item_background_material = 0x7f080028;
  public static final int abc_btn_borderless_material = 0x7f080029;
  public static final int abc_btn_check_material = 0x7f08002a;
  public static final int abc_btn_check_material_anim = 0x7f08002b;
  /**
   * The zero-padded suffixes 000 and 015 compare character by character in the same order as their
   * numeric values, so 000 gets 0x7f08002c and 015 gets 0x7f08002d. The same holds for the
   * five-digit switch suffixes further down (0x7f080034, 0x7f080035) and the scrubber pair 000/005
   * (0x7f08005d, 0x7f08005e).
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08002c;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08002d;
  public static final int abc_btn_colored_material = 0x7f08002e;
  public static final int abc_btn_default_mtrl_shape = 0x7f08002f;
  public static final int abc_btn_radio_material = 0x7f080030;
  public static final int abc_btn_radio_material_anim = 0x7f080031;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080032;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080033;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080034;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080035;
  public static final int abc_cab_background_internal_bg = 0x7f080036;
  public static final int abc_cab_background_top_material = 0x7f080037;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080038;
  public static final int abc_control_background_material = 0x7f080039;
  public static final int abc_dialog_material_background = 0x7f08003a;
  public static final int abc_edit_text_material = 0x7f08003b;
  public static final int abc_ic_ab_back_material = 0x7f08003c;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08003d;
  public static final int abc_ic_clear_material = 0x7f08003e;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08003f;
  public static final int abc_ic_go_search_api_material = 0x7f080040;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080041;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080042;
  public static final int abc_ic_menu_overflow_material = 0x7f080043;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080044;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080045;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080046;
  public static final int abc_ic_search_api_material = 0x7f080047;
  public static final int abc_ic_voice_search_api_material = 0x7f080048;
  public static final int abc_item_background_holo_dark = 0x7f080049;
  public static final int abc_item_background_holo_light = 0x7f08004a;
  public static final int abc_list_divider_material = 0x7f08004b;
  public static final int abc_list_divider_mtrl_alpha = 0x7f08004c;
  public static final int abc_list_focused_holo = 0x7f08004d;
  public static final int abc_list_longpressed_holo = 0x7f08004e;
  public static final int abc_list_pressed_holo_dark = 0x7f08004f;
  public static final int abc_list_pressed_holo_light = 0x7f080050;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080051;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080052;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080053;
  public static final int abc_list_selector_disabled_holo_light = 0x7f080054;
  public static final int abc_list_selector_holo_dark = 0x7f080055;
  public static final int abc_list_selector_holo_light = 0x7f080056;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080057;
  public static final int abc_popup_background_mtrl_mult = 0x7f080058;
  public static final int abc_ratingbar_indicator_material = 0x7f080059;
  public static final int abc_ratingbar_material = 0x7f08005a;
  public static final int abc_ratingbar_small_material = 0x7f08005b;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08005c;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08005d;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08005e;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f08005f;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080060;
  public static final int abc_seekbar_thumb_material = 0x7f080061;
  public static final int abc_seekbar_tick_mark_material = 0x7f080062;
  public static final int abc_seekbar_track_material = 0x7f080063;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f080064;
  public static final int abc_spinner_textfield_background_material = 0x7f080065;
  public static final int abc_star_black_48dp = 0x7f080066;
  public static final int abc_star_half_black_48dp = 0x7f080067;
  public static final int abc_switch_thumb_material = 0x7f080068;
  public static final int abc_switch_track_mtrl_alpha = 0x7f080069;
  public static final int abc_tab_indicator_material = 0x7f08006a;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08006b;
  public static final int abc_text_cursor_material = 0x7f08006c;
  public static final int abc_text_select_handle_left_mtrl = 0x7f08006d;
  public static final int abc_text_select_handle_middle_mtrl = 0x7f08006e;
  public static final int abc_text_select_handle_right_mtrl = 0x7f08006f;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080070;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080071;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080072;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080073;
  public static final int abc_textfield_search_material = 0x7f080074;
  public static final int abc_vector_test = 0x7f080075;
  public static final int ad_action_bg_shape = 0x7f080076;
  public static final int ad_black = 0x7f080077;
  public static final int ad_icon02 = 0x7f080078;
  public static final int ad_icon_ad_black = 0x7f080079;
  public static final int ad_white = 0x7f08007a;
  /**
   * add_normal follows the last ad_ entry (ad_white, 0x7f08007a) at 0x7f08007b. After the shared
   * "ad", an underscore (0x5F) sorts before the letter d (0x64), so every ad_ name precedes every
   * add name.
   */
  public static final int add_normal = 0x7f08007b;
  public static final int add_selected = 0x7f08007c;
  public static final int admob_close_button_black_circle_white_cross = 0x7f08007d;
  public static final int admob_close_button_white_circle_black_cross = 0x7f08007e;
  public static final int app_bg_blue_shape = 0x7f08007f;
  public static final int app_bg_count_down_shape = 0x7f080080;
  public static final int app_bg_gray_shape = 0x7f080081;
  public static final int app_bg_white_shape = 0x7f080082;
  public static final int app_button_bg_gray_shape = 0x7f080083;
  public static final int app_button_bg_red_shape = 0x7f080084;
  public static final int app_dialog_bg_shape = 0x7f080085;
  /**
   * The _dp10 variant directly follows its base name, so app_dialog_bg_shape is 0x7f080085 and
   * this one is 0x7f080086. The adjacency holds only because no other name sorts between the two
   * strings.
   */
  public static final int app_dialog_bg_shape_dp10 = 0x7f080086;
  public static final int audio_ic = 0x7f080087;
  public static final int avd_hide_password = 0x7f080088;
  public static final int avd_show_password = 0x7f080089;
  public static final int big_ad_shape = 0x7f08008a;
  public static final int black_bg = 0x7f08008b;
  public static final int brvah_sample_footer_loading = 0x7f08008c;
  public static final int brvah_sample_footer_loading_progress = 0x7f08008d;
  public static final int btn_checkbox_checked_mtrl = 0x7f08008e;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08008f;
  public static final int btn_checkbox_unchecked_mtrl = 0x7f080090;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080091;
  public static final int btn_radio_off_mtrl = 0x7f080092;
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080093;
  public static final int btn_radio_on_mtrl = 0x7f080094;
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080095;
  public static final int button_return = 0x7f080096;
  public static final int button_return_on = 0x7f080097;
  public static final int cgallery_text_btn_text_color_selector = 0x7f080098;
  public static final int circle_shape = 0x7f080099;
  public static final int circle_shape_main = 0x7f08009a;
  public static final int common_full_open_on_phone = 0x7f08009b;
  /**
   * Within this group a bare name such as the ..._icon_dark entry here (0x7f08009c) precedes its
   * suffixed forms: _focused 0x7f08009d, _normal 0x7f08009e, _normal_background 0x7f08009f. The
   * _disabled and _light families then follow in letter order (d, then l) of the word after the
   * shared stem.
   */
  public static final int common_google_signin_btn_icon_dark = 0x7f08009c;
  public static final int common_google_signin_btn_icon_dark_focused = 0x7f08009d;
  public static final int common_google_signin_btn_icon_dark_normal = 0x7f08009e;
  public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f08009f;
  public static final int common_google_signin_btn_icon_disabled = 0x7f0800a0;
  public static final int common_google_signin_btn_icon_light = 0x7f0800a1;
  public static final int common_google_signin_btn_icon_light_focused = 0x7f0800a2;
  public static final int common_google_signin_btn_icon_light_normal = 0x7f0800a3;
  public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800a4;
  public static final int common_google_signin_btn_text_dark = 0x7f0800a5;
  public static final int common_google_signin_btn_text_dark_focused = 0x7f0800a6;
  public static final int common_google_signin_btn_text_dark_normal = 0x7f0800a7;
  public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800a8;
  public static final int common_google_signin_btn_text_disabled = 0x7f0800a9;
  public static final int common_google_signin_btn_text_light = 0x7f0800aa;
  public static final int common_google_signin_btn_text_light_focused = 0x7f0800ab;
  public static final int common_google_signin_btn_text_light_normal = 0x7f0800ac;
  public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800ad;
  public static final int design_fab_background = 0x7f0800ae;
  public static final int design_ic_visibility = 0x7f0800af;
  public static final int design_ic_visibility_off = 0x7f0800b0;
  public static final int design_password_eye = 0x7f0800b1;
  public static final int design_snackbar_background = 0x7f0800b2;
  public static final int dialog_background = 0x7f0800b3;
  public static final int dialog_black_bg_shape = 0x7f0800b4;
  public static final int dialog_translate_bg_shape = 0x7f0800b5;
  public static final int dialog_white_bg_shape = 0x7f0800b6;
  /**
   * The drawable_ entries form a run of 39 ids, 0x7f0800b7 through 0x7f0800dd. Inside it,
   * drawable_bg_ names come before drawable_controller_ names and all later drawable_ names,
   * because b sorts before every other second-word initial used here.
   */
  public static final int drawable_ad_prefecher = 0x7f0800b7;
  public static final int drawable_badge = 0x7f0800b8;
  public static final int drawable_bg_bottom_exit_dialog = 0x7f0800b9;
  public static final int drawable_bg_bottom_exit_dialog_ads = 0x7f0800ba;
  public static final int drawable_bg_bottom_exit_dialog_button = 0x7f0800bb;
  public static final int drawable_bg_bottom_exit_dialog_content = 0x7f0800bc;
  public static final int drawable_bg_bottom_rate_dialog_ads = 0x7f0800bd;
  public static final int drawable_bg_bottom_rate_dialog_install_button = 0x7f0800be;
  public static final int drawable_bg_bottom_rate_dialog_rate_button = 0x7f0800bf;
  public static final int drawable_bg_exit_activity = 0x7f0800c0;
  public static final int drawable_bg_exit_activity_exit_btn = 0x7f0800c1;
  public static final int drawable_bg_exit_activity_rate_btn = 0x7f0800c2;
  public static final int drawable_bg_exit_dialog = 0x7f0800c3;
  public static final int drawable_bg_exit_dialog_ads = 0x7f0800c4;
  public static final int drawable_bg_exit_dialog_install_button = 0x7f0800c5;
  public static final int drawable_bg_exit_dialog_top_ads = 0x7f0800c6;
  public static final int drawable_bg_exit_gift_download_btn = 0x7f0800c7;
  public static final int drawable_bg_exit_popular_ads = 0x7f0800c8;
  public static final int drawable_bg_feedback_submit_btn = 0x7f0800c9;
  /**
   * The _night variant lands one above its day counterpart: drawable_bg_feedback_submit_btn is
   * 0x7f0800c9 and this is 0x7f0800ca. Code that picks between them can use either field directly,
   * and adding 1 to the day id gives the same result only while the two stay adjacent.
   */
  public static final int drawable_bg_feedback_submit_btn_night = 0x7f0800ca;
  public static final int drawable_bg_game_layout = 0x7f0800cb;
  public static final int drawable_bg_native_ads_ad = 0x7f0800cc;
  public static final int drawable_bg_native_ads_button = 0x7f0800cd;
  public static final int drawable_bg_native_ads_fullscreen_landscape_cover = 0x7f0800ce;
  public static final int drawable_bg_native_ads_item_ad = 0x7f0800cf;
  public static final int drawable_bg_native_ads_item_open = 0x7f0800d0;
  public static final int drawable_bg_rewarded_enough_coin = 0x7f0800d1;
  public static final int drawable_bg_rewarded_get_coins = 0x7f0800d2;
  public static final int drawable_bg_splash_exit_button = 0x7f0800d3;
  public static final int drawable_controller_cover_bottom_bg = 0x7f0800d4;
  public static final int drawable_controller_cover_top_bg = 0x7f0800d5;
  public static final int drawable_exit_dialog_gift = 0x7f0800d6;
  public static final int drawable_exit_dialog_star = 0x7f0800d7;
  public static final int drawable_gift_install = 0x7f0800d8;
  public static final int drawable_launcher = 0x7f0800d9;
  public static final int drawable_rate_install_button = 0x7f0800da;
  public static final int drawable_splash_bg = 0x7f0800db;
  public static final int drawable_splash_dialog_start_button = 0x7f0800dc;
  public static final int drawable_start_ad_close = 0x7f0800dd;
  public static final int gift_default_icon = 0x7f0800de;
  public static final int googleg_disabled_color_18 = 0x7f0800df;
  public static final int googleg_standard_color_18 = 0x7f0800e0;
  public static final int hand_paint_bottom_selector = 0x7f0800e1;
  public static final int hand_paint_canvas_shape = 0x7f0800e2;
  /**
   * The ic_ entries span 106 ids, 0x7f0800e3 through 0x7f08014c. They all precede the icon_
   * entries: after the shared "ic", the underscore (0x5F) sorts before o (0x6F).
   */
  public static final int ic_ad = 0x7f0800e3;
  public static final int ic_add_pic = 0x7f0800e4;
  public static final int ic_ads = 0x7f0800e5;
  public static final int ic_app = 0x7f0800e6;
  public static final int ic_app_ad = 0x7f0800e7;
  public static final int ic_app_name = 0x7f0800e8;
  public static final int ic_app_name_horizontal = 0x7f0800e9;
  public static final int ic_app_on = 0x7f0800ea;
  public static final int ic_arrow_back_white_24dp = 0x7f0800eb;
  public static final int ic_btn_record_batchchoice_checkbox_theme_black = 0x7f0800ec;
  public static final int ic_btn_record_batchchoice_checkbox_theme_white = 0x7f0800ed;
  public static final int ic_btn_record_batchchoice_checkedbox = 0x7f0800ee;
  /**
   * Here a light/dark pair is adjacent: ic_cast_back is 0x7f0800ef and ic_cast_back_dark is
   * 0x7f0800f0. The same holds for ic_cast_select_file (0x7f0800f4) and its _dark form
   * (0x7f0800f5), and for most ic_connect_ pairs below.
   */
  public static final int ic_cast_back = 0x7f0800ef;
  public static final int ic_cast_back_dark = 0x7f0800f0;
  public static final int ic_cast_img_stop = 0x7f0800f1;
  public static final int ic_cast_pause = 0x7f0800f2;
  public static final int ic_cast_play = 0x7f0800f3;
  public static final int ic_cast_select_file = 0x7f0800f4;
  public static final int ic_cast_select_file_dark = 0x7f0800f5;
  public static final int ic_cast_slider = 0x7f0800f6;
  public static final int ic_circle_blue = 0x7f0800f7;
  public static final int ic_circle_blue_ban = 0x7f0800f8;
  public static final int ic_circle_gray = 0x7f0800f9;
  public static final int ic_clock_black_24dp = 0x7f0800fa;
  public static final int ic_connect_close = 0x7f0800fb;
  public static final int ic_connect_equipment = 0x7f0800fc;
  public static final int ic_connect_equipment_close = 0x7f0800fd;
  public static final int ic_connect_equipment_dark = 0x7f0800fe;
  public static final int ic_connect_reboot = 0x7f0800ff;
  public static final int ic_connect_reboot_dark = 0x7f080100;
  public static final int ic_connect_refresh = 0x7f080101;
  public static final int ic_connect_refresh_dark = 0x7f080102;
  public static final int ic_connect_together = 0x7f080103;
  public static final int ic_connect_together_dark = 0x7f080104;
  public static final int ic_connect_vpn = 0x7f080105;
  public static final int ic_connect_vpn_dark = 0x7f080106;
  public static final int ic_connect_wifi_black = 0x7f080107;
  public static final int ic_connect_wifi_white = 0x7f080108;
  /**
   * Unlike the ic_cast_ pairs, this dark form is not adjacent to its base. ic_controller_after is
   * 0x7f080109, but the _ban (0x7f08010a) and _ban_dark (0x7f08010b) names sort between it and
   * ic_controller_after_dark (0x7f08010c), because b sorts before d. A dark id is therefore three
   * above this one, not one, and the before group repeats the same spacing from 0x7f08010d.
   */
  public static final int ic_controller_after = 0x7f080109;
  public static final int ic_controller_after_ban = 0x7f08010a;
  public static final int ic_controller_after_ban_dark = 0x7f08010b;
  public static final int ic_controller_after_dark = 0x7f08010c;
  public static final int ic_controller_before = 0x7f08010d;
  public static final int ic_controller_before_ban = 0x7f08010e;
  public static final int ic_controller_before_ban_dark = 0x7f08010f;
  public static final int ic_controller_before_dark = 0x7f080110;
  public static final int ic_controller_projection = 0x7f080111;
  public static final int ic_controller_projection_dark = 0x7f080112;
  public static final int ic_controller_stop = 0x7f080113;
  public static final int ic_controller_stop_dark = 0x7f080114;
  public static final int ic_controller_voice_loud = 0x7f080115;
  public static final int ic_controller_voice_loud_dark = 0x7f080116;
  public static final int ic_controller_voice_whisper = 0x7f080117;
  public static final int ic_controller_voice_whisper_dark = 0x7f080118;
  public static final int ic_delete = 0x7f080119;
  public static final int ic_device_help = 0x7f08011a;
  public static final int ic_down = 0x7f08011b;
  public static final int ic_exit_arrow = 0x7f08011c;
  public static final int ic_floating_cancel2 = 0x7f08011d;
  public static final int ic_game = 0x7f08011e;
  public static final int ic_game_on = 0x7f08011f;
  public static final int ic_gift_download = 0x7f080120;
  public static final int ic_google_play = 0x7f080121;
  public static final int ic_home_record = 0x7f080122;
  public static final int ic_keyboard_black_24dp = 0x7f080123;
  public static final int ic_m3_chip_check = 0x7f080124;
  public static final int ic_m3_chip_checked_circle = 0x7f080125;
  public static final int ic_m3_chip_close = 0x7f080126;
  public static final int ic_mtrl_checked_circle = 0x7f080127;
  public static final int ic_mtrl_chip_checked_black = 0x7f080128;
  public static final int ic_mtrl_chip_checked_circle = 0x7f080129;
  public static final int ic_mtrl_chip_close_circle = 0x7f08012a;
  public static final int ic_no = 0x7f08012b;
  public static final int ic_notification_bar_camera = 0x7f08012c;
  /**
   * Suffixed states follow their base name: painted (0x7f080131) is followed by painted_shut
   * (0x7f080132), and streaming (0x7f080137) by streaming_shut (0x7f080138). record (0x7f080134)
   * precedes recording (0x7f080135) because it is a prefix of it.
   */
  public static final int ic_notification_bar_continue = 0x7f08012d;
  public static final int ic_notification_bar_end = 0x7f08012e;
  public static final int ic_notification_bar_exit = 0x7f08012f;
  public static final int ic_notification_bar_home = 0x7f080130;
  public static final int ic_notification_bar_painted = 0x7f080131;
  public static final int ic_notification_bar_painted_shut = 0x7f080132;
  public static final int ic_notification_bar_picture = 0x7f080133;
  public static final int ic_notification_bar_record = 0x7f080134;
  public static final int ic_notification_bar_recording = 0x7f080135;
  public static final int ic_notification_bar_settings = 0x7f080136;
  public static final int ic_notification_bar_streaming = 0x7f080137;
  public static final int ic_notification_bar_streaming_shut = 0x7f080138;
  public static final int ic_number_one = 0x7f080139;
  public static final int ic_number_two = 0x7f08013a;
  public static final int ic_promotion_ads = 0x7f08013b;
  public static final int ic_promotion_default_icon = 0x7f08013c;
  public static final int ic_promotion_exit_dialog_download = 0x7f08013d;
  public static final int ic_promotion_new = 0x7f08013e;
  /**
   * The five star-count icons are consecutive, 0x7f08013f through 0x7f080143. A star count n from
   * 1 to 5 therefore maps to ic_rating_1_star + n - 1; for n = 3 that gives 0x7f080141, which is
   * ic_rating_3_star. The arithmetic holds only while no other name sorts between ic_rating_1_star
   * and ic_rating_5_star.
   */
  public static final int ic_rating_1_star = 0x7f08013f;
  public static final int ic_rating_2_star = 0x7f080140;
  public static final int ic_rating_3_star = 0x7f080141;
  public static final int ic_rating_4_star = 0x7f080142;
  public static final int ic_rating_5_star = 0x7f080143;
  public static final int ic_red_line = 0x7f080144;
  public static final int ic_splash_top = 0x7f080145;
  public static final int ic_star_normal = 0x7f080146;
  public static final int ic_star_selected = 0x7f080147;
  public static final int ic_switch_ads = 0x7f080148;
  public static final int ic_up = 0x7f080149;
  public static final int ic_update_check_for_update = 0x7f08014a;
  public static final int ic_video_editor_ad = 0x7f08014b;
  public static final int ic_yes = 0x7f08014c;
  public static final int icon_delete_normal = 0x7f08014d;
  public static final int icon_delete_selected = 0x7f08014e;
  /**
   * The unsuffixed icon_gift (0x7f08014f) comes before all its numbered forms, because it is a
   * prefix of each of them.
   */
  public static final int icon_gift = 0x7f08014f;
  /**
   * Numbered names sort as text, not as numbers: icon_gift_1 is 0x7f080150, but the next id,
   * 0x7f080151, belongs to icon_gift_10. icon_gift_19 ends that run at 0x7f08015a, icon_gift_2 is
   * 0x7f08015b, icon_gift_20 is 0x7f08015c, and 3 through 9 follow up to 0x7f080163. Computing
   * icon_gift_1 + (n - 1) for n = 2 would give the icon_gift_10 id, so numbered gifts must be
   * selected by field, for example through an explicit array.
   */
  public static final int icon_gift_1 = 0x7f080150;
  public static final int icon_gift_10 = 0x7f080151;
  public static final int icon_gift_11 = 0x7f080152;
  public static final int icon_gift_12 = 0x7f080153;
  public static final int icon_gift_13 = 0x7f080154;
  public static final int icon_gift_14 = 0x7f080155;
  public static final int icon_gift_15 = 0x7f080156;
  public static final int icon_gift_16 = 0x7f080157;
  public static final int icon_gift_17 = 0x7f080158;
  public static final int icon_gift_18 = 0x7f080159;
  public static final int icon_gift_19 = 0x7f08015a;
  public static final int icon_gift_2 = 0x7f08015b;
  public static final int icon_gift_20 = 0x7f08015c;
  public static final int icon_gift_3 = 0x7f08015d;
  public static final int icon_gift_4 = 0x7f08015e;
  public static final int icon_gift_5 = 0x7f08015f;
  public static final int icon_gift_6 = 0x7f080160;
  public static final int icon_gift_7 = 0x7f080161;
  public static final int icon_gift_8 = 0x7f080162;
  public static final int icon_gift_9 = 0x7f080163;
  public static final int image_item_selector = 0x7f080164;
  public static final int layer_list_play_seek_bar = 0x7f080165;
  public static final int loading = 0x7f080166;
  public static final int loading_bg = 0x7f080167;
  /**
   * The m3_ entries (8 ids, 0x7f080168 to 0x7f08016f) precede material_ (10 ids, 0x7f080170 to
   * 0x7f080179) and mtrl_ (10 ids, 0x7f08017a to 0x7f080183). The digit 3 (0x33) sorts before
   * every letter, and material_ precedes mtrl_ because a sorts before t.
   */
  public static final int m3_appbar_background = 0x7f080168;
  public static final int m3_popupmenu_background_overlay = 0x7f080169;
  public static final int m3_radiobutton_ripple = 0x7f08016a;
  public static final int m3_selection_control_ripple = 0x7f08016b;
  public static final int m3_tabs_background = 0x7f08016c;
  public static final int m3_tabs_line_indicator = 0x7f08016d;
  public static final int m3_tabs_rounded_line_indicator = 0x7f08016e;
  public static final int m3_tabs_transparent_background = 0x7f08016f;
  public static final int material_cursor_drawable = 0x7f080170;
  public static final int material_ic_calendar_black_24dp = 0x7f080171;
  public static final int material_ic_clear_black_24dp = 0x7f080172;
  public static final int material_ic_edit_black_24dp = 0x7f080173;
  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080174;
  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f080175;
  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f080176;
  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f080177;
  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f080178;
  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f080179;
  public static final int mtrl_dialog_background = 0x7f08017a;
  public static final int mtrl_dropdown_arrow = 0x7f08017b;
  public static final int mtrl_ic_arrow_drop_down = 0x7f08017c;
  public static final int mtrl_ic_arrow_drop_up = 0x7f08017d;
  public static final int mtrl_ic_cancel = 0x7f08017e;
  public static final int mtrl_ic_error = 0x7f08017f;
  public static final int mtrl_navigation_bar_item_background = 0x7f080180;
  public static final int mtrl_popupmenu_background = 0x7f080181;
  public static final int mtrl_popupmenu_background_overlay = 0x7f080182;
  public static final int mtrl_tabs_default_indicator = 0x7f080183;
  public static final int navigation_empty_icon = 0x7f080184;
  public static final int newcount_bg = 0x7f080185;
  public static final int newcount_bg_little = 0x7f080186;
  /**
   * The notification_ run covers 0x7f080187 through 0x7f080191. notify_panel_notification_icon_bg
   * follows at 0x7f080192 because, after the shared "notif", i sorts before y.
   */
  public static final int notification_action_background = 0x7f080187;
  public static final int notification_bg = 0x7f080188;
  public static final int notification_bg_low = 0x7f080189;
  public static final int notification_bg_low_normal = 0x7f08018a;
  public static final int notification_bg_low_pressed = 0x7f08018b;
  public static final int notification_bg_normal = 0x7f08018c;
  public static final int notification_bg_normal_pressed = 0x7f08018d;
  public static final int notification_icon_background = 0x7f08018e;
  public static final int notification_template_icon_bg = 0x7f08018f;
  public static final int notification_template_icon_low_bg = 0x7f080190;
  public static final int notification_tile_bg = 0x7f080191;
  public static final int notify_panel_notification_icon_bg = 0x7f080192;
  public static final int press_bg = 0x7f080193;
  public static final int promotion_ads_drawable_bg_skip = 0x7f080194;
  public static final int promotion_ads_ic_banner_close = 0x7f080195;
  public static final int promotion_bg_terms_of_service_icon = 0x7f080196;
  public static final int promotion_drawable_dot = 0x7f080197;
  public static final int promotion_drawable_privacy_bg_reload = 0x7f080198;
  public static final int promotion_game_ic_game = 0x7f080199;
  public static final int promotion_game_ic_game_center = 0x7f08019a;
  public static final int promotion_game_ic_game_center_bg = 0x7f08019b;
  public static final int promotion_ic_feedback = 0x7f08019c;
  public static final int promotion_slide_menu_ad_img = 0x7f08019d;
  public static final int rating_icon01_ad = 0x7f08019e;
  public static final int recommend_ad_icon = 0x7f08019f;
  /**
   * Entries named remove_ads_ (0x7f0801a0 to 0x7f0801a5) precede those named remove_adsbutton
   * (from 0x7f0801a6), because the underscore sorts before b. Within the first group, button01 is
   * followed by its _off (0x7f0801a1) and _on (0x7f0801a2) forms before button03 (0x7f0801a3),
   * since f sorts before n and both suffixes start with "_o".
   */
  public static final int remove_ads_button01 = 0x7f0801a0;
  public static final int remove_ads_button01_off = 0x7f0801a1;
  public static final int remove_ads_button01_on = 0x7f0801a2;
  public static final int remove_ads_button03 = 0x7f0801a3;
  public static final int remove_ads_icon01 = 0x7f0801a4;
  public static final int remove_ads_icon02 = 0x7f0801a5;
  public static final int remove_adsbutton01_selector = 0x7f0801a6;
  public static final int remove_adsbutton02 = 0x7f0801a7;
  public static final int remove_adsbutton02_on = 0x7f0801a8;
  public static final int remove_adsbutton02_selector = 0x7f0801a9;
  public static final int sb_bar = 0x7f0801aa;
  public static final int sc_off_bg_shape = 0x7f0801ab;
  public static final int sc_off_circle_shape = 0x7f0801ac;
  public static final int sc_on_bg_shape = 0x7f0801ad;
  public static final int sc_on_circle_shape = 0x7f0801ae;
  public static final int score_button_radio = 0x7f0801af;
  public static final int score_button_radio_on = 0x7f0801b0;
  public static final int shape_10dp_corners = 0x7f0801b1;
  /**
   * show_touch_circle (0x7f0801b2) precedes side_i_icon05 (0x7f0801b3), which precedes
   * sidebar_button08 (0x7f0801b4). "sh" sorts before "si", and within "side" the underscore sorts
   * before b.
   */
  public static final int show_touch_circle = 0x7f0801b2;
  public static final int side_i_icon05 = 0x7f0801b3;
  public static final int sidebar_button08 = 0x7f0801b4;
  public static final int sidebar_ic6_no_ad = 0x7f0801b5;
  public static final int start_ad_close_button01 = 0x7f0801b6;
  public static final int start_ad_close_button01_on = 0x7f0801b7;
  public static final int start_ad_close_button02 = 0x7f0801b8;
  public static final int start_ad_icon = 0x7f0801b9;
  public static final int start_ad_icon03 = 0x7f0801ba;
  public static final int test_custom_background = 0x7f0801bb;
  public static final int test_level_drawable = 0x7f0801bc;
  /**
   * This name is compared character by character exactly as written, so "balck" sorts before
   * "black". It takes 0x7f0801bd, ahead of every theme_black_ entry, while its siblings
   * theme_black_switch_track_off and _selector sit at 0x7f0801bf and 0x7f0801c0. The on, off and
   * selector ids of this switch track therefore are not one contiguous run, unlike the
   * theme_white_ set at 0x7f0801c2 to 0x7f0801c4.
   */
  public static final int theme_balck_switch_track_on = 0x7f0801bd;
  public static final int theme_black_checkbox_selector = 0x7f0801be;
  public static final int theme_black_switch_track_off = 0x7f0801bf;
  public static final int theme_black_switch_track_selector = 0x7f0801c0;
  public static final int theme_white_checkbox_selector = 0x7f0801c1;
  public static final int theme_white_switch_track_off = 0x7f0801c2;
  public static final int theme_white_switch_track_on = 0x7f0801c3;
  public static final int theme_white_switch_track_selector = 0x7f0801c4;
  /**
   * thumb_off (0x7f0801c5) precedes thumb_on (0x7f0801c6) because f sorts before n after the
   * shared "thumb_o". thumb_selector closes the trio at 0x7f0801c7.
   */
  public static final int thumb_off = 0x7f0801c5;
  public static final int thumb_on = 0x7f0801c6;
  public static final int thumb_selector = 0x7f0801c7;
  public static final int tips_bg = 0x7f0801c8;
  public static final int tooltip_frame_dark = 0x7f0801c9;
  public static final int tooltip_frame_light = 0x7f0801ca;
  public static final int unlock_adsbutton01_selector = 0x7f0801cb;
  public static final int unlock_theme_button01 = 0x7f0801cc;
  public static final int unlock_theme_button01_on = 0x7f0801cd;
  public static final int unlock_theme_icon01 = 0x7f0801ce;
  public static final int update_button01 = 0x7f0801cf;
  public static final int update_button01_on = 0x7f0801d0;
  public static final int update_button02 = 0x7f0801d1;
  public static final int update_button02_on = 0x7f0801d2;
  public static final int utils_toast_bg = 0x7f0801d3;
  public static final int video_default_thumbnail_gradient_shape = 0x7f0801d4;
  public static final int video_ic = 0x7f0801d5;
  /**
   * This is the last entry and holds the highest value, 0x7f0801d6, which equals 0x7f080026 + 432.
   * Since each number depends on the name's position in the sorted list, code that stores a
   * literal number instead of naming the field ties itself to this exact arrangement.
   */
  public static final int white_bg = 0x7f0801d6;

  /**
   * As the only constructor, this private, empty one stops code outside the class from creating an
   * instance. Together with the final modifier, it leaves static access as the only way to use the
   * class.
   */
  private R$drawable() {}
}
