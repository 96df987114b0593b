// Stand-in for the vivo Push SDK (com.vivo.push.listener.IPushActionListener): the callback of turnOnPush/turnOffPush.
package com.vivo.push.listener;

public interface IPushActionListener {
    void onStateChanged(int state);
}
