package com.jalleza.gizmootlib;

/* ************************************************************************ */
interface GizmootBrowseDelegate {

    /**
     * Contract for the screen that shows the browse list.
     */
    void displayAllBrowseItems(boolean forceRedisplay, int indexOfItemToDisplay);

    void setBrowseTitle(String title);

    void setBusyState(boolean busy);

    void showSelectDeviceScreen();

    void showSearchScreen(int valueType, int index);
}
/* END PUBLIC INTERFACE */
