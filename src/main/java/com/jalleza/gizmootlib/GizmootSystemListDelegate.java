package com.jalleza.gizmootlib;

/* ************************************************************************ */
interface GizmootSystemListDelegate {

    /**
     * Told when the list of devices changed.
     */
    void systemListChanged();
}
/* END PUBLIC INTERFACE */
