/*
 * Builds each server API address by appending a fixed relative path to the base URL that
 * ServerInfo returns at call time. Every public method goes through the private url helper, and no
 * address is cached here. A change of server configuration therefore takes effect on the next
 * call. The paths have no leading slash, so a base ending in "/api/" yields, for example,
 * ".../api/vip/desc".
 */
package com.talretec.oldandroid.api;

import com.talretec.oldandroid.prefs.ServerInfo;

/**
 * Server API addresses: the configured server base url plus each path.
 */
public class ApiEndpoints {

    /**
     * Plain string concatenation: no separator is added and nothing is encoded, and a null base
     * would produce the text "null" followed by the path.
     */
    private static String url(String path) {
        return ServerInfo.getInstance().getServerApiUrl() + path;
    }

    public static String authCodeUrl() {
        return url("user/auth_code");
    }

    public static String authEmailUrl() {
        return url("user/auth_email");
    }

    public static String categoryTreeUrl() {
        return url("category/tree");
    }

    public static String checkUpdateUrl() {
        return url("app/check_update");
    }

    public static String collectionDeleteUrl() {
        return url("collection/delete");
    }

    public static String collectionListUrl() {
        return url("collection/list");
    }

    public static String editNicknameUrl() {
        return url("user/edit_nickname");
    }

    public static String editPasswordUrl() {
        return url("user/edit_password");
    }

    public static String feedbackUrl() {
        return url("app/feedback");
    }

    /**
     * The home content comes from the feed/category path.
     */
    public static String homeContentUrl() {
        return url("feed/category");
    }

    public static String publishCheckExistUrl() {
        return url("publish/check_exist");
    }

    public static String publishInfoUrl() {
        return url("publish/info");
    }

    public static String pwdCodeUrl() {
        return url("user/pwd_code");
    }

    public static String sendUsernameUrl() {
        return url("user/send_username");
    }

    public static String tagContentUrl() {
        return url("feed/tag");
    }

    public static String tagNameContentUrl() {
        return url("feed/tag_name");
    }

    public static String userEmailUrl() {
        return url("user/email");
    }

    public static String vipStateUrl() {
        return url("vip/state");
    }

    public static String loginUrl() {
        return url("user/login");
    }

    public static String registerUrl() {
        return url("user/register");
    }

    public static String productDetailUrl() {
        return url("product/detail");
    }

    public static String collectionAddUrl() {
        return url("collection/add");
    }

    /**
     * Buying goes to product/buy, and publishing (below) goes to publish/submit.
     */
    public static String buyUrl() {
        return url("product/buy");
    }

    public static String publishUrl() {
        return url("publish/submit");
    }

    public static String imageAuthUrl() {
        return url("image/auth");
    }

    public static String editAvatarUrl() {
        return url("user/edit_avatar");
    }

    public static String vipDescUrl() {
        return url("vip/desc");
    }

    public static String vipApplyUrl() {
        return url("vip/apply");
    }

    public static String shopListUrl() {
        return url("shop/list");
    }
}
