/*
 * Lists action strings for local broadcasts, grouped under topic comments: activation, leaving
 * screens, service access, app start-up and item updates. A sender and its receivers must name the
 * same constant. Unlike the actions in Const, these values carry no "action_" prefix.
 */
package com.bravano.vvportal.constants;

public final class LocalBroadAction {
    // 授权相关
    public static final String ACTIVATE_SUCCESS = "activate_success";
    public static final String ACTIVATE_FAIL = "activate_fail";
    public static final String QUIT_SERVICE_ACTIVITY = "quit_service_activity";
    // 购买页面与个人页面交互
    public static final String PERSONAL_SWITCH_TO_PURCHASE = "personal_switch_to_purchase";
    // 退出阅读器
    public static final String QUIT_VIEWER = "quit_viewer";
    // 服务权限获取
    public static final String GET_SERVICE_SUCCESS = "get_service_success";
    public static final String GET_SERVICE_FAIL = "get_service_fail";
    // App初始化
    public static final String APP_INIT_MEMBER_SUCCESS = "app_init_member_success";
    public static final String APP_INIT_NET_FAIL = "app_init_net_fail";
    public static final String APP_INIT_SERVER_FAIL = "app_init_server_fail";
    public static final String APP_INIT_TOKEN_SUCCESS = "app_init_token_success";
    // 书籍信息交互
    public static final String UPDATE_ITEM_SUCCESS = "update_item_success";
    public static final String UPDATE_ITEM_LIST_SUCCESS = "update_item_list_success";
    public static final String UPDATE_NOT_EXIST_ITEM_SUCCESS = "update_not_exist_item_success";
}
