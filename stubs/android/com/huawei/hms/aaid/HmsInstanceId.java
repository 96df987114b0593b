// Stand-in for Huawei HMS Push (com.huawei.hms.aaid.HmsInstanceId): no HMS core here, so getToken returns an empty token (the app then waits for onNewToken) and deleteToken does nothing.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String tokenScope) throws ApiException {
        return "";
    }

    public void deleteToken(String appId, String tokenScope) throws ApiException {
    }
}
