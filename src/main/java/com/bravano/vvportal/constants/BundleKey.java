/*
 * Holds the string keys under which values are stored and read back in keyed argument containers;
 * the writer and the reader of a value must use the same constant for the lookup to match. Each
 * value carries the "bundle_key_" prefix, and the keys must stay distinct, or two values would
 * overwrite each other.
 */
package com.bravano.vvportal.constants;

/**
 * Being final, the class cannot be subclassed. Its String fields are compile-time constants, so
 * callers get a copy of the text when they are compiled.
 */
public final class BundleKey {
    public static final String ACTIVITY_TYPE = "bundle_key_activity_type";
    public static final String APP_INFO = "bundle_key_app_info";
    public static final String MARKET_FLAG = "bundle_key_market_flag";
    public static final String ITEM_ID = "bundle_key_item_id";
    public static final String ITEM_TYPE = "bundle_key_item_key";

    public static final String NO_WIFI_DIALOG_SHOW = "bundle_key_no_wifi_dialog_show";
    public static final String RV_POSITION = "bundle_key_rv_position";
    public static final String API_RESULT = "bundle_key_api_result";
    public static final String MEMBER = "bundle_key_member";
    public static final String SERVICE_URL = "bundle_key_service_url";
    public static final String SERVICE_ID = "bundle_key_service_id";
    public static final String SERVICE_READ_JOIN_PAGE = "bundle_key_service_read_join_page";
    public static final String WHETHER_GET_DB_DATA = "bundle_key_whether_get_db_data";
    public static final String WHETHER_SCROLL_RV = "bundle_key_whether_scroll_rv";
    public static final String WHETHER_CLEAR_POSITION = "bundle_key_whether_clear_position";
    public static final String VVP_SHELF_CUR_PAGE = "bundle_key_vvp_shelf_cur_page";
}
