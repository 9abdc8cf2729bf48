package cloud.tellevel.oglan;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int amber = 2131034139;
    public static int amber_dark = 2131034140;
    public static int black = 2131034147;
    public static int danger = 2131034162;
    public static int dialog_surface = 2131034201;
    public static int dot_off = 2131034206;
    public static int dot_on = 2131034207;
    public static int felt_dark = 2131034210;
    public static int felt_light = 2131034211;
    public static int felt_mid = 2131034212;
    public static int panel = 2131034873;
    public static int panel_stroke = 2131034874;
    public static int text_primary = 2131034895;
    public static int text_secondary = 2131034896;
  }

  public static final class dimen {
    private dimen() {}

    public static int action_button_height = 2131099729;
    public static int action_row_height = 2131099730;
    public static int dot_size = 2131099794;
    public static int ground_card_height = 2131099798;
    public static int ground_card_width = 2131099799;
    public static int ground_gap_h = 2131099800;
    public static int ground_gap_v = 2131099801;
    public static int ground_padding = 2131099802;
    public static int hand_card_height = 2131099803;
    public static int hand_card_min_step = 2131099804;
    public static int hand_card_overlap = 2131099805;
    public static int hand_card_raise = 2131099806;
    public static int hand_card_width = 2131099807;
    public static int hand_height = 2131099808;
    public static int hand_side_padding = 2131099809;
    public static int lobby_code_min_width = 2131099820;
    public static int lobby_code_text_size = 2131099821;
    public static int opp_meta_text_size = 2131100460;
    public static int opp_player_text_size = 2131100461;
    public static int panel_padding = 2131100462;
    public static int panel_radius = 2131100463;
    public static int screen_padding = 2131100464;
    public static int status_detail_height = 2131100465;
    public static int status_main_min_height = 2131100466;
    public static int status_main_text_size = 2131100467;
    public static int touch_min = 2131100476;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_code = 2131165305;
    public static int bg_conn_banner = 2131165306;
    public static int bg_dot_off = 2131165307;
    public static int bg_dot_on = 2131165308;
    public static int bg_felt = 2131165309;
    public static int bg_panel = 2131165310;
    public static int ic_launcher = 2131165334;
  }

  public static final class id {
    private id() {}

    public static int captureBtn = 2131230810;
    public static int connBanner = 2131230829;
    public static int copyBtn = 2131230835;
    public static int createBtn = 2131230839;
    public static int deckText = 2131230846;
    public static int groundFlow = 2131230906;
    public static int handContainer = 2131230909;
    public static int handTitle = 2131230910;
    public static int handView = 2131230911;
    public static int infoPanel = 2131230926;
    public static int joinBtn = 2131230931;
    public static int lobbyCode = 2131230944;
    public static int lobbyHint = 2131230945;
    public static int lobbyPanel = 2131230946;
    public static int lobbyPlayers = 2131230947;
    public static int logScroll = 2131230948;
    public static int logText = 2131230949;
    public static int logToggle = 2131230950;
    public static int nameInput = 2131231010;
    public static int oppDot = 2131231041;
    public static int oppMeta = 2131231042;
    public static int oppName = 2131231043;
    public static int oppPile = 2131231044;
    public static int otherSetBtn = 2131231045;
    public static int pasteBtn = 2131231055;
    public static int pileText = 2131231060;
    public static int putBtn = 2131231067;
    public static int rejoinBtn = 2131231071;
    public static int roomInput = 2131231078;
    public static int roomSmall = 2131231079;
    public static int rootGame = 2131231080;
    public static int rootMain = 2131231081;
    public static int roundPointsText = 2131231082;
    public static int roundRows = 2131231083;
    public static int roundText = 2131231084;
    public static int rulesBtn = 2131231087;
    public static int scoreText = 2131231092;
    public static int settingsBtn = 2131231112;
    public static int settingsDefault = 2131231113;
    public static int settingsUrl = 2131231114;
    public static int startBtn = 2131231138;
    public static int statusDetail = 2131231144;
    public static int statusMain = 2131231145;
    public static int tablePanel = 2131231151;
    public static int tableScroll = 2131231152;
  }

  public static final class layout {
    private layout() {}

    public static int activity_game = 2131427356;
    public static int activity_main = 2131427357;
    public static int dialog_round_end = 2131427374;
    public static int dialog_settings = 2131427375;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
    public static int btn_capture = 2131623972;
    public static int btn_copy_code = 2131623973;
    public static int btn_create = 2131623974;
    public static int btn_exit = 2131623975;
    public static int btn_join = 2131623976;
    public static int btn_next = 2131623977;
    public static int btn_other_set = 2131623978;
    public static int btn_paste = 2131623979;
    public static int btn_play_again = 2131623980;
    public static int btn_put = 2131623981;
    public static int btn_rejoin = 2131623982;
    public static int btn_rules = 2131623983;
    public static int btn_settings = 2131623984;
    public static int btn_start = 2131623985;
    public static int btn_stay = 2131623986;
    public static int btn_yes_exit = 2131623987;
    public static int cd_card = 2131623995;
    public static int cd_card_back = 2131623996;
    public static int cd_card_capture = 2131623997;
    public static int cd_card_illegal = 2131623998;
    public static int cd_card_legal = 2131623999;
    public static int cd_dot_offline = 2131624000;
    public static int cd_dot_online = 2131624001;
    public static int cd_ground = 2131624002;
    public static int cd_your_hand = 2131624003;
    public static int conn_lost_banner = 2131624008;
    public static int deck_count = 2131624009;
    public static int dialog_cancel = 2131624010;
    public static int dialog_ok = 2131624011;
    public static int dialog_save = 2131624012;
    public static int end_score_line = 2131624013;
    public static int err_bad_room = 2131624014;
    public static int err_bad_type = 2131624015;
    public static int err_game_started = 2131624016;
    public static int err_illegal_move = 2131624017;
    public static int err_no_room = 2131624018;
    public static int err_not_your_turn = 2131624019;
    public static int err_room_full = 2131624020;
    public static int err_wrong_phase = 2131624021;
    public static int error_room_code = 2131624024;
    public static int exit_message = 2131624025;
    public static int exit_title = 2131624026;
    public static int ground_empty = 2131624030;
    public static int ground_title = 2131624031;
    public static int hand_title = 2131624032;
    public static int hint_name = 2131624034;
    public static int hint_room_code = 2131624035;
    public static int label_join = 2131624038;
    public static int label_your_name = 2131624039;
    public static int lobby_code_title = 2131624040;
    public static int lobby_hint_not_ready = 2131624041;
    public static int lobby_hint_ready = 2131624042;
    public static int lobby_hint_waiting = 2131624043;
    public static int lobby_player_score = 2131624044;
    public static int lobby_players_title = 2131624045;
    public static int lobby_you = 2131624046;
    public static int log_title = 2131624047;
    public static int log_title_open = 2131624048;
    public static int main_subtitle = 2131624065;
    public static int main_title = 2131624066;
    public static int no = 2131624151;
    public static int opp_meta_offline = 2131624152;
    public static int opp_meta_online = 2131624153;
    public static int opp_pile = 2131624154;
    public static int opponent_waiting = 2131624155;
    public static int pile_compact = 2131624161;
    public static int pile_line = 2131624162;
    public static int player_default = 2131624163;
    public static int room_label = 2131624164;
    public static int round_cards_line = 2131624165;
    public static int round_clubs_line = 2131624166;
    public static int round_compact = 2131624167;
    public static int round_end_title = 2131624168;
    public static int round_has10d_line = 2131624169;
    public static int round_has2c_line = 2131624170;
    public static int round_next_hint = 2131624171;
    public static int round_number = 2131624172;
    public static int round_points_line = 2131624173;
    public static int round_totals_line = 2131624174;
    public static int rules_text = 2131624175;
    public static int rules_title = 2131624176;
    public static int score_compact = 2131624177;
    public static int score_line = 2131624178;
    public static int seat_expired = 2131624183;
    public static int server_error_fallback = 2131624184;
    public static int settings_default = 2131624185;
    public static int settings_hint = 2131624186;
    public static int settings_invalid = 2131624187;
    public static int settings_reset = 2131624188;
    public static int settings_saved = 2131624189;
    public static int settings_server = 2131624190;
    public static int settings_title = 2131624191;
    public static int status_connected = 2131624195;
    public static int status_connecting = 2131624196;
    public static int status_draw = 2131624197;
    public static int status_lose = 2131624198;
    public static int status_no_server = 2131624199;
    public static int status_opponent_turn = 2131624200;
    public static int status_ready = 2131624201;
    public static int status_round_end = 2131624202;
    public static int status_waiting = 2131624203;
    public static int status_win = 2131624204;
    public static int status_your_turn = 2131624205;
    public static int toast_clipboard_empty = 2131624206;
    public static int toast_code_copied = 2131624207;
    public static int waiting_next_game = 2131624208;
    public static int waiting_next_round = 2131624209;
    public static int yes = 2131624210;
  }

  public static final class style {
    private style() {}

    public static int Theme_Oglan = 2131690100;
  }
}
