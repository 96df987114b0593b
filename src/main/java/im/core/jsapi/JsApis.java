/*
 * Maps JS API names to the permission scopes that allow them. scopes gives one required scope per
 * API, anyOf lists APIs that accept any of several scopes, and acceptedScopes combines the two,
 * checking anyOf first.
 */
package im.core.jsapi;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class JsApis {
    /**
     * chooseOrgMembers also appears in scopes with org.read, but because anyOf is read first,
     * either org.read or manage.org qualifies.
     */
    public static final Map<String, List<String>> anyOf = MapsKt.mapOf(new Pair("chooseOrgMembers", CollectionsKt.listOf(new String[]{"org.read", "manage.org"})));
    public static final Object scopes = MapsKt.mapOf(new Pair("getUserInfo", "user.basic"), new Pair("getEnv", ""), new Pair("chooseContact", "contact.choose"), new Pair("chooseConversation", "contact.choose"), new Pair("shareCard", "message.send.user"), new Pair("sendMessage", "message.send.user"), new Pair("openConversation", "user.basic"), new Pair("getConversationInfo", "user.basic"), new Pair("chooseOrgMembers", "org.read"), new Pair("setTitle", ""), new Pair("setNavRightButton", ""), new Pair("navigateBack", ""), new Pair("closeApp", ""), new Pair("scanCode", "device.scan"), new Pair("chooseImage", "device.image"), new Pair("previewImage", ""), new Pair("uploadFile", "file.upload"), new Pair("showToast", ""), new Pair("showModal", ""), new Pair("showLoading", ""), new Pair("hideLoading", ""), new Pair("setBadge", "badge.write"), new Pair("vibrate", ""), new Pair("getLocation", "device.location"), new Pair("openLocation", ""), new Pair("chooseVideo", "device.image"), new Pair("makePhoneCall", ""), new Pair("saveImageToPhotosAlbum", ""), new Pair("wechatAuth", "wechat.pay"), new Pair("requestMerchantTransfer", "wechat.pay"), new Pair("launchMiniProgram", "pay.app"), new Pair("openApp", ""));
    /**
     * Includes every name in scopes, even those with an empty scope, and is built once when the
     * class initializes.
     */
    public static final List<String> available = CollectionsKt.toList(((Map) scopes).keySet());

    /**
     * For example, sendMessage yields [message.send.user] and chooseOrgMembers yields both org
     * scopes, while setTitle and an unknown name both yield an empty list, so callers cannot tell
     * those two apart from the result alone.
     */
    public static List acceptedScopes(String str) {
        List list = (List) anyOf.get(str);
        if (list != null) {
            return list;
        }
        String str2 = (String) ((Map) scopes).get(str);
        // An empty scope means the API needs no permission.
        List scopeList = (str2 != null && str2.length() > 0) ? CollectionsKt.listOf(str2) : null;
        return scopeList == null ? CollectionsKt.emptyList() : scopeList;
    }
}
