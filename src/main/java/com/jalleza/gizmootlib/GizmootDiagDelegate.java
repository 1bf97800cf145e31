package com.jalleza.gizmootlib;

/* ************************************************************************ */
interface GizmootDiagDelegate {

    /**
     * Shows the diagnostic text again after it changed.
     */
    void showDiagText();
}
/* END PUBLIC INTERFACE */
