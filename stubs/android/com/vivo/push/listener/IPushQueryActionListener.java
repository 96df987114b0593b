// Stand-in for the vivo Push SDK (com.vivo.push.listener.IPushQueryActionListener): the result callback of a registration-id query.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String result);

    void onFail(Integer errorCode);
}
