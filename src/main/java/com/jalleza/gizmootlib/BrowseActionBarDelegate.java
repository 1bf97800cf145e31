package com.jalleza.gizmootlib;

/* ************************************************************************ */
interface BrowseActionBarDelegate {

    /**
     * Lets the browse list adapter update the action bar's back and edit buttons.
     */
    void updateBackButton();

    void updateEditButton();
}
/* END PUBLIC INTERFACE */
