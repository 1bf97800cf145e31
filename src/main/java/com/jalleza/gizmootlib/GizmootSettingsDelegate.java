package com.jalleza.gizmootlib;

/* ************************************************************************ */
interface GizmootSettingsDelegate {

    /**
     * Contract for the settings screen: redraw the IP configuration and the in-app purchase rows.
     */
    void displayIPConfig();

    void displayIABP();
}
/* END PUBLIC INTERFACE */
