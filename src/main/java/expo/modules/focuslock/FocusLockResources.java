/*
 * Groups the ids into nested holders named after the resource types: color, drawable, id, layout,
 * string and xml. Callers read them as FocusLockResources.color.focus_bg and so on. No class here
 * can be instantiated, and every member is a static int. The fields are public and static but not
 * final, so they are not compile-time constants. The compiler reads them at run time rather than
 * inlining them, they cannot be used as switch case labels, and any code may reassign one, which
 * would change every later lookup through it.
 */
package expo.modules.focuslock;

/** Int ids of this module's Android resources. */
public final class FocusLockResources {

  /**
   * The private constructor blocks instantiation, so the outer class works only as a namespace for
   * the nested holders.
   */
  private FocusLockResources() {}

  /**
   * Color resource ids. Pass them to Context.getColor or ContextCompat.getColor to get the actual
   * ARGB value. The int here is an id, not a color, so handing it straight to a method such as
   * setBackgroundColor would paint whatever color those bits happen to encode.
   */
  public static final class color {
    public static int focus_bg = 2131034237;
    public static int focus_border = 2131034238;
    public static int focus_chip_bg = 2131034239;
    /**
     * The danger, primary, success and warning colors each come as a base and a _soft pair. The
     * two members of a pair are separate ids, so changing one resource leaves the other as it was.
     */
    public static int focus_danger = 2131034240;
    public static int focus_danger_soft = 2131034241;
    public static int focus_field_bg = 2131034242;
    /**
     * The two gradient colors are separate ids, so any gradient built from them must resolve each
     * one on its own.
     */
    public static int focus_gradient_blue = 2131034243;
    public static int focus_gradient_purple = 2131034244;
    public static int focus_overlay_vpn_tint = 2131034245;
    public static int focus_primary = 2131034246;
    public static int focus_primary_soft = 2131034247;
    public static int focus_quote = 2131034248;
    public static int focus_ring_track = 2131034249;
    public static int focus_success = 2131034250;
    public static int focus_success_soft = 2131034251;
    public static int focus_surface = 2131034252;
    public static int focus_text = 2131034253;
    public static int focus_text_muted = 2131034254;
    public static int focus_text_secondary = 2131034255;
    public static int focus_warning = 2131034256;
    public static int focus_warning_soft = 2131034257;

    /**
     * Private, as in every holder here, so no instance of the holder can be made.
     */
    private color() {}
  }

  /**
   * Drawable resource ids. They are resolved with ContextCompat.getDrawable, or applied directly
   * through setBackgroundResource or setImageResource, which take the id rather than a Drawable.
   */
  public static final class drawable {
    /**
     * In this holder and in every other one, values rise in declaration order but skip numbers.
     * For example, cycle_guard_overlay_bg is 2131165342 and the next field, focus_bottom_sheet_bg,
     * is 2131165353. No id can therefore be computed from another by adding an offset.
     */
    public static int cycle_guard_btn_covenant = 2131165340;
    public static int cycle_guard_btn_home = 2131165341;
    public static int cycle_guard_overlay_bg = 2131165342;
    public static int focus_bottom_sheet_bg = 2131165353;
    public static int focus_btn_danger_outline = 2131165354;
    public static int focus_btn_dialog_cancel = 2131165355;
    public static int focus_btn_dialog_danger = 2131165356;
    public static int focus_btn_dialog_danger_disabled = 2131165357;
    public static int focus_btn_outline = 2131165358;
    public static int focus_btn_primary = 2131165359;
    public static int focus_btn_tear = 2131165360;
    public static int focus_chip_elapsed = 2131165361;
    public static int focus_chip_primary = 2131165362;
    public static int focus_chip_success = 2131165363;
    public static int focus_countdown_card = 2131165364;
    public static int focus_dialog_bg = 2131165365;
    public static int focus_dialog_duo_warning_bg = 2131165366;
    public static int focus_dialog_message_bg = 2131165367;
    public static int focus_dialog_warning_icon_bg = 2131165368;
    public static int focus_input_field_bg = 2131165369;
    public static int focus_mini_bubble_bg = 2131165370;
    public static int focus_mini_dot = 2131165371;
    public static int focus_mini_dot_wait = 2131165372;
    public static int focus_overlay_background = 2131165373;
    public static int focus_sheet_handle = 2131165374;
    /**
     * The ic_ ids follow the focus_ ones and carry higher values. The gap from focus_sheet_handle
     * (2131165374) to ic_checkmark_circle (2131165386) again shows the values are not contiguous.
     */
    public static int ic_checkmark_circle = 2131165386;
    public static int ic_close = 2131165389;
    public static int ic_info_outline = 2131165392;
    public static int ic_information_circle = 2131165393;
    public static int ic_lock_closed = 2131165396;
    public static int ic_notification_off = 2131165404;
    public static int ic_people_outline = 2131165405;
    public static int ic_person_outline = 2131165406;
    public static int ic_warning_outline = 2131165411;

    /**
     * Private, so this holder cannot be instantiated either.
     */
    private drawable() {}
  }

  /**
   * View ids, matched against the ids of views in an inflated tree and passed to findViewById.
   * findViewById returns null when the tree it searches has no view with that id, so looking up an
   * id from one layout on the root of another yields null.
   */
  public static final class id {
    /**
     * Five ids share the cycle_guard_overlay prefix with the layout field of that name, and the
     * rest share the focus_overlay or focus_whitelist prefixes.
     */
    public static int cycle_guard_overlay_covenant = 2131296415;
    public static int cycle_guard_overlay_home = 2131296416;
    /**
     * cycle_guard_overlay_message also exists as a string, and the two are different ints:
     * 2131296417 here and 2131886187 in string. Which holder the name is read from decides what
     * kind of resource it refers to.
     */
    public static int cycle_guard_overlay_message = 2131296417;
    public static int cycle_guard_overlay_root = 2131296418;
    public static int cycle_guard_overlay_title = 2131296419;
    public static int focus_overlay_bottom_actions = 2131296484;
    public static int focus_overlay_center = 2131296485;
    public static int focus_overlay_countdown = 2131296486;
    /**
     * focus_overlay_countdown_label also exists as a string, as 2131886217 against 2131296487
     * here. The view id and the text id cannot be swapped for one another.
     */
    public static int focus_overlay_countdown_label = 2131296487;
    public static int focus_overlay_duo_badge = 2131296488;
    public static int focus_overlay_duo_header = 2131296489;
    public static int focus_overlay_elapsed = 2131296490;
    public static int focus_overlay_elapsed_chip = 2131296491;
    public static int focus_overlay_elapsed_icon = 2131296492;
    public static int focus_overlay_lock_chip = 2131296493;
    public static int focus_overlay_lock_chip_icon = 2131296494;
    public static int focus_overlay_lock_chip_text = 2131296495;
    public static int focus_overlay_mini = 2131296496;
    public static int focus_overlay_mini_countdown = 2131296497;
    public static int focus_overlay_mini_dot = 2131296498;
    public static int focus_overlay_partner_name = 2131296499;
    public static int focus_overlay_ring = 2131296500;
    public static int focus_overlay_root = 2131296501;
    public static int focus_overlay_self_name = 2131296502;
    /**
     * focus_overlay_sheet appears here as a view id (2131296503) and in layout as a layout id
     * (2131492918). Passing this value to LayoutInflater.inflate, or the layout value to
     * findViewById, would not reach the intended resource.
     */
    public static int focus_overlay_sheet = 2131296503;
    public static int focus_overlay_sheet_close = 2131296504;
    public static int focus_overlay_sheet_confirm_icon = 2131296505;
    public static int focus_overlay_sheet_confirm_icon_wrap = 2131296506;
    public static int focus_overlay_sheet_confirm_title = 2131296507;
    public static int focus_overlay_sheet_confirm_title_row = 2131296508;
    public static int focus_overlay_sheet_grid = 2131296509;
    public static int focus_overlay_sheet_panel = 2131296510;
    public static int focus_overlay_sheet_scrim = 2131296511;
    public static int focus_overlay_sheet_subtitle = 2131296512;
    public static int focus_overlay_sheet_tear_body = 2131296513;
    public static int focus_overlay_sheet_tear_cancel = 2131296514;
    public static int focus_overlay_sheet_tear_confirm = 2131296515;
    public static int focus_overlay_sheet_tear_duo_banner = 2131296516;
    public static int focus_overlay_sheet_tear_input = 2131296517;
    public static int focus_overlay_sheet_tear_input_hint = 2131296518;
    public static int focus_overlay_sheet_tear_input_section = 2131296519;
    public static int focus_overlay_sheet_tear_message = 2131296520;
    public static int focus_overlay_sheet_tear_required_text = 2131296521;
    public static int focus_overlay_sheet_tear_warning = 2131296522;
    public static int focus_overlay_sheet_title = 2131296523;
    public static int focus_overlay_sheet_whitelist_body = 2131296524;
    public static int focus_overlay_status_bar = 2131296525;
    public static int focus_overlay_status_battery = 2131296526;
    public static int focus_overlay_status_time = 2131296527;
    public static int focus_overlay_stop = 2131296528;
    public static int focus_overlay_stop_instant = 2131296529;
    public static int focus_overlay_stop_row = 2131296530;
    public static int focus_overlay_subtitle = 2131296531;
    /**
     * focus_overlay_title is also declared in string, as 2131886262 against 2131296532 here. They
     * are two unrelated resources that share one name.
     */
    public static int focus_overlay_title = 2131296532;
    public static int focus_overlay_vpn = 2131296533;
    public static int focus_overlay_vpn_label = 2131296534;
    public static int focus_overlay_whitelist = 2131296535;
    public static int focus_whitelist_app_icon = 2131296536;
    public static int focus_whitelist_app_name = 2131296537;

    /**
     * Private, so the id holder cannot be instantiated.
     */
    private id() {}
  }

  /**
   * Layout resource ids, handed to LayoutInflater.inflate or setContentView to build a view tree.
   * Each name here is distinct from the same name in id, as the focus_overlay_sheet pair shows.
   */
  public static final class layout {
    public static int cycle_guard_overlay = 2131492900;
    public static int focus_overlay = 2131492917;
    public static int focus_overlay_sheet = 2131492918;
    public static int focus_whitelist_app_item = 2131492919;

    /**
     * Private, so the layout holder cannot be instantiated.
     */
    private layout() {}
  }

  /**
   * String resource ids, resolved with Context.getString or Resources.getString. A string that
   * takes format arguments gets them through the getString overload that accepts them. Code that
   * needs a CharSequence must resolve the id through one of these calls first, because the int
   * alone is not text.
   */
  public static final class string {
    public static int cycle_guard_overlay_go_covenant = 2131886185;
    public static int cycle_guard_overlay_go_home = 2131886186;
    public static int cycle_guard_overlay_message = 2131886187;
    public static int cycle_guard_overlay_title = 2131886188;
    public static int focus_accessibility_description = 2131886206;
    public static int focus_notification_channel_name = 2131886207;
    public static int focus_notification_elapsed = 2131886208;
    public static int focus_notification_remain = 2131886209;
    public static int focus_notification_text = 2131886210;
    public static int focus_notification_title = 2131886211;
    public static int focus_overlay_complete = 2131886212;
    /**
     * Several strings come with a _duo sibling, such as this confirm message and the next one.
     * Each is a separate id, so the code must choose which id to resolve, since nothing here picks
     * one for it.
     */
    public static int focus_overlay_complete_confirm_message = 2131886213;
    public static int focus_overlay_complete_confirm_message_duo = 2131886214;
    public static int focus_overlay_complete_confirm_ok = 2131886215;
    public static int focus_overlay_complete_confirm_title = 2131886216;
    public static int focus_overlay_countdown_label = 2131886217;
    public static int focus_overlay_countup_label = 2131886218;
    public static int focus_overlay_duo_badge = 2131886219;
    public static int focus_overlay_elapsed_duo = 2131886220;
    public static int focus_overlay_elapsed_solo = 2131886221;
    public static int focus_overlay_info_ok = 2131886222;
    public static int focus_overlay_kind_covenant = 2131886223;
    public static int focus_overlay_kind_delayed = 2131886224;
    public static int focus_overlay_kind_delayed_countup = 2131886225;
    public static int focus_overlay_kind_duo = 2131886226;
    public static int focus_overlay_kind_instant = 2131886227;
    public static int focus_overlay_kind_org_classroom = 2131886228;
    public static int focus_overlay_lock_allow = 2131886229;
    public static int focus_overlay_lock_shield = 2131886230;
    public static int focus_overlay_min_duration = 2131886231;
    public static int focus_overlay_mini_label = 2131886232;
    public static int focus_overlay_org_exit = 2131886233;
    public static int focus_overlay_org_exit_confirm_message = 2131886234;
    public static int focus_overlay_org_exit_confirm_ok = 2131886235;
    public static int focus_overlay_org_exit_confirm_title = 2131886236;
    public static int focus_overlay_org_exit_precheck_loading = 2131886237;
    public static int focus_overlay_org_leave = 2131886238;
    public static int focus_overlay_org_leave_confirm_message = 2131886239;
    public static int focus_overlay_org_leave_confirm_ok = 2131886240;
    public static int focus_overlay_org_leave_confirm_title = 2131886241;
    public static int focus_overlay_partner_default = 2131886242;
    public static int focus_overlay_plan_once = 2131886243;
    public static int focus_overlay_self_default = 2131886244;
    public static int focus_overlay_sheet_close = 2131886245;
    public static int focus_overlay_subtitle_duration = 2131886246;
    public static int focus_overlay_tear = 2131886247;
    /**
     * cancel and cancel_solo are two separate ids, so the choice between them is made by whichever
     * code resolves one of them.
     */
    public static int focus_overlay_tear_confirm_cancel = 2131886248;
    public static int focus_overlay_tear_confirm_cancel_solo = 2131886249;
    public static int focus_overlay_tear_confirm_duo_hint = 2131886250;
    public static int focus_overlay_tear_confirm_input_hint = 2131886251;
    public static int focus_overlay_tear_confirm_input_placeholder = 2131886252;
    public static int focus_overlay_tear_confirm_message = 2131886253;
    public static int focus_overlay_tear_confirm_message_duo = 2131886254;
    public static int focus_overlay_tear_confirm_ok = 2131886255;
    public static int focus_overlay_tear_confirm_ok_countdown = 2131886256;
    /**
     * The required text and its _duo variant are adjacent ids (2131886257 and 2131886258), but
     * adjacency in this list is not something code can compute with or rely on.
     */
    public static int focus_overlay_tear_confirm_required_text = 2131886257;
    public static int focus_overlay_tear_confirm_required_text_duo = 2131886258;
    public static int focus_overlay_tear_confirm_signup_trial = 2131886259;
    public static int focus_overlay_tear_confirm_title = 2131886260;
    public static int focus_overlay_tear_instant = 2131886261;
    public static int focus_overlay_title = 2131886262;
    public static int focus_overlay_usage_confirm_cancel = 2131886263;
    public static int focus_overlay_usage_confirm_message = 2131886264;
    public static int focus_overlay_usage_confirm_message_xiaomi = 2131886265;
    public static int focus_overlay_usage_confirm_ok = 2131886266;
    public static int focus_overlay_usage_confirm_title = 2131886267;
    /**
     * The vpn strings form two runs, the confirm dialog at 2131886268–2131886272 and the
     * notification and session names at 2131886280–2131886283. Strings for other groups sit
     * between the two runs.
     */
    public static int focus_overlay_vpn_confirm_cancel = 2131886268;
    public static int focus_overlay_vpn_confirm_message = 2131886269;
    public static int focus_overlay_vpn_confirm_ok = 2131886270;
    public static int focus_overlay_vpn_confirm_title = 2131886271;
    public static int focus_overlay_vpn_enable = 2131886272;
    public static int focus_overlay_whitelist = 2131886273;
    public static int focus_overlay_whitelist_hint = 2131886274;
    public static int focus_overlay_whitelist_title = 2131886275;
    /**
     * The solo delayed wait strings and the wait notification strings that follow are separate
     * sets of ids, even where their names end alike, as with the two _expired fields.
     */
    public static int focus_solo_delayed_wait_channel_name = 2131886276;
    public static int focus_solo_delayed_wait_delay_minutes = 2131886277;
    public static int focus_solo_delayed_wait_expired = 2131886278;
    public static int focus_solo_delayed_wait_notification_title = 2131886279;
    public static int focus_vpn_notification_channel = 2131886280;
    public static int focus_vpn_notification_text = 2131886281;
    public static int focus_vpn_notification_title = 2131886282;
    public static int focus_vpn_session_name = 2131886283;
    public static int focus_wait_notification_channel_name = 2131886284;
    public static int focus_wait_notification_expired = 2131886285;
    public static int focus_wait_notification_invite_code = 2131886286;
    public static int focus_wait_notification_remain = 2131886287;
    public static int focus_wait_notification_title = 2131886288;

    /**
     * Private, so the string holder cannot be instantiated.
     */
    private string() {}
  }

  /**
   * XML resource ids. Resources.getXml turns one into a parser over the compiled file, and this
   * holder has a single entry.
   */
  public static final class xml {
    public static int focus_accessibility_service_config = 2132082692;

    /**
     * Private, like the other holders, so this one cannot be instantiated.
     */
    private xml() {}
  }
}
