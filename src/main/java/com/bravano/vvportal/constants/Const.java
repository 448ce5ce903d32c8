/*
 * Gathers the app's shared constants: server addresses joined from a scheme, a host and a path,
 * integer codes grouped by a shared prefix or a nested class, and action strings that tag messages
 * passed between components. Every field is static final, and the int and String ones are
 * compile-time constants, so the compiler copies their values into each class that reads them; a
 * changed value reaches only classes recompiled against it. Small integers repeat across groups
 * (0, 1 and 2 appear many times), so a number means something only within its own group.
 */
package com.bravano.vvportal.constants;

public class Const {

    /**
     * Abstract, like the other nested holders here, so it cannot be instantiated. It only groups
     * names. The two file names differ, so each store lives in its own file, and editing a string
     * points to a new file name rather than renaming an existing file.
     */
    public abstract static class dbName2_2 {
        public static final String BOOKSHELF = "vvportal_2_2.db";
        public static final String DOWNLOAD = "startiadownload.db";
    }

    /**
     * 应用管理器 应用标识
     */
    public static final int APP_ID = 1452243917;
    /**
     * 应用管理器 应用类型 1单本书,2书单,3书城
     */
    public static final int APP_TYPE_SINGLE_BOOK = 1;
    /**
     * These app types do not line up with ACT_TYPE_* below: book set is 2 in both groups, but book
     * store is 3 here and 1 there, and a single book is 1 here and 3 there, so converting between
     * them needs an explicit mapping.
     */
    public static final int APP_TYPE_BOOK_SET = 2;
    public static final int APP_TYPE_BOOK_STORE = 3;

    public static final String CUR_SRC_VER = "2.5";

    /**
     * The schemes end in "://", BASE_URL ends in "/" and API_PATH ends in "/", so plain + joins
     * them without extra separators; keep those edge characters when editing any part.
     */
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final String BASE_URL = "api.portal.example/";
    private static final String API_PATH = "index.php/manager/data/";
    /**
     * API_URL and API_URL_SECURITY share host and path and differ only in scheme, http versus
     * https, so changing BASE_URL or API_PATH moves both together.
     */
    public static final String API_URL = HTTP + BASE_URL + API_PATH;
    public static final String API_URL_SECURITY = HTTPS + BASE_URL + API_PATH;
    /**
     * The crash-log and statistic addresses use hosts of their own with HTTP, so moving BASE_URL
     * does not move them.
     */
    public static final String CRASH_LOG_URL = HTTP + "logupload.portal.example/templog/";
    public static final String STATISTIC_URL = HTTP + "statupload.portal.example/temp/";
    /**
     * Shares BASE_URL with the API addresses but takes a files path in place of API_PATH. It ends
     * in "/", so an appended name lands under that directory.
     */
    public static final String USER_LOGO_URL = HTTP + BASE_URL + "files/html/users/";
    public static final String WEIBO_APP_KEY = "";
    public static final String WEIBO_REDIRECT_URL = "";
    public static final String WEIXIN_APP_ID = "1";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * A String rather than an int, so compare it with equals, not with an int code.
     */
    public static final String MARKET_FLAG_IN_HOUSE = "1";

    public static final String KEY_FRAG_VOLLEY_TAG = "key_frag_volley_tag";

    public static final String KEY_DATA_FRAG_DATA = "key_data_frag_data";
    public static final String KEY_DATA_FRAG_DATA_2 = "key_data_frag_data_2";

    /**
     * Login states start at 1, so an unset int field, which defaults to 0, matches neither state.
     */
    public static final int LOGIN_STATUS_LOGIN = 1;
    public static final int LOGIN_STATUS_LOGOUT = 2;

    public static final String KEY_ALIPAY_ENTITY = "key_alipay_entity";
    public static final String KEY_DOWNLOAD_ID = "key_download_id";
    public static final String KEY_DOWNLOAD_PROGRESS = "key_download_progress";
    public static final String KEY_BS_UPDATE_FLAG = "key_bs_update_flag";
    public static final String KEY_DETAIL_ITEM_ID = "key_detail_item_id";
    public static final String KEY_DETAIL_ITEM_TYPE = "key_detail_item_type";
    public static final String KEY_BOOKSHELF_TYPE = "key_bookshelf_type";
    public static final String KEY_BOOKSHELF_SERIES_ID = "key_bookshelf_series_id";
    public static final String KEY_BOOKSHELF_SERIES_PAY_STATUS = "key_bookshelf_pay_status";
    public static final String KEY_BOOKSHELF_ITEM_ID = "key_bookshelf_item_id";

    /**
     * A flag, four numbered data slots and an error code, each under a different string, so all
     * six can sit in one keyed container without overwriting each other.
     */
    public static final String KEY_WORKER_FLAG = "key_worker_flag";
    public static final String KEY_WORKER_DATA = "key_worker_data";
    public static final String KEY_WORKER_DATA_2 = "key_worker_data_2";
    public static final String KEY_WORKER_DATA_3 = "key_worker_data_3";
    public static final String KEY_WORKER_DATA_4 = "key_worker_data_4";
    public static final String KEY_WORKER_ERROR_CODE = "key_worker_error_code";

    /**
     * API ids run from 0 to 9 with no gaps, so they can index a ten-element array; a new id would
     * take 10.
     */
    public static final int API_ID_GET_REC_DATA = 0;
    public static final int API_ID_GET_CATEGORY = 1;
    public static final int API_ID_GET_RANK_LIST = 2;
    public static final int API_ID_GET_USER_INFO = 3;
    public static final int API_ID_GET_MESSAGE = 4;
    public static final int API_ID_GET_BUY_LIST = 5;
    public static final int API_ID_GET_KEYWORD = 6;
    public static final int API_ID_GET_BOOK_ID = 7;
    public static final int API_ID_GET_HOME_PAGE_DATA = 8;
    public static final int API_ID_GET_SERVICE = 9;

    public static final int BS_ITEM_LOCATION_BSS = 1;
    public static final int BS_ITEM_LOCATION_BS = 2;
    /**
     * Dialog types start at 0, unlike most groups here, so a default 0 int equals
     * DIALOG_TYPE_LOGIN.
     */
    public static final int DIALOG_TYPE_LOGIN = 0;
    public static final int DIALOG_TYPE_MOD_PASSWORD = 1;
    public static final int DIALOG_TYPE_PAY = 2;

    public static final int REGISTER_TYPE_REGISTER = 1;
    public static final int REGISTER_TYPE_FORGET_PWD = 2;
    public static final int REGISTER_TYPE_BIND = 3;

    /**
     * These values equal REGISTER_TYPE_* one for one (register 1, forget-password 2 against change
     * 2, bind 3 against bind-phone 3), yet the two groups are separate constants, and editing one
     * leaves the other unchanged.
     */
    public static final int REGISTER_CODE_ACTION_REGISTER = 1;
    public static final int REGISTER_CODE_ACTION_CHANGE = 2;
    public static final int REGISTER_CODE_ACTION_BIND_PN = 3;

    public static final int ACT_TYPE_WELCOME = 0;
    public static final int ACT_TYPE_BOOK_STORE = 1;
    public static final int ACT_TYPE_BOOK_SET = 2;
    public static final int ACT_TYPE_BOOK = 3;

    public static final int CHANNEL_NAME_HIDE = 1;
    public static final int CHANNEL_NAME_SHOW = 2;

    /**
     * Book store pages take indices 0 to 2 and PAGE_PERSONAL takes 3. PAGE_BOOK_SET_HOME reuses 0,
     * so the same index names a different page depending on which page set is shown.
     */
    public static final int PAGE_BOOK_STORE_RECOMMEND = 0;
    public static final int PAGE_BOOK_STORE_DISCOVER = 1;
    public static final int PAGE_BOOK_STORE_BOOKSHELF = 2;
    public static final int PAGE_BOOK_SET_HOME = 0;
    public static final int PAGE_PERSONAL = 3;

    /**
     * Channel locations start at 1, not 0, so they are offset from the page indices: the recommend
     * page is page 0 but location 1, and personal is page 3 but location 4.
     */
    public static final int CHANNEL_LOCATION_RECOMMEND = 1;
    public static final int CHANNEL_LOCATION_DISCOVER = 2;
    public static final int CHANNEL_LOCATION_CATEGORY = 3;
    public static final int CHANNEL_LOCATION_PERSONAL = 4;
    public static final int CHANNEL_LOCATION_HOME_PAGE = 5;

    public static final int MSG_STATUS_NOT_READ = 1;
    public static final int MSG_STATUS_READ = 2;

    /**
     * Series type codes are sparse (7, 11, 13), and only these three are named here.
     */
    public static final int SERIES_TYPE_OPTIONAL = 7;
    public static final int SERIES_TYPE_CLOUD_OPTIONAL = 13;
    public static final int SERIES_TYPE_URL = 11; // url类型

    /**
     * Payment status starts at 0 with OPEN. PAYED_* below shares 2 for success but uses 1 for not
     * paid where this group uses it for fail, and puts confirm at 4 instead of 3.
     */
    public static final int PAY_STATUS_OPEN = 0;
    public static final int PAY_STATUS_FAIL = 1;
    public static final int PAY_STATUS_SUCCESS = 2;
    public static final int PAY_STATUS_CONFIRM = 3;

    public static final int ITEM_TYPE_BOOK = 1;
    public static final int ITEM_TYPE_SERIES = 2;

    public static final int CHARGE_FREE = 1;
    public static final int CHARGE_MEMBER = 2;
    public static final int CHARGE_ALL_PAY = 3;

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    // 是否收藏
    public static final int COLL_NOT_COLL = 0;
    /**
     * 0 means not collected, so a default int reads as not collected.
     */
    public static final int COLL_COLL = 1;

    // 系列是否有权限
    public static final int PAYED_NOT_PAYED = 1;
    public static final int PAYED_PAYED = 2;
    public static final int PAYED_CONFIRM = 4;

    // 查看网络是否连接wifi
    public abstract static class WifiState {
        /**
         * NO_NETWORK is 0, so an unset int reads as no network.
         */
        public static final int NO_NETWORK = 0;
        public static final int NO_WIFI = 1;
        public static final int WIFI = 2;
    }

    /**
     * viewer 是否免费
     */
    public static final int FREE_TYPE_READ = 0;
    /**
     * Read, login and buy take 0, 1 and 2, the same numbers MessageChargeType gives free, login
     * and pay.
     */
    public static final int FREE_TYPE_LOGIN = 1;
    public static final int FREE_TYPE_BUY = 2;

    public static final int ERROR_CODE_SYS = 0;

    public static final int RESPONSE_STATUS_SUCCESS = 1;
    /**
     * Integer.MIN_VALUE is the lowest int, so this error status cannot equal any other int code
     * defined in this class, and it stays far from RESPONSE_STATUS_SUCCESS.
     */
    public static final int RESPONSE_STATUS_ERROR = Integer.MIN_VALUE;

    /**
     * Worker flags are grouped by tens (20s detail, 30s discover, 40s register, 50s edit, 70s
     * bookshelf, 80s personal, 90s search). All values differ, so one switch can dispatch on any
     * of them; a new flag must avoid the values already taken.
     */
    public static final int FLAG_WORKER_DETAIL_BOOK_INFO = 20;
    public static final int FLAG_WORKER_DETAIL_SERIES_INFO = 21;
    public static final int FLAG_WORKER_DETAIL_ADD_COLL = 22;

    public static final int FLAG_WORKER_BS_DEL_COLL = 72;
    public static final int FLAG_WORKER_BS_BUY_LIST = 71;
    public static final int FLAG_WORKER_BS_GET_BOOK_ID = 73;

    public static final int FLAG_WORKER_DIS_INDEX = 30;
    public static final int FLAG_WORKER_DIS_RANK_LIST = 31;

    public static final int FLAG_WORKER_REGISTER_GET_CODE = 40;
    public static final int FLAG_WORKER_REGISTER_VERIFY = 41;
    public static final int FLAG_WORKER_REGISTER_CHANGE = 43;
    public static final int FLAG_WORKER_REGISTER_MODIFY_PASS = 44;
    public static final int FLAG_WORKER_REGISTER_BIND_PN = 45;

    public static final int FLAG_WORKER_EDIT_UPLOAD = 50;
    public static final int FLAG_WORKER_EDIT_LOGOUT = 51;

    public static final int FLAG_WORKER_PERSONAL_BUY_LIST = 82;
    public static final int FLAG_WORKER_PERSONAL_MESSAGE_MESSAGE = 81;
    public static final int FLAG_WORKER_PERSONAL_MESSAGE_PERSONAL = 83;
    public static final int FLAG_WORKER_PERSONAL_USER_INFO = 80;

    public static final int FLAG_WORKER_SEARCH_GET_KEYWORD = 90;
    public static final int FLAG_WORKER_SEARCH_SEARCH = 91;

    /**
     * These actions match on their exact text, not on the field name, so the values must stay
     * distinct, or receivers of one action would also react to the other.
     */
    public static final String ACTION_PER_RETURN_PURCHASE = "action_per_return_purchase";
    public static final String ACTION_PER_RETURN_MSG = "action_per_return_msg";
    public static final String ACTION_SEARCH_RETURN_KEYWORD = "action_search_return_keyword";
    public static final String ACTION_SEARCH_RETURN_RECORD = "action_search_return_record";
    public static final String ACTION_BS_RETURN_DATA = "action_bs_return_data";
    public static final String ACTION_BS_SERIES_RETURN_DATA = "action_bs_series_return_data";

    /**
     * Each action from here to the search pair comes as a SUCCESS and FAIL pair, so a listener
     * that registers only one action of a pair never sees the other outcome.
     */
    public static final String ACTION_WORKER_BS_SUCCESS = "action_worker_bs_success";
    public static final String ACTION_WORKER_BS_FAIL = "action_worker_bs_fail";
    public static final String ACTION_WORKER_DIS_INDEX_SUCCESS = "action_worker_dis_index_success";
    public static final String ACTION_WORKER_DIS_INDEX_FAIL = "action_worker_dis_index_fail";
    public static final String ACTION_WORKER_DIS_RANK_SUCCESS = "action_worker_dis_rank_success";
    public static final String ACTION_WORKER_DIS_RANK_FAIL = "action_worker_dis_rank_fail";
    public static final String ACTION_WORKER_DETAIL_SUCCESS = "action_worker_detail_success";
    public static final String ACTION_WORKER_DETAIL_FAIL = "action_worker_detail_fail";
    public static final String ACTION_WORKER_REGISTER_ONE_SUCCESS = "action_worker_register_one_success";
    public static final String ACTION_WORKER_REGISTER_ONE_FAIL = "action_worker_register_one_fail";
    public static final String ACTION_WORKER_REGISTER_TWO_SUCCESS = "action_worker_register_two_success";
    public static final String ACTION_WORKER_REGISTER_TWO_FAIL = "action_worker_register_two_fail";
    public static final String ACTION_WORKER_EDIT_INFO_SUCCESS = "action_worker_edit_info_success";
    public static final String ACTION_WORKER_EDIT_INFO_FAIL = "action_worker_edit_info_fail";
    public static final String ACTION_WORKER_REGISTER_MODIFY_PASS_SUCCESS = "action_worker_register_modify_pass_success";
    public static final String ACTION_WORKER_REGISTER_MODIFY_PASS_FAIL = "action_worker_register_modify_pass_fail";
    public static final String ACTION_WORKER_PERSONAL_BUY_LIST_SUCCESS = "action_worker_personal_buy_list_success";
    public static final String ACTION_WORKER_PERSONAL_BUY_LIST_FAIL = "action_worker_personal_buy_list_fail";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_PERSONAL_SUCCESS = "action_worker_personal_message_personal_success";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_PERSONAL_FAIL = "action_worker_personal_message_personal_fail";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_MESSAGE_SUCCESS = "action_worker_personal_message_message_success";
    public static final String ACTION_WORKER_PERSONAL_MESSAGE_MESSAGE_FAIL = "action_worker_personal_message_message_fail";
    public static final String ACTION_WORKER_PERSONAL_USER_INFO_SUCCESS = "action_worker_personal_user_info_success";
    public static final String ACTION_WORKER_PERSONAL_USER_INFO_FAIL = "action_worker_personal_user_info_fail";
    public static final String ACTION_WORKER_REC_SUCCESS = "action_worker_rec_success";
    public static final String ACTION_WORKER_REC_FAIL = "action_worker_rec_fail";
    public static final String ACTION_WORKER_LOGIN_SUCCESS = "action_worker_login_success";
    public static final String ACTION_WORKER_LOGIN_FAIL = "action_worker_login_fail";
    public static final String ACTION_WORKER_MORE_SUCCESS = "action_worker_more_success";
    public static final String ACTION_WORKER_MORE_FAIL = "action_worker_more_fail";
    public static final String ACTION_WORKER_SEARCH_KEYWORD_SUCCESS = "action_worker_search_keyword_success";
    public static final String ACTION_WORKER_SEARCH_KEYWORD_FAIL = "action_worker_search_keyword_fail";
    public static final String ACTION_WORKER_SEARCH_SEARCH_SUCCESS = "action_worker_search_search_success";
    public static final String ACTION_WORKER_SEARCH_SEARCH_FAIL = "action_worker_search_search_fail";

    public static final String ACTION_GET_MSG_COUNT = "action_get_msg_count";
    public static final String ACTION_LOGIN_SUCCESS = "action_login_success";
    public static final String ACTION_VIEWER_LOGIN_SUCCESS = "action_viewer_login_success";
    public static final String ACTION_LOGOUT_SUCCESS = "action_logout_success";
    public static final String ACTION_DECREASE_MSG_COUNT = "action_decrease_msg_count";
    public static final String ACTION_VIEWER_BOOK_PAY_SUCCESS = "action_viewer_book_pay_success";
    public static final String ACTION_BOOK_PAY_SUCCESS = "action_book_pay_success";
    public static final String ACTION_SERIES_PAY_SUCCESS = "action_series_pay_success";
    public static final String ACTION_CLEAR_CACHE_SUCCESS = "action_clear_cache_success";
    public static final String ACTION_ADD_COLL_TO_BS = "action_add_coll_to_bs";
    public static final String ACTION_REC_REFRESH_DATA_TO_BS = "action_rec_refresh_data_to_bs";
    public static final String ACTION_REFRESH_CATEGORY_DATA = "action_refresh_category_data";
    public static final String ACTION_HAS_GOT_PURCHASE = "action_has_got_purchase";

    /**
     * ALIPAY_ALIPAY and ALIPAY_PAY each have their own success and fail actions, so they are four
     * separate events, each registered on its own.
     */
    public static final String ACTION_ALIPAY_PAY_CONFIRM = "action_alipay_pay_confirm";
    public static final String ACTION_ALIPAY_ALIPAY_SUCCESS = "acton_alipay_alipay_success";
    public static final String ACTION_ALIPAY_PAY_SUCCESS = "action_alipay_pay_success";
    public static final String ACTION_ALIPAY_ALIPAY_FAIL = "action_alipay_alipay_fail";
    public static final String ACTION_ALIPAY_PAY_FAIL = "action_alipay_pay_fail";
    public static final String ACTION_ALIPAY_SUCCESS_TO_PURCHASE = "action_alipay_success_to_purchase";

    public static final String ACTION_THIRD_LOGIN_SET_BTN_TRUE = "action_third_login_set_btn_true";

    /**
     * Two success actions share one fail action, so a failure does not say whether series or book
     * info was being fetched.
     */
    public static final String ACTION_PAY_FRAG_GET_SERIES_SUCCESS = "action_pay_frag_get_series_success";
    public static final String ACTION_PAY_FRAG_GET_BOOK_SUCCESS = "action_pay_frag_get_book_success";
    public static final String ACTION_PAY_FRAG_GET_INFO_FAIL = "action_pay_frag_get_info_fail";

    public static final String ACTION_PAY_DUPLICATE = "action_pay_duplicate";

    public static final int SELL_STATUS_SHOW = 1;
    public static final int SELL_STATUS_SELL = 2;

    /**
     * Seconds; API_INTERVAL below spans the same hour in milliseconds.
     */
    public static final int ONE_HOUR_AT_SEC = 3600;

    public static final int MORE_TYPE_BOOK = 0;
    public static final int MORE_TYPE_CATE = 1;
    public static final int MORE_TYPE_PARENT_CATE = 2;

    /**
     * Add and delete outcomes are separate actions for series and for books, four in all.
     */
    public static final String ACTION_SERIES_DETAIL_ADD_COLL_SUCCESS = "action_series_detail_add_coll_success";
    public static final String ACTION_SERIES_DETAIL_DEL_COLL_SUCCESS = "action_series_detail_del_coll_success";
    public static final String ACTION_BOOK_DETAIL_ADD_COLL_SUCCESS = "action_book_detail_add_coll_success";
    public static final String ACTION_BOOK_DETAIL_DEL_COLL_SUCCESS = "action_book_detail_del_coll_success";

    public static final String ACTION_CLOSE_SERIES_DIALOG = "action_close_series_dialog";

    public static final String ACTION_NET_CONNECTION_NO_WIFI = "action_net_connection_no_wifi";

    public static final int NO_PURCHASE = 0;

    /**
     * Each GET action here has a RETURN counterpart among the actions declared earlier, for
     * example PER_GET_MSG with PER_RETURN_MSG and BS_SERIES_GET_DATA with BS_SERIES_RETURN_DATA;
     * add new ones as pairs.
     */
    public static final String ACTION_PER_GET_PURCHASE = "action_per_get_purchase";
    public static final String ACTION_PER_GET_MSG = "action_per_get_msg";
    public static final String ACTION_SEARCH_GET_KEYWORD = "action_search_get_keyword";
    public static final String ACTION_SEARCH_GET_RECORD = "action_search_get_record";
    public static final String ACTION_BS_GET_DATA = "action_bs_get_data";
    public static final String ACTION_BS_SERIES_GET_DATA = "action_bs_series_get_data";

    /**
     * FAIL is 0 and SUCCESS is 1, so a default int reads as failure.
     */
    public abstract static class DeleteDirResult {
        public static final int FAIL = 0;
        public static final int SUCCESS = 1;
    }

    /**
     * There are six download actions against five SeriesBookDownStatus codes below: ERROR has no
     * status code, and the status FINISH pairs with the action named OK.
     */
    public static final String ACTION_DOWNLOAD_UPDATE_PROGRESS = "action_download_update_progress";
    public static final String ACTION_DOWNLOAD_START = "action_download_start";
    public static final String ACTION_DOWNLOAD_OK = "action_download_ok";
    public static final String ACTION_DOWNLOAD_STOP = "action_download_stop";
    public static final String ACTION_DOWNLOAD_WAIT = "action_download_wait";
    public static final String ACTION_DOWNLOAD_ERROR = "action_download_error";

    public abstract static class ServiceReadType {
        /**
         * READ is negative and JOIN positive, with 0 unused, so a sign test tells them apart and a
         * default 0 matches neither.
         */
        public static final int READ = -1;
        public static final int JOIN = 1;
    }

    public abstract static class SeriesBookDownStatus {
        public static final int WAIT = 0;
        public static final int START = 1;
        public static final int UPDATE_PROGRESS = 2;
        public static final int STOP = 3;
        public static final int FINISH = 4;
    }

    public abstract static class TokenSendFlag {
        /**
         * Starts at 1, so an unset 0 is neither sent nor not sent.
         */
        public static final int NOT_SEND = 1;
        public static final int SEND = 2;
    }

    public abstract static class MessageChargeType {
        /**
         * FREE, LOGIN and PAY repeat the 0 to 2 numbering of FREE_TYPE_*, and ACTIVATE adds 3.
         */
        public static final int FREE = 0;
        public static final int LOGIN = 1;
        public static final int PAY = 2;
        public static final int ACTIVATE = 3;
    }

    public abstract static class MsgAccessoryType {
        /**
         * BOOK and SERIES share 1 and 2 with ITEM_TYPE_BOOK and ITEM_TYPE_SERIES, and SERVICE, URL
         * and NORMAL continue from 3 to 5.
         */
        public static final int BOOK = 1;
        public static final int SERIES = 2;
        public static final int SERVICE = 3;
        public static final int URL = 4;
        public static final int NORMAL = 5;
    }

    /**
     * Besides success and fail, third-party login has kick-member and bind-phone outcomes, each a
     * separate action.
     */
    public static final String ACTION_WORKER_THIRD_LOGIN_SUCCESS = "action_worker_third_login_success";
    public static final String ACTION_WORKER_THIRD_LOGIN_FAIL = "action_worker_third_login_fail";
    public static final String ACTION_WORKER_THIRD_LOGIN_KICK_MEMBER = "action_worker_third_login_kick_member";
    public static final String ACTION_WORKER_THIRD_LOGIN_BIND_PN = "action_worker_third_login_bind_pn";

    public static final int STATUS_BEEN_KICKED = 1215; // 被踢1215
    public static final int STATUS_KICK_MEMBER = 1216; // 踢人1216

    public abstract static class UserType {
        /**
         * User types run from 1 to 4, so 0 names none of them.
         */
        public static final int USER_TYPE_USER = 1;
        public static final int USER_TYPE_GUEST = 2;
        public static final int USER_TYPE_QQ = 3;
        public static final int USER_TYPE_WEIXIN = 4;
    }

    public static final String ACTION_BEEN_KICK = "action_been_kick";

    /**
     * Bottom types run from 1 to 4. DOWNLOADING is 4 and does not follow DOWNLOAD at 1.
     */
    public static final int BS_BOTTOM_TYPE_DOWNLOAD = 1;
    public static final int BS_BOTTOM_TYPE_LOGIN = 2;
    public static final int BS_BOTTOM_TYPE_BUY = 3;
    public static final int BS_BOTTOM_TYPE_DOWNLOADING = 4;

    // *********************** 阅读时长数据打包相关 *******************************
    public static final int STATISTIC_INTERVAL_COUNT = 99;
    /**
     * 24 * 60 * 60 = 86,400 seconds, one day. The product fits easily in an int. It sits next to
     * the count of 99 declared just above.
     */
    public static final int STATISTIC_INTERVAL_TIME_AT_SEC = 24 * 60 * 60; // 秒

    public static final int NO_SERVICE = 2;
    public static final int NO_MESSAGE = 1;

    public abstract static class SetTokenParam {
        /**
         * These are Strings, not ints. DEVICE_TYPE_PAD and OS_ANDROID are both "2" but fill
         * different parameters, so equal values here do not mean the same thing.
         */
        public static final String DEVICE_TYPE_PHONE = "1";
        public static final String DEVICE_TYPE_PAD = "2";
        public static final String OS_ANDROID = "2";
    }

    public abstract static class ErrorMsg {
        public static final int HAS_BUY = 4005;

    }

    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds, one hour, the same span as ONE_HOUR_AT_SEC but 1000
     * times larger, so the two cannot be swapped without converting units.
     */
    public static final int API_INTERVAL = 60 * 60 * 1000; // 计算前后应用管理器接口请求时间间隔
}
