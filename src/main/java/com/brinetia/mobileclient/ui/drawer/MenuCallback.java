package com.brinetia.mobileclient.ui.drawer;

import android.view.Menu;

/**
 * Supplies the items of the drawer menu
 */
public interface MenuCallback {

    /**
     * Adds the items to the cleared drawer menu.
     * @param menu The menu to fill
     */
    public boolean fillMenu(Menu menu);


    /**
     * Called after fillMenu to update the menu items.
     * @param menu The filled menu
     */
    boolean prepareMenu( Menu menu );

}
