package net.dorranex.android;

public final class R {
  private R() {}

  public static final class color {
    public static int bubble_user = 2131034151;
    public static int canvas = 2131034156;
    public static int error = 2131034203;
    public static int error_bg = 2131034204;
    public static int gold = 2131034209;
    public static int ic_launcher_background = 2131034212;
    public static int link = 2131034213;
    public static int ok = 2131034870;
    public static int on_bubble_user = 2131034871;
    public static int on_primary = 2131034872;
    public static int primary = 2131034873;
    public static int stroke = 2131034888;
    public static int surface = 2131034889;
    public static int surface_alt = 2131034890;
    public static int text = 2131034897;
    public static int text_muted = 2131034898;
    public static int warn_bg = 2131034901;

    private color() {}
  }

  public static final class drawable {
    public static int bg_avatar = 2131165305;
    public static int bg_banner_error = 2131165306;
    public static int bg_banner_warn = 2131165307;
    public static int bg_bubble_user = 2131165308;
    public static int bg_button_primary = 2131165309;
    public static int bg_button_secondary = 2131165310;
    public static int bg_card = 2131165311;
    public static int bg_code = 2131165312;
    public static int bg_input = 2131165313;
    public static int ic_attach = 2131165328;
    public static int ic_back = 2131165329;
    public static int ic_document = 2131165338;
    public static int ic_edit = 2131165339;
    public static int ic_globe = 2131165340;
    public static int ic_launcher_foreground = 2131165342;
    public static int ic_launcher_monochrome = 2131165343;
    public static int ic_mic = 2131165347;
    public static int ic_more = 2131165348;
    public static int ic_play = 2131165353;
    public static int ic_schedule = 2131165354;
    public static int ic_search = 2131165355;
    public static int ic_send = 2131165357;
    public static int ic_settings = 2131165358;
    public static int ic_skills = 2131165359;
    public static int ic_stop = 2131165360;
    public static int ic_terminal = 2131165361;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int account_security_message = 2131755035;
    public static int account_sign_out_message = 2131755036;
    public static int account_sign_out_title = 2131755037;
    public static int account_title_default = 2131755038;
    public static int account_your_assistant = 2131755039;
    public static int accounts_ask_action = 2131755040;
    public static int accounts_ask_empty = 2131755041;
    public static int accounts_load_failed = 2131755042;
    public static int action_fix = 2131755043;
    public static int action_open = 2131755044;
    public static int action_read = 2131755045;
    public static int action_review = 2131755046;
    public static int add_ons_load_failed = 2131755047;
    public static int app_name = 2131755049;
    public static int cd_back = 2131755064;
    public static int cd_logo = 2131755065;
    public static int cd_message_input = 2131755066;
    public static int cd_new_chat = 2131755067;
    public static int cd_send = 2131755068;
    public static int cd_settings = 2131755069;
    public static int chat_plaintext_notice = 2131755073;
    public static int empty_chat_body = 2131755075;
    public static int empty_chat_title = 2131755076;
    public static int empty_sessions_body = 2131755077;
    public static int empty_sessions_title = 2131755078;
    public static int hint_message = 2131755085;
    public static int hint_steer = 2131755086;
    public static int home_extra_approval = 2131755087;
    public static int home_extra_brief = 2131755088;
    public static int home_extra_task = 2131755089;
    public static int home_hero_approval_title = 2131755090;
    public static int home_hero_ask_action = 2131755091;
    public static int home_hero_ask_title = 2131755092;
    public static int home_hero_brief_title = 2131755093;
    public static int home_hero_reconnect_action = 2131755094;
    public static int home_hero_reconnect_title = 2131755095;
    public static int home_hero_repair_action = 2131755096;
    public static int home_hero_repair_title = 2131755097;
    public static int home_hero_task_title = 2131755098;
    public static int home_hero_try_again_action = 2131755099;
    public static int home_hero_try_again_title = 2131755100;
    public static int home_message_assistant = 2131755101;
    public static int home_no_assistant = 2131755102;
    public static int home_search = 2131755103;
    public static int home_search_chat = 2131755104;
    public static int home_search_projects = 2131755105;
    public static int home_status_checking = 2131755106;
    public static int home_status_failed = 2131755107;
    public static int home_status_offline_empty = 2131755108;
    public static int home_status_offline_updates = 2131755109;
    public static int home_status_ready = 2131755110;
    public static int home_status_repair = 2131755111;
    public static int home_status_tasks_unknown = 2131755112;
    public static int home_status_waiting = 2131755113;
    public static int home_status_working = 2131755114;
    public static int load_more = 2131755117;
    public static int lock_prompt_subtitle = 2131755118;
    public static int lock_prompt_title = 2131755119;
    public static int lock_title = 2131755120;
    public static int lock_unlock = 2131755121;
    public static int no_gateway_body = 2131755222;
    public static int no_gateway_title = 2131755223;
    public static int plaintext_warning = 2131755229;
    public static int problem_failed = 2131755230;
    public static int problem_offline = 2131755231;
    public static int problem_repair = 2131755232;
    public static int reconnect_action = 2131755233;
    public static int settings_app_lock = 2131755238;
    public static int settings_app_lock_message = 2131755239;
    public static int settings_app_lock_off = 2131755240;
    public static int settings_app_lock_on = 2131755241;
    public static int settings_app_lock_title = 2131755242;
    public static int settings_app_lock_unavailable = 2131755243;
    public static int settings_skills = 2131755244;
    public static int settings_title = 2131755245;
    public static int setup_delete_message = 2131755246;
    public static int setup_delete_title = 2131755247;
    public static int skills_add_ons = 2131755250;
    public static int skills_empty = 2131755251;
    public static int skills_load_failed = 2131755252;
    public static int skills_none = 2131755253;
    public static int skills_search = 2131755254;
    public static int skills_title = 2131755255;
    public static int skills_use_in_chat = 2131755256;
    public static int skills_use_unavailable = 2131755257;
    public static int tasks_action_failed = 2131755259;
    public static int tasks_load_failed = 2131755260;
    public static int tasks_title = 2131755261;
    public static int try_again_action = 2131755262;
    public static int update_connection_action = 2131755263;

    private string() {}
  }

  public static final class style {
    public static int Theme_DorraNex = 2131821172;
    public static int Widget_DorraNex_FormTimePicker = 2131821670;

    private style() {}
  }

  public static final class font {
    public static int inter_medium = 2131230720;
    public static int inter_regular = 2131230721;
    public static int inter_semibold = 2131230722;
    public static int inter_variable = 2131230723;
    public static int newsreader_italic_variable = 2131230724;
    public static int newsreader_light = 2131230725;
    public static int newsreader_light_italic = 2131230726;
    public static int newsreader_medium = 2131230727;
    public static int newsreader_medium_italic = 2131230728;
    public static int newsreader_variable = 2131230729;

    private font() {}
  }

  public static final class xml {
    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951617;

    private xml() {}
  }

  public static final class plurals {
    public static int attachment_image_count = 2131689472;

    private plurals() {}
  }
}
