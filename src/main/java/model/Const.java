/*
 * Holds the app's fixed shared values: mostly String constants whose text is a short lowercase or
 * camelCase word, plus a few int codes and one double. Other classes reach them through the class
 * name, so a value written in one place and read in another matches only if both sides use the
 * same constant or exactly the same string. Each static final field with a literal value is a
 * compile-time constant, which Java copies into every class that uses it, so changing a value
 * means recompiling those classes. The only state that can change at run time is the one int field
 * that is not final.
 */
package model;

/**
 * Final, so it cannot be subclassed, and every member is static, so there is no instance state to
 * set up or share.
 */
public final class Const {
    /**
     * The three strings below each start with this value and a dot, but they are written out as
     * literals rather than built by concatenation, so editing this value leaves them unchanged.
     */
    public static final String PACKAGE_NAME = "com.bradaren.funa";
    public static final String RECEIVER = "com.bradaren.funa.RECEIVER";
    public static final String RESULT_DATA_KEY = "com.bradaren.funa.RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = "com.bradaren.funa.LOCATION_DATA_EXTRA";

    /**
     * Declared double, so arithmetic with it stays floating point even when the other operands are
     * ints; for example an angle of 0.001 radian times this value gives 6366.198, in whatever unit
     * the constant is in.
     */
    public static final double EARTHRADIUS = 6366198;
    public static final String V_CODE = "v_code";

    /**
     * Two short selectors, "DT" and "T"; no other constant here has either value, so a caller
     * comparing with equals can tell them apart.
     */
    public final static String DATE_AND_TIME = "DT";
    public final static String TIME_ONLY = "T";

    /**
     * From here on most values are lowercase snake_case; the string, not the constant name, is
     * what ends up stored or looked up, so renaming a constant changes nothing while editing its
     * value changes the key.
     */
    public final static String TIMEOUT_CONNECTION = "timeout_connection";
    public final static String URL_PREFIX = "url_prefix";
    /**
     * Config keys for the addresses of the properties file, the Google web services and the feedback form; each
     * caller keeps its own address as the default.
     */
    public final static String PROPERTIES_URL = "properties_url";
    public final static String MAPS_API_URL = "maps_api_url";
    public final static String FEEDBACK_FORM_URL = "feedback_form_url";
    /**
     * Has the same value, "state", as TAG_STATE further down; used against one store, both
     * constants name a single entry, so a write through one replaces what the other reads.
     */
    public final static String STATE = "state";
    public final static String MAX_HEADER = "max_header";

    public final static String PRODUCT_ID = "product_id";
    public final static String ORDER_ID = "order_id";

    public final static String START_DATETIME = "start_datetime";
    public final static String EXPIRY_DATETIME = "expiry_datetime";

    /**
     * The constant name joins CHECKIN but its value splits it as check_in, so a lookup typed from
     * the name would miss; use the constant.
     */
    public final static String AUTO_CHECKIN_INTERVAL = "auto_check_in_interval";
    public final static String SHOW_LOCATING_MEMBER_ICON_INTERVAL = "show_locating_member_icon_interval";
    public final static String SHOW_LOCATING_USER_ICON_INTERVAL = "show_locating_user_icon_interval";
    public final static String AUTO_REFRESH_INTERVAL = "auto_refresh_interval";
    public final static String LAST_PROCESSED_TIME = "last_processed_time";
    public final static String LAST_CHECKED_TIME = "last_checked_time";
    public final static String CHECK_OFFLINE_INTERVAL = "check_offline_interval";
    public final static String MAX_OFFLINE_PROMPT = "max_offline_prompt";
    public final static String SOS_PERIOD = "sos_period";
    /**
     * Unlike its neighbours this value is camelCase; String equality is case-sensitive, so
     * "sosaccess" or "sos_access" would not match it.
     */
    public final static String TAG_SOS_ACCESS = "sosAccess";

    public final static String LAST_UPDATED_TIME = "last_updated_time";
    public final static String LAST_UPDATED_LATITUDE = "last_updated_latitude";
    public final static String LAST_UPDATED_LONGITUDE = "last_updated_longitude";

    public final static String OFFLINE_PROMPT_COUNT = "offline_prompt_count";

    /**
     * The four pending_ values are distinct from PRODUCT_ID and ORDER_ID above, so a pending pair
     * and a plain pair can sit side by side without overwriting each other.
     */
    public final static String PENDING_PRODUCT_ID = "pending_product_id";
    public final static String PENDING_ORDER_ID = "pending_order_id";
    public final static String PENDING_PURCHASE_TOKEN = "pending_purchase_token";
    public final static String PENDING_PURCHASE_TIME = "pending_purchase_time";

    public final static String LAST_UPDATED_ADDRESS = "last_updated_address";

    public final static String LATEST_APP_VERSION = "latest_app_version";

    public final static String CHECKING_GEOFENCE_VALID_LOC_ACCURACY = "checking_geofence_valid_loc_accuracy";
    public final static String TRIGGERED_GEOFENCE_VALID_ELAPSED_TIME = "triggered_geofence_valid_elapsed_time";
    public final static String PROMPT_GPS_DURATION = "prompt_gps_duration";

    public final static String PLATFORM = "platform";
    public final static String FORCE_UPGRADE_APP_VERSION = "force_upgrade_app_version";
    public final static String UPDATE_APP_VERSION_PROMPT = "update_app_version_prompt";

    //=== ADS related
    public static final String ADMOB_ADS = "admob_ads";

    public final static String CHECK_EMAIL_VERIFICATION_DURATION = "check_email_verification_duration";
    public final static String GEOFENCES_LAUNCH_CHECK_DURATION = "geofences_launch_check_duration";
    public final static String GEOFENCES_ENTER_DELAY_DURATION = "geofences_enter_delay_duration";
    public final static String GEOFENCES_CHECK_DURATION = "geofences_check_duration";
    //=== Geofence.
    public final static String GEOFENCE_NEW_IMPLEMENTATION_ACTION = "geofence_new_implementation_action";
    /**
     * The geofence values mix camelCase, such as geofencesList, with snake_case, such as
     * member_geofences_list; each must be used exactly as written.
     */
    public static final String GEOFENCE_CONFIGS = "geofenceConfiguration";
    public static final String GEOFENCES_LIST = "geofencesList";
    public static final String MEMBER_GEOFENCES_LIST = "member_geofences_list";
    public static final String CREATOR_GEOFENCES_LIST = "creator_geofences_list";
    public static final String GEOFENCE_EDIT_CHANGES = "geofence_edit_changes";
    /**
     * The value ends in timestamp while the name ends in LAUNCH, so the name alone does not give
     * the stored string.
     */
    public static final String GEOFENCE_LAST_CHECKING_LAUNCH = "geofence_last_checking_timestamp";
    public static final String GEOFENCE_LAST_CHECKED_LOC = "geofenceLastCheckedLoc";
    public static final String GEOFENCE_LAST_CHECKED_LAT = "geofence_last_checked_lat";
    public static final String GEOFENCE_LAST_CHECKED_LNG = "geofence_last_checked_lng";
    public final static String GEOFENCE_NEW_IMPLEMENTATION_V_1_2_11 = "geofence_new_implementation_v1_2_11";

    public static final String GEOFENCE_PENDING_NOTIFY = "geofencePendingNotify";
    /**
     * The only value in this group ending with an underscore; if a suffix such as 3 is appended,
     * the result is geofence_menu_pic_3, which cannot collide with GEOFENCES_NUMBER or
     * GEOFENCES_MENU_PICS_STORE because neither starts with that text.
     */
    public static final String GEOFENCE_MENU_PIC_ = "geofence_menu_pic_";
    public static final String GEOFENCE_SERVICE_CREATION = "geofenceCreation";
    public static final String GEOFENCE_MEMBERS_SETTINGS_SERVER = "geofence_member_settings_server";
    public static final String GEOFENCE_SERVICE_CREATED_FLAG = "geofence_created_flag";

    //=== Checking.
    public static int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * The result codes 0 and 1 are distinct, so a receiver branching on one of them always tells
     * the two apart; a new code needs a different value.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    public static final String GEOFENCE_TRIGGERED_ID = "geofenceTriggeredId";
    public static final String GEOFENCE_TRIGGERED_TIMESTAMP = "geofenceTriggeredTimestamp";
    /**
     * These two values are uppercase, unlike the camelCase keys around them; equals is
     * case-sensitive, so "geofence_enter" would not match TRIGGERED_ENTER.
     */
    public static final String TRIGGERED_ENTER = "GEOFENCE_ENTER";
    public static final String TRIGGERED_EXIT = "GEOFENCE_EXIT";

    public static final String GEOFENCE_PENDING_NOTIFY_TIMESTAMP = "geofencePendingNotifyTimestamp";
    public static final String GEOFENCE_PENDING_NOTIFY_FLAG = "geofencePendingNotifyFlag";
    public static final String GEOFENCE_LAST_TRIGGERED_TIME = "geofenceLastTriggeredTime";
    public static final String GEOFENCE_LAST_TRIGGERED_TRANSITION = "geofenceLastTriggeredTransition";
    public static final String GEOFENCE_PENDING_NOTIFY_CHECK = "geofence_pending_notify_check";
    public static final String GEOFENCE_EDIT = "geofenceEdit";

    public final static String TAG_ACCURACY = "accuracy";

    /**
     * The status codes run from 0 to 5 with no gaps or repeats; a new status must take an unused
     * value, such as 6, so that comparisons still tell every state apart.
     */
    public static final int STATUS_NO_STATUS = 0;
    public static final int STATUS_RETRIEVING_LOCATION = 1;
    public static final int STATUS_NO_DATA = 2;
    public static final int STATUS_SERVER_BUSY = 3;
    public static final int STATUS_NO_LOCATION_SERVICES = 4;
    public static final int STATUS_NO_LOCATION_SHARING = 5;

    //<editor-fold defaultstate="collapsed" desc="Keys">
    // App SharedPreferences tag
    public final static String TAG_APP_PREFS = "AppPrefs";

    //Status Alert Tag
    public final static String TAG_WARNING = "warningMessageFlag";
    public final static String TAG_CHECK_IN_FLAG = "check_in_flag";
    public final static String TAG_CHECK_IN_MODE = "check_in_mode";

    public final static String TAG_SOS_TRIGGERED = "sos_triggered";
    public final static String GEOFENCE_ALARM_REQUEST_CODE = "geofenceAlarmRequestCode";

    public final static String TAG_UPWD = "upwd";
    public final static String TAG_LAST_ONLINE_TIME = "last_online_time";
    public final static String TAG_RATEUS_TRIGGER_COUNTER = "rate_us_trigger_counter";
    public final static String TAG_AUTOCAPTURED_EMAIL = "autocaptured_email";
    public final static String TAG_AUTOCAPTURED_EMAIL_TIMESTAMP = "autocaptured_email_timestamp";

    public final static String TAG_MSG = "msg";
    public final static String TAG_READ = "read";

    public final static String TAG_TIMESTAMP_CREATED = "created";
    public final static String TAG_TIMESTAMP_UPDATED = "updated";

    public final static String TAG_ACCESS_TOKEN = "accessToken";

    /**
     * Shares the setting_ prefix with TAG_CHECK_IN_NOTIFY, the two locale values and
     * TAG_NOTIFY_SOUND, TAG_NOTIFY_VIBRATION and TAG_PINNED further down; TAG_ALLOW_DISPLAY has no
     * such prefix.
     */
    public final static String TAG_LOC_ALERT_NOTIFY = "setting_loc_alert_notify";
    public final static String TAG_CHECK_IN_NOTIFY = "setting_checkin_notify";


    public final static String TAG_CLIENT = "client";
    public final static String TAG_APP_VERSION = "appVersion";
    public final static String TAG_OS_TYPE = "osType";

    public final static String TAG_USERS = "Users";
    /**
     * The value is uid rather than id; several tags below likewise differ from their names, such
     * as TAG_PHONE and TAG_PIC whose value is pic_url, so lookups must go by the value.
     */
    public final static String TAG_ID = "uid";
    public final static String TAG_NID = "nid";
    public final static String TAG_PID = "pid";
    public final static String TAG_NICK = "nick";
    public final static String TAG_FNAME = "fname";
    public final static String TAG_LNAME = "lname";
    public final static String TAG_EMAIL = "email";
    public final static String TAG_PHONE = "msisdn";
    public final static String TAG_PIC = "pic_url";
    public final static String TAG_TOKEN = "token";
    public final static String TAG_ROLE = "role";

    /**
     * These values start with revised_, as does TAG_EMAIL_VERIFICATION_FROM further down, while
     * TAG_REVISED_LOGIN_TEMP_VALUES is camelCase; a search for revised_ finds the snake_case ones
     * but not that one.
     */
    public final static String TAG_REVISED_ID = "revised_uid";
    public final static String TAG_REVISED_FNAME = "revised_fname";
    public final static String TAG_REVISED_EMAIL = "revised_email";
    public final static String TAG_REVISED_PHONE = "revised_phone";
    public final static String TAG_REVISED_COUNTRY = "revised_country";
    public final static String TAG_REVISED_PIC_URL = "revised_pic_url";
    public final static String TAG_REVISED_LOGIN_MODE = "revised_login_mode";
    public final static String TAG_REVISED_LOGIN_FROM = "revised_login_from";
    public final static String TAG_REVISED_ROLE = "revised_role";
    public final static String TAG_REVISED_EMAIL_EXPIRED_TIMESTAMP = "revised_email_expired_timestamp";
    public final static String TAG_REVISED_SEND_EMAIL_REQUEST_RECOVER = "revised_send_email_request_recover";
    /**
     * Sits among the revised_ values without that prefix; TAG_PROMPT_SHARE_CHECKIN_NEEDED and
     * TAG_PROMPT_SHARE_CHECKIN_COUNTER extend this same string with _needed and _counter.
     */
    public final static String TAG_PROMPT_SHARE_CHECKIN = "prompt_share_checkin";
    public final static String TAG_REVISED_LOGIN_TEMP_VALUES = "revisedLoginTempValues";

    public final static String FEATURE_REMOVE_ADS = "feature_remove_ads";
    public final static String LAST_INSERTED_TIME = "last_inserted_time";
    public final static String LAST_FLAG_4_TIME = "last_flag_4_time";
    public final static String ADD_MEMBER_MARKER = "add_member_marker";
    public final static String PROMPT_GPS = "prompt_gps";

    public final static String TOOLTIPS_HISTORY = "tooltips_history";
    public final static String TOOLTIPS_INVITE = "tooltips_invite";
    public final static String TOOLTIPS_VIEW = "tooltips_view";

    public final static String TAG_EMAIL_VERIFICATION_FROM = "revised_email_verification_from";

    public final static String PROMPT_INTERNET = "prompt_internet";
    public final static String PREVIOUS_PROMPT_GPS_TIME = "previous_prompt_gps_time";

    public final static String TAG_APP_LOCALE = "setting_app_language";
    public final static String TAG_LOCALE = "setting_locale";


    public final static String TAG_CONFIG = "config";
    public final static String TAG_NEW_INSTALL = "new_install";
    public final static String TAG_INTRO = "intro";
    public final static String TAG_PROMPT_REQUEST_CHECKIN = "prompt_request_checkin";
    public final static String TAG_PREV_NON_AUTOCHECKIN = "prev_non_autocheckin";

    public final static String TAG_GID = "gid";

    public final static String TAG_MEMBERS = "members";

    public final static String TAG_ROUTE = "route";

    /**
     * The value is wifi_status although the name says INTERNET; the value is what any stored entry
     * is kept under.
     */
    public final static String TAG_INTERNET_STATUS = "wifi_status";
    public final static String TAG_GPS_STATUS = "gps_status";
    public final static String TAG_NETWORK_SIGNAL = "network_signal";
    public final static String TAG_BATTERY_LEVEL = "battery_level";

    /**
     * Zone values share the zone_ prefix; TAG_ZONE_LONG holds zone_long, a separate string from
     * TAG_LONGITUDE's longitude below.
     */
    public final static String TAG_ZONE_ID = "zone_id";
    public final static String TAG_ZONE_CREATOR = "zone_creator";
    public final static String TAG_ZONE_LAT = "zone_lat";
    public final static String TAG_ZONE_LONG = "zone_long";
    public final static String TAG_ZONE_RADIUS = "zone_radius";
    public final static String TAG_ZONE_ADDRESS = "zone_address";
    public final static String TAG_ZONE_ARRIVE = "zone_arrive";
    public final static String TAG_ZONE_LEFT = "zone_left";

    public final static String TAG_HISTORY = "history";
    public final static String TAG_HISTORY_DATE = "history_date";
    public final static String TAG_HISTORY_COMPLETED = "history_completed";
    //last known location
    public final static String TAG_LAST_ONLINE_ADDRESS = "last_online_address";

    //config keys
    public final static String TUNE_LOGGING_AVAILABLE_COUNTRY = "MY,ID,IN,KR";
    /**
     * Unlike the line above, this value is a key name: TUNE_LOGGING_AVAILABLE_COUNTRY holds data,
     * a comma-separated list that split on "," gives four entries, MY, ID, IN and KR, with no
     * spaces to trim.
     */
    public final static String REMOVE_ADS_AVAILABLE_COUNTRY = "remove_ads_available_country";
    public final static String ADMOB_REMOVE_ADS_COUNT = "admob_remove_ads_count";
    public final static String ADMOB_AVAILABLE_COUNT = "admob_available_count";

    public final static String CLICKED_POSITION = "clicked_position";
    public final static String CURRENT_PAGE = "current_page";


    /**
     * The value is member_pic_url, not the pic_url held by TAG_PIC, so the two address separate
     * entries.
     */
    public final static String TAG_PREFERRED_PIC = "member_pic_url";

    public final static String TAG_FIRST_LAUNCH = "first_launch";


    public final static String TAG_OFFLINE_MEMBER_TAP_COUNTER = "offline_member_tap_counter";
    public final static String REMIND_ACCEPT_MEMBER_PUSHED_NOTIFICATION = "remind_accept_member_pushed_notification";
    public final static String REMIND_LOCATE_MEMBER = "remind_locate_member";
    /**
     * These values extend remind_locate_member; the NICKNAME and PHONE constants carry ALARM in
     * their names but not in their values.
     */
    public final static String REMIND_LOCATE_MEMBER_UID = "remind_locate_member_uid";
    public final static String REMIND_LOCATE_MEMBER_FLAG = "remind_locate_member_flag";
    public final static String REMIND_LOCATE_MEMBER_ALARM_NICKNAME = "remind_locate_member_nickname";
    public final static String REMIND_LOCATE_MEMBER_ALARM_PHONE = "remind_locate_member_phone";
    public final static String REMIND_LOCATE_MEMBER_INTERVAL = "remind_locate_member_interval";
    public final static String IMG_PREFIX_URL = "img_prefix_url";
    public final static String ALLOW_EDIT = "allow_edit";

    public final static String LATEST_PUSHED_NOTIFICATION = "latest_pushed_notification";
    public final static String LATEST_NOTIFICATION_MUID = "latest_notification_muid";
    public final static String LATEST_NOTIFICATION_TYPE = "latest_notification_type";
    public final static String EDIT_MEMBER_ID = "edit_member_id";
    public final static String DELETE_MEMBER_ID = "delete_member_id";
    public final static String EDIT_USER_INFO = "edit_user_info";
    public final static String HAS_MEMBER = "has_member";

    /**
     * The OPEN_ values are camelCase, like OPEN_SHARE_CHECKIN_OPTION below, while most neighbours
     * are snake_case.
     */
    public final static String OPEN_SUBSCRIBE_DIALOG = "openSubscribeDialog";
    public final static String OPEN_ADD_MEMBER = "openAddMember";
    public final static String OPEN_DRAWER = "openDrawer";
    public final static String OPEN_MANUAL_CHECKIN = "openManualCheckin";

    public final static String OPEN_SHARE_CHECKIN_OPTION = "openShareCheckinOption";

    public final static String TAG_PROMPT_SHARE_CHECKIN_NEEDED = "prompt_share_checkin_needed";
    public final static String TAG_PROMPT_SHARE_CHECKIN_COUNTER = "prompt_share_checkin_counter";

    public final static String TAG_LOCATION = "location";
    public final static String TAG_SUBLOCALITY = "sublocality";
    public final static String TAG_TYPE = "type";
    public final static String TAG_LATITUDE = "latitude";
    public final static String TAG_LONGITUDE = "longitude";
    public final static String TAG_ALTITUDE = "altitude";
    public final static String TAG_BEARING = "bearing";
    public final static String TAG_SPEED = "speed";
    public final static String TAG_LOC_TIMESTAMP = "loc_timestamp";
    public final static String TAG_COUNTRY = "country";
    public final static String TAG_ADDRESS = "address";
    public final static String TAG_CITY = "city";
    /**
     * Same string as STATE near the top; the two constants can be used interchangeably wherever
     * only the value matters.
     */
    public final static String TAG_STATE = "state";
    public final static String LAST_BILLED_DATETIME = "last_billed_datetime";

    public final static String SUBSCRIPTION_STATE = "subscription_state";


    public final static String TAG_TRIGGER_COUNTER = "trigger_counter";
    public final static String TAG_TRIGGER_MAX_COUNTER = "trigger_max_counter";


    public final static String MAX_NOTIFICATION_COUNT = "max_notification_count";

    /**
     * TAG_STATE_LOC_SERVICE has a singular name but its value ends in services; the value is the
     * one that counts.
     */
    public static final String TAG_STATE_LOGIN = "state_login";
    public final static String TAG_STATE_LOC_SHARE = "state_loc_share";
    public static final String TAG_STATE_LOC_SERVICE = "state_loc_services";
    public static final String TAG_STATE_UNINSTALL = "state_uninstall";
    /**
     * The constant begins TAG_LOC_ but the value begins location_, giving
     * location_service_last_check_timestamp.
     */
    public static final String TAG_LOC_SERVICES_LAST_CHECK_TIMESTAMP = "location_service_last_check_timestamp";
    public static final String LAST_LOCATION_STATE = "last_location_state";
    public static final String LAST_INTERNET_STATE = "last_internet_state";
    public static final String TAG_LOCATION_REPORTING_SETTING_UPDATE = "location_reporting_setting_update";
    public static final String TAG_LOCATION_REPORTING_SETTING_TIMESTAMP = "location_reporting_setting_timestamp";

    public static final String TAG_SAMPLING = "sampling";
    public static final String TAG_LOGGING = "logging";
    public static final String TAG_FROM = "from_member";

    public static final String TAG_USER_SETTINGS = "userSettings";
    public static final String TAG_LOCATION_REPORTING = "location_reporting";
    public static final String TAG_NOTIFY_SOUND = "setting_notify_sound";
    public static final String TAG_NOTIFY_VIBRATION = "setting_notify_vibration";
    public static final String TAG_ALLOW_DISPLAY = "allow_display";
    public static final String TAG_PINNED = "setting_pinned";
    public static final String TAG_PINNED_NOTIFICATION_INFO = "pinned_notification_info";
    public static final String TAG_PINNED_NOTIS_REFRESHING = "pinned_notis_refreshing";
    /**
     * A camelCase value, acceptedTime, among snake_case ones; it must be matched with that exact
     * case.
     */
    public static final String TAG_ACCEPTED_TIME = "acceptedTime";

    public static final String TAG_SELF = "self";

    public static final String STOP_POINT_PERIOD =  "stop_point_period";
    public static final String SHOW_OFFLINE_MARKER = "show_offline_marker";
    public final static String TAG_RETRIEVE_MEMBER_TIMESTAMP = "retrieve_member_timestamp";
    //</editor-fold>

    //=== Geofence pics.
    public static final String GEOFENCES_NUMBER = "geofences_number";
    public static final String GEOFENCES_MENU_PICS_STORE = "geofencesMenuPicsStore";

    public static final String TAG_START_CHILD_ACTIVITY = "start_child_activity";
    public static final String POPUP_VIEW = "popup_view";

    public static final String TAG_ADD_MEMBER_HINT = "add_member_hint";
    public static final String TAG_PENDING_REQUEST_HINT = "pending_request_hint";


    //=== Subscription states.
    public static final int IAB_VERSION = 3;
    public static final String LATEST_API_VERSION = "latest_api_version";
    public static final String OLDER_API_URL = "older_api_url";
    public static final String LATEST_API_APP_VERSION = "latest_api_app_version";
    public static final String LATEST_API_URL = "latest_api_url";
    /**
     * The two IAB values are camelCase and both start with iab; the pending one adds Pending and
     * Post, so they never share an entry.
     */
    public static final String IAB_MONTHLY_BASIC_PACKAGE = "iabMonthlyBasicPackage";
    public static final String IAB_PENDING_POST_MONTHLY_BASIC = "iabPendingPostMonthlyBasic";

    /**
     * The value, aggrassive_mode_ready, is spelled differently from the constant name; readers and
     * writers must both use this constant or that exact string.
     */
    public static final String TAG_AGGRESSIVE_MODE_READY = "aggrassive_mode_ready";

    public static final String TAG_ADDED_MEMBERS = "added_members";
    public static final String TAG_WARNING_STATUS = "warning_status";
    public static final String TAG_NO_DATA = "warning_no_data_connection";
    public static final String TAG_UPDATE_ONLY = "update_only";

    /**
     * Two adapter choice codes, 1 and 2; neither is 0, so an int field that was never assigned,
     * which Java starts at 0, matches neither option.
     */
    public final static int GEO_NEW_ADAPTER_OPTION = 1;
    public final static int GEO_ADAPTER_OPTION = 2;

    /**
     * Only the first of these is camelCase; the other four share checkin_share_ and differ in
     * their last word, which keeps them distinct.
     */
    public static final String TAG_CHECKIN_SHARE_STATE = "checkinShareState";
    public static final String TAG_CHECKIN_SHARE_VALIDITY_STATE = "checkin_share_validity_state";
    public static final String TAG_CHECKIN_SHARE_STARTED_TIMESTAMP = "checkin_share_started_timestamp";
    public static final String TAG_CHECKIN_SHARE_EXPIRED_TIMESTAMP = "checkin_share_expired_timestamp";
    public static final String TAG_CHECKIN_SHARE_URL = "checkin_share_url";
}
