/*
 * Holds integer identifiers grouped by kind into six nested holder classes, each a flat list of
 * public static final int constants with no methods, state or initialization logic. Callers name
 * an entry by nested class and field, such as Strings.app_name, and pass the int on to whatever
 * lookup consumes it; nothing here reads, checks or converts the values. Each group occupies its
 * own numeric range, and no two of those ranges overlap, so entries from different groups never
 * share a value even when their field names match. Because every field is a compile-time constant,
 * code that reads one gets the number copied into it at compile time.
 */
package com.garrobex.concierge;

/**
 * Works only as a namespace: its six nested classes carry all the values, and it declares no
 * fields or methods of its own. Reading one of these constants does not run class initialization
 * for Resources2 or the nested class, because the Java language treats reads of constant variables
 * that way. Since the numbers are inlined into every referencing class, changing a value here
 * takes effect elsewhere only after those classes are recompiled. Until then they keep using the
 * old number.
 */
public final class Resources2 {
    
    /**
     * Names text entries. Its 88 values lie between 2131558400 and 2131558582, a span of 183, so
     * about half the numbers in that span have no field here. Source order matches ascending
     * numeric order throughout this class, and no value repeats. That second fact is what lets any
     * two of these fields appear together as case labels in one switch.
     */
    public static final class Strings {
        /**
         * From here through app_name the values are consecutive: this entry is 2131558400 and each
         * following line adds one, so app_name, the 77th entry, is 2131558400 + 76 = 2131558476. A
         * new entry needs a value nobody else uses; taking the next number in sequence would
         * collide with the field that already holds it.
         */
        public static final int abc_action_bar_home_description = 2131558400;
        public static final int abc_action_bar_home_description_format = 2131558401;
        public static final int abc_action_bar_home_subtitle_description_format = 2131558402;
        public static final int abc_action_bar_up_description = 2131558403;
        public static final int abc_action_menu_overflow_description = 2131558404;
        public static final int abc_action_mode_done = 2131558405;
        public static final int abc_activity_chooser_view_see_all = 2131558406;
        public static final int abc_activitychooserview_choose_application = 2131558407;
        public static final int abc_capital_off = 2131558408;
        public static final int abc_capital_on = 2131558409;
        /**
         * The twelve font family entries run from 2131558410 to 2131558421 in the order listed.
         * Like every field here they hold an int, not the font name itself.
         */
        public static final int abc_font_family_body_1_material = 2131558410;
        public static final int abc_font_family_body_2_material = 2131558411;
        public static final int abc_font_family_button_material = 2131558412;
        public static final int abc_font_family_caption_material = 2131558413;
        public static final int abc_font_family_display_1_material = 2131558414;
        public static final int abc_font_family_display_2_material = 2131558415;
        public static final int abc_font_family_display_3_material = 2131558416;
        public static final int abc_font_family_display_4_material = 2131558417;
        public static final int abc_font_family_headline_material = 2131558418;
        public static final int abc_font_family_menu_material = 2131558419;
        public static final int abc_font_family_subhead_material = 2131558420;
        public static final int abc_font_family_title_material = 2131558421;
        public static final int abc_search_hint = 2131558422;
        public static final int abc_searchview_description_clear = 2131558423;
        public static final int abc_searchview_description_query = 2131558424;
        public static final int abc_searchview_description_search = 2131558425;
        public static final int abc_searchview_description_submit = 2131558426;
        public static final int abc_searchview_description_voice = 2131558427;
        public static final int abc_shareactionprovider_share_with = 2131558428;
        public static final int abc_shareactionprovider_share_with_application = 2131558429;
        public static final int abc_toolbar_collapse_description = 2131558430;
        /**
         * The apiconcierge entries continue the same run without a break, forty-five values from
         * 2131558431 to 2131558475, ending one below app_name.
         */
        public static final int apiconcierge_bbci_providers_locked = 2131558431;
        public static final int apiconcierge_bbci_providers_locked_title = 2131558432;
        public static final int apiconcierge_blackberry_services_name = 2131558433;
        public static final int apiconcierge_dlg_cancel_btn_lbl = 2131558434;
        public static final int apiconcierge_dlg_ok_btn_lbl = 2131558435;
        public static final int apiconcierge_enable_dlg_msg = 2131558436;
        public static final int apiconcierge_enable_dlg_title = 2131558437;
        public static final int apiconcierge_install_dlg_msg = 2131558438;
        public static final int apiconcierge_install_dlg_ok_btn_lbl = 2131558439;
        public static final int apiconcierge_install_dlg_title = 2131558440;
        public static final int apiconcierge_learn_more_activity_label = 2131558441;
        public static final int apiconcierge_learn_more_rationale_icon_content_description = 2131558442;
        /**
         * The fourteen needs_ entries, 2131558443 through 2131558456, are independent constants.
         * This class defines no mapping from any of them to an entry in another nested class, so
         * any pairing lives in the callers.
         */
        public static final int apiconcierge_needs_accounts = 2131558443;
        public static final int apiconcierge_needs_bb_accounts = 2131558444;
        public static final int apiconcierge_needs_bb_message = 2131558445;
        public static final int apiconcierge_needs_bb_message_attachment = 2131558446;
        public static final int apiconcierge_needs_bb_notes = 2131558447;
        public static final int apiconcierge_needs_bb_tasks = 2131558448;
        public static final int apiconcierge_needs_calendar = 2131558449;
        public static final int apiconcierge_needs_coarse_location = 2131558450;
        public static final int apiconcierge_needs_contacts = 2131558451;
        public static final int apiconcierge_needs_fine_location = 2131558452;
        public static final int apiconcierge_needs_phone = 2131558453;
        public static final int apiconcierge_needs_phone_ccl = 2131558454;
        public static final int apiconcierge_needs_sms = 2131558455;
        public static final int apiconcierge_needs_storage = 2131558456;
        public static final int apiconcierge_notification_default_text = 2131558457;
        public static final int apiconcierge_notification_default_title = 2131558458;
        public static final int apiconcierge_permission_dialog_back = 2131558459;
        public static final int apiconcierge_permission_dialog_dont_ask_again = 2131558460;
        public static final int apiconcierge_permission_dialog_exit = 2131558461;
        public static final int apiconcierge_permission_dialog_kb_link = 2131558462;
        public static final int apiconcierge_permission_dialog_learn_more = 2131558463;
        public static final int apiconcierge_permission_dialog_settings = 2131558464;
        /**
         * These four rationale names end in _new_request_message and hold values from 2131558465
         * to 2131558468. The similarly named Messages entries end in _message without new_request
         * and sit near 2131427329. Reaching into the wrong nested class still yields a
         * valid-looking int, just one from another group's range.
         */
        public static final int apiconcierge_rationale_explicit_essential_permission_denied_new_request_message = 2131558465;
        public static final int apiconcierge_rationale_explicit_optional_permission_denied_new_request_message = 2131558466;
        public static final int apiconcierge_rationale_implicit_essential_permission_new_request_message = 2131558467;
        public static final int apiconcierge_rationale_implicit_optional_permission_new_request_message = 2131558468;
        public static final int apiconcierge_skull_and_crossbones_message = 2131558469;
        public static final int apiconcierge_startup_dlg_msg = 2131558470;
        public static final int apiconcierge_startup_dlg_ok_btn_lbl = 2131558471;
        public static final int apiconcierge_startup_dlg_title = 2131558472;
        public static final int apiconcierge_update_dlg_msg = 2131558473;
        public static final int apiconcierge_update_dlg_ok_btn_lbl = 2131558474;
        public static final int apiconcierge_update_dlg_title = 2131558475;
        public static final int app_name = 2131558476;
        /**
         * The consecutive run breaks here. app_name is 2131558476 and common_channel_id is
         * 2131558486, so the nine values 2131558477 through 2131558485 belong to no field in this
         * class. The six common_ entries that follow are consecutive up to 2131558491.
         */
        public static final int common_channel_id = 2131558486;
        public static final int common_channel_name = 2131558487;
        public static final int common_google_play_unavailable = 2131558488;
        public static final int common_none_text = 2131558489;
        public static final int common_persistent_notification_text = 2131558490;
        public static final int common_persistent_notification_title = 2131558491;
        /**
         * Another gap: 2131558492 through 2131558555 have no field here. The three profile_
         * entries then take 2131558556, 2131558557 and 2131558558.
         */
        public static final int profile_error_starting_activity = 2131558556;
        public static final int profile_personal_profile = 2131558557;
        public static final int profile_work_profile = 2131558558;
        /**
         * search_menu_title at 2131558561 skips two values after profile_work_profile at
         * 2131558558. The last entry, at 2131558582, skips the twenty values 2131558562 through
         * 2131558581.
         */
        public static final int search_menu_title = 2131558561;
        /**
         * Highest value in Strings. A new entry placed after it would keep this class in ascending
         * order only if it used a number above 2131558582.
         */
        public static final int status_bar_notification_info_overflow = 2131558582;
    }
    
    /**
     * Holds three consecutive values starting at 2131492864, exactly 65536 below the first Strings
     * value (2131558400 − 65536 = 2131492864). No Raws value can therefore equal a Strings value,
     * even though both are plain ints.
     */
    public static final class Raws {
        /**
         * The two cert entries differ only by dev and prod in their names and by one in value
         * (2131492864 and 2131492865). Nothing in this class chooses between them; that choice
         * rests with the caller.
         */
        public static final int bbas_dev_cert_rsa = 2131492864;
        public static final int bbas_prod_cert_rsa = 2131492865;
        /**
         * Third and last raw entry, 2131492866, directly after the two cert entries.
         */
        public static final int licenses = 2131492866;
    }
    
    /**
     * Seven consecutive values from 2131427328 to 2131427334. The range starts 65536 below Raws
     * (2131492864 − 65536 = 2131427328) and has no gaps, so a new entry would take 2131427335.
     */
    public static final class Messages {
        public static final int apiconcierge_learn_more_message = 2131427328;
        /**
         * This entry and the next three share their stems with the Strings rationale entries but
         * lack the _new_request part. Their values here (2131427329 to 2131427332) are unrelated
         * to those Strings values (2131558465 to 2131558468), so one cannot be derived from the
         * other.
         */
        public static final int apiconcierge_rationale_explicit_essential_permission_denied_message = 2131427329;
        public static final int apiconcierge_rationale_explicit_optional_permission_denied_message = 2131427330;
        public static final int apiconcierge_rationale_implicit_essential_permission_message = 2131427331;
        public static final int apiconcierge_rationale_implicit_optional_permission_message = 2131427332;
        /**
         * The two upgrade_ entries, 2131427333 and 2131427334, have no similarly named counterpart
         * among the Strings rationale entries, which cover only the explicit and implicit cases.
         */
        public static final int apiconcierge_rationale_upgrade_essential_permission_message = 2131427333;
        public static final int apiconcierge_rationale_upgrade_optional_permission_message = 2131427334;
    }

    /**
     * Names layout entries, 52 fields spread over 2131361792 to 2131361855, in ascending order.
     * That range starts 65536 below Messages. It spans 64 numbers, and the twelve with no field
     * come from two gaps: one value at 2131361825 and eleven from 2131361841 to 2131361851.
     */
    public static final class Layouts {
        /**
         * Consecutive from this first entry at 2131361792 to common_color_indicator at 2131361824,
         * thirty-three values in all.
         */
        public static final int abc_action_bar_title_item = 2131361792;
        public static final int abc_action_bar_up_container = 2131361793;
        public static final int abc_action_bar_view_list_nav_layout = 2131361794;
        public static final int abc_action_menu_item_layout = 2131361795;
        public static final int abc_action_menu_layout = 2131361796;
        public static final int abc_action_mode_bar = 2131361797;
        public static final int abc_action_mode_close_item_material = 2131361798;
        public static final int abc_activity_chooser_view = 2131361799;
        public static final int abc_activity_chooser_view_list_item = 2131361800;
        public static final int abc_alert_dialog_button_bar_material = 2131361801;
        public static final int abc_alert_dialog_material = 2131361802;
        public static final int abc_alert_dialog_title_material = 2131361803;
        public static final int abc_dialog_title_material = 2131361804;
        public static final int abc_expanded_menu_layout = 2131361805;
        public static final int abc_list_menu_item_checkbox = 2131361806;
        public static final int abc_list_menu_item_icon = 2131361807;
        public static final int abc_list_menu_item_layout = 2131361808;
        public static final int abc_list_menu_item_radio = 2131361809;
        public static final int abc_popup_menu_header_item_layout = 2131361810;
        public static final int abc_popup_menu_item_layout = 2131361811;
        public static final int abc_screen_content_include = 2131361812;
        public static final int abc_screen_simple = 2131361813;
        public static final int abc_screen_simple_overlay_action_mode = 2131361814;
        public static final int abc_screen_toolbar = 2131361815;
        public static final int abc_search_dropdown_item_icons_2line = 2131361816;
        public static final int abc_search_view = 2131361817;
        public static final int abc_select_dialog_material = 2131361818;
        public static final int apiconcierge_learn_more_activity = 2131361819;
        /**
         * Shares its name with Strings.apiconcierge_permission_dialog_dont_ask_again but holds a
         * different value: 2131361820 here, 2131558460 there. Statically importing both makes the
         * simple name ambiguous, so refer to it through its nested class.
         */
        public static final int apiconcierge_permission_dialog_dont_ask_again = 2131361820;
        public static final int apiconcierge_permission_dialog_inline_rationale = 2131361821;
        public static final int apiconcierge_permission_dialog_learn_more = 2131361822;
        public static final int apiconcierge_rationale_row = 2131361823;
        public static final int common_color_indicator = 2131361824;
        /**
         * notification_action is 2131361826, so 2131361825 after common_color_indicator has no
         * field. From here the fifteen notification_ entries run without a break to 2131361840.
         */
        public static final int notification_action = 2131361826;
        public static final int notification_action_tombstone = 2131361827;
        public static final int notification_media_action = 2131361828;
        public static final int notification_media_cancel_action = 2131361829;
        public static final int notification_template_big_media = 2131361830;
        public static final int notification_template_big_media_custom = 2131361831;
        public static final int notification_template_big_media_narrow = 2131361832;
        public static final int notification_template_big_media_narrow_custom = 2131361833;
        public static final int notification_template_custom_big = 2131361834;
        public static final int notification_template_icon_group = 2131361835;
        public static final int notification_template_lines_media = 2131361836;
        public static final int notification_template_media = 2131361837;
        public static final int notification_template_media_custom = 2131361838;
        public static final int notification_template_part_chronometer = 2131361839;
        public static final int notification_template_part_time = 2131361840;
        /**
         * The last four layouts begin at 2131361852, leaving 2131361841 through 2131361851 unnamed
         * in this class, and end at 2131361855.
         */
        public static final int select_dialog_item_material = 2131361852;
        public static final int select_dialog_multichoice_material = 2131361853;
        public static final int select_dialog_singlechoice_material = 2131361854;
        public static final int support_simple_spinner_dropdown_item = 2131361855;
    }

    /**
     * Names view identifiers: 118 fields, all between 2131230726 and 2131230908. That range lies
     * above Drawables' highest value, 2131165378, and below Layouts' lowest, 2131361792, so none
     * can collide with either. Unlike the other classes, source order here is not strictly
     * ascending.
     */
    public static final class Ids {
        /**
         * Consecutive from action0 at 2131230726 to alertTitle at 2131230747, twenty-two values in
         * all.
         */
        public static final int action0 = 2131230726;
        public static final int action_bar = 2131230727;
        public static final int action_bar_activity_content = 2131230728;
        public static final int action_bar_container = 2131230729;
        public static final int action_bar_root = 2131230730;
        public static final int action_bar_spinner = 2131230731;
        public static final int action_bar_subtitle = 2131230732;
        public static final int action_bar_title = 2131230733;
        public static final int action_container = 2131230734;
        public static final int action_context_bar = 2131230735;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_menu_divider = 2131230738;
        public static final int action_menu_presenter = 2131230739;
        public static final int action_mode_bar = 2131230740;
        public static final int action_mode_bar_stub = 2131230741;
        public static final int action_mode_close_button = 2131230742;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int activity_chooser_view_content = 2131230745;
        public static final int add = 2131230746;
        public static final int alertTitle = 2131230747;
        /**
         * Source order departs from numeric order here. The four apiconcierge_learn_more entries
         * take 2131230750 to 2131230753, yet always, listed after them, is 2131230749, and
         * 2131230748 has no field at all. Code that expects ascending values in source order would
         * go wrong at this point.
         */
        public static final int apiconcierge_learn_more_activity_message = 2131230750;
        public static final int apiconcierge_learn_more_activity_rationale_layout = 2131230751;
        public static final int apiconcierge_learn_more_rationale_icon = 2131230752;
        public static final int apiconcierge_learn_more_rationale_message = 2131230753;
        public static final int always = 2131230749;
        /**
         * From here the values are sparse. beginning is 2131230755 and bottom is 2131230757, so
         * single numbers such as 2131230754 and 2131230756 have no field. The position of an entry
         * in the list therefore gives no way to compute its value.
         */
        public static final int beginning = 2131230755;
        public static final int bottom = 2131230757;
        public static final int buttonPanel = 2131230758;
        public static final int cancel_action = 2131230759;
        public static final int checkbox = 2131230761;
        public static final int chronometer = 2131230763;
        public static final int collapseActionView = 2131230766;
        public static final int color_indicator = 2131230767;
        public static final int contentPanel = 2131230768;
        public static final int custom = 2131230769;
        public static final int customPanel = 2131230770;
        public static final int decor_content_parent = 2131230771;
        public static final int default_activity_button = 2131230772;
        public static final int disableHome = 2131230773;
        public static final int edit_query = 2131230774;
        public static final int end = 2131230775;
        public static final int end_padder = 2131230776;
        public static final int expand_activities_button = 2131230778;
        public static final int expanded_menu = 2131230779;
        public static final int home = 2131230785;
        public static final int homeAsUp = 2131230786;
        public static final int icon = 2131230787;
        public static final int icon_group = 2131230788;
        public static final int ifRoom = 2131230789;
        public static final int image = 2131230790;
        public static final int info = 2131230791;
        /**
         * line1 and line3 hold adjacent values, 2131230801 and 2131230802, and no line2 field
         * exists. A numeric suffix in a name says nothing about the value behind it.
         */
        public static final int line1 = 2131230801;
        public static final int line3 = 2131230802;
        public static final int listMode = 2131230803;
        public static final int list_item = 2131230804;
        public static final int media_actions = 2131230805;
        public static final int middle = 2131230807;
        public static final int multiply = 2131230808;
        public static final int never = 2131230809;
        public static final int none = 2131230810;
        public static final int none_text = 2131230811;
        public static final int normal = 2131230812;
        public static final int notification_background = 2131230813;
        public static final int notification_main_column = 2131230814;
        public static final int notification_main_column_container = 2131230815;
        public static final int parentPanel = 2131230818;
        /**
         * These three names resemble the Layouts entries ending in dont_ask_again,
         * inline_rationale and learn_more. Their values here (2131230819 to 2131230821) have no
         * arithmetic relation to those layout values (2131361820 to 2131361822).
         */
        public static final int permission_dialog_dont_ask_again_checkbox = 2131230819;
        public static final int permission_dialog_inline_rationale_text = 2131230820;
        public static final int permission_dialog_learn_more_button = 2131230821;
        public static final int progress_circular = 2131230824;
        public static final int progress_horizontal = 2131230825;
        public static final int radio = 2131230826;
        public static final int right_icon = 2131230836;
        public static final int right_side = 2131230837;
        public static final int screen = 2131230838;
        public static final int scrollIndicatorDown = 2131230839;
        public static final int scrollIndicatorUp = 2131230840;
        public static final int scrollView = 2131230841;
        public static final int search_badge = 2131230842;
        public static final int search_bar = 2131230843;
        public static final int search_button = 2131230844;
        public static final int search_close_btn = 2131230845;
        public static final int search_edit_frame = 2131230846;
        public static final int search_go_btn = 2131230847;
        public static final int search_mag_icon = 2131230848;
        public static final int search_plate = 2131230849;
        public static final int search_src_text = 2131230850;
        public static final int search_voice_btn = 2131230851;
        public static final int select_dialog_listview = 2131230852;
        public static final int shortcut = 2131230864;
        public static final int showCustom = 2131230865;
        public static final int showHome = 2131230866;
        public static final int showTitle = 2131230867;
        public static final int spacer = 2131230876;
        public static final int split_action_bar = 2131230877;
        public static final int src_atop = 2131230878;
        public static final int src_in = 2131230879;
        public static final int src_over = 2131230880;
        public static final int status_bar_latest_event_content = 2131230881;
        public static final int submenuarrow = 2131230882;
        public static final int submit_area = 2131230883;
        public static final int tabMode = 2131230884;
        /**
         * text and text2 are adjacent (2131230885, 2131230886), while title sits five above at
         * 2131230890 with others between.
         */
        public static final int text = 2131230885;
        public static final int text2 = 2131230886;
        public static final int textSpacerNoButtons = 2131230887;
        public static final int textSpacerNoTitle = 2131230888;
        public static final int time = 2131230889;
        public static final int title = 2131230890;
        public static final int titleDividerNoCustom = 2131230891;
        public static final int title_template = 2131230892;
        public static final int top = 2131230894;
        public static final int topPanel = 2131230895;
        public static final int up = 2131230901;
        public static final int useLogo = 2131230903;
        public static final int withText = 2131230907;
        /**
         * Highest value in Ids, 2131230908. Together with action0 at 2131230726 it bounds the
         * whole class.
         */
        public static final int wrap_content = 2131230908;
    }
    
    /**
     * Names drawable entries, the lowest range in the class. Its 109 fields lie in ascending order
     * from 2131165184 to 2131165378: one long consecutive run, two isolated values, and a closing
     * run of twelve.
     */
    public static final class Drawables {
        /**
         * Consecutive from this entry at 2131165184 to apiconcierge_text_icon, the 95th entry, at
         * 2131165184 + 94 = 2131165278.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
        public static final int abc_action_bar_item_background_material = 2131165185;
        public static final int abc_btn_borderless_material = 2131165186;
        public static final int abc_btn_check_material = 2131165187;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;
        public static final int abc_btn_colored_material = 2131165190;
        public static final int abc_btn_default_mtrl_shape = 2131165191;
        public static final int abc_btn_radio_material = 2131165192;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;
        public static final int abc_cab_background_internal_bg = 2131165197;
        public static final int abc_cab_background_top_material = 2131165198;
        public static final int abc_cab_background_top_mtrl_alpha = 2131165199;
        public static final int abc_control_background_material = 2131165200;
        public static final int abc_dialog_material_background = 2131165201;
        public static final int abc_edit_text_material = 2131165202;
        public static final int abc_ic_ab_back_material = 2131165203;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;
        public static final int abc_ic_clear_material = 2131165205;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;
        public static final int abc_ic_go_search_api_material = 2131165207;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;
        public static final int abc_ic_menu_overflow_material = 2131165210;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;
        public static final int abc_ic_search_api_material = 2131165214;
        public static final int abc_ic_star_black_16dp = 2131165215;
        public static final int abc_ic_star_black_36dp = 2131165216;
        public static final int abc_ic_star_black_48dp = 2131165217;
        public static final int abc_ic_star_half_black_16dp = 2131165218;
        public static final int abc_ic_star_half_black_36dp = 2131165219;
        public static final int abc_ic_star_half_black_48dp = 2131165220;
        public static final int abc_ic_voice_search_api_material = 2131165221;
        public static final int abc_item_background_holo_dark = 2131165222;
        public static final int abc_item_background_holo_light = 2131165223;
        public static final int abc_list_divider_mtrl_alpha = 2131165224;
        public static final int abc_list_focused_holo = 2131165225;
        public static final int abc_list_longpressed_holo = 2131165226;
        public static final int abc_list_pressed_holo_dark = 2131165227;
        public static final int abc_list_pressed_holo_light = 2131165228;
        public static final int abc_list_selector_background_transition_holo_dark = 2131165229;
        public static final int abc_list_selector_background_transition_holo_light = 2131165230;
        public static final int abc_list_selector_disabled_holo_dark = 2131165231;
        public static final int abc_list_selector_disabled_holo_light = 2131165232;
        public static final int abc_list_selector_holo_dark = 2131165233;
        public static final int abc_list_selector_holo_light = 2131165234;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165235;
        public static final int abc_popup_background_mtrl_mult = 2131165236;
        public static final int abc_ratingbar_indicator_material = 2131165237;
        public static final int abc_ratingbar_material = 2131165238;
        public static final int abc_ratingbar_small_material = 2131165239;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131165240;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165241;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165242;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131165243;
        public static final int abc_scrubber_track_mtrl_alpha = 2131165244;
        public static final int abc_seekbar_thumb_material = 2131165245;
        public static final int abc_seekbar_tick_mark_material = 2131165246;
        public static final int abc_seekbar_track_material = 2131165247;
        public static final int abc_spinner_mtrl_am_alpha = 2131165248;
        public static final int abc_spinner_textfield_background_material = 2131165249;
        public static final int abc_switch_thumb_material = 2131165250;
        public static final int abc_switch_track_mtrl_alpha = 2131165251;
        public static final int abc_tab_indicator_material = 2131165252;
        public static final int abc_tab_indicator_mtrl_alpha = 2131165253;
        public static final int abc_text_cursor_material = 2131165254;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131165255;
        public static final int abc_text_select_handle_left_mtrl_light = 2131165256;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131165257;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131165258;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131165259;
        public static final int abc_text_select_handle_right_mtrl_light = 2131165260;
        public static final int abc_textfield_activated_mtrl_alpha = 2131165261;
        public static final int abc_textfield_default_mtrl_alpha = 2131165262;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131165263;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131165264;
        public static final int abc_textfield_search_material = 2131165265;
        public static final int abc_vector_test = 2131165266;
        /**
         * The twelve apiconcierge icon entries take 2131165267 through 2131165278. They continue
         * the run above without a break, and no field here ties one to a Strings entry of a
         * similar name.
         */
        public static final int apiconcierge_account_icon = 2131165267;
        public static final int apiconcierge_attachments_icon = 2131165268;
        public static final int apiconcierge_battery_tradeoff_icon = 2131165269;
        public static final int apiconcierge_calendar_icon = 2131165270;
        public static final int apiconcierge_contacts_icon = 2131165271;
        public static final int apiconcierge_hub_icon = 2131165272;
        public static final int apiconcierge_location_icon = 2131165273;
        public static final int apiconcierge_notes_icon = 2131165274;
        public static final int apiconcierge_phone_icon = 2131165275;
        public static final int apiconcierge_sd_icon = 2131165276;
        public static final int apiconcierge_task_icon = 2131165277;
        public static final int apiconcierge_text_icon = 2131165278;
        /**
         * common_circle at 2131165282 skips 2131165279 through 2131165281. libcommon_bbci at
         * 2131165364 skips the eighty-one values 2131165283 through 2131165363.
         */
        public static final int common_circle = 2131165282;
        public static final int libcommon_bbci = 2131165364;
        /**
         * The twelve notification_ entries run consecutively from 2131165367 to 2131165378, after
         * 2131165365 and 2131165366 are skipped. notify_panel_notification_icon_bg is the highest
         * Drawables value.
         */
        public static final int notification_action_background = 2131165367;
        public static final int notification_bg = 2131165368;
        public static final int notification_bg_low = 2131165369;
        public static final int notification_bg_low_normal = 2131165370;
        public static final int notification_bg_low_pressed = 2131165371;
        public static final int notification_bg_normal = 2131165372;
        public static final int notification_bg_normal_pressed = 2131165373;
        public static final int notification_icon_background = 2131165374;
        public static final int notification_template_icon_bg = 2131165375;
        public static final int notification_template_icon_low_bg = 2131165376;
        public static final int notification_tile_bg = 2131165377;
        public static final int notify_panel_notification_icon_bg = 2131165378;
    }
}
