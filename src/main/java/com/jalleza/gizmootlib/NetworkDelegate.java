package com.jalleza.gizmootlib;

/* ************************************************************************ */
interface NetworkDelegate {

    /**
     * Told by NetworkMgr each time the connection state is known or changes.
     */
    void onConnectionNotification();
}
/* END PUBLIC INTERFACE */
