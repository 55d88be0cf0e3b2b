/*
 * Drives a DrawerLayout whose ListView shows the items of a Menu. The constructor needs the
 * activity's layout to contain the content frame, drawer layout, drawer list and menu icon views.
 * It binds a MenuAdapter to one Menu object that it keeps for its whole life. refreshMenu empties
 * that menu, lets the MenuCallback fill and then prepare it, and invalidates the adapter. The menu
 * is refreshed when openDrawer runs and when a user starts dragging the closed drawer. A tapped
 * item goes to the activity's onOptionsItemSelected, and the listener swaps the menu icon while
 * the drawer settles.
 */
package com.brinetia.mobileclient.ui.drawer;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brinetia.mobileclient.honeywell.R;

public class DrawerController {
    /**
     * Static, so every controller instance opens, closes and checks the drawer on the same edge.
     */
    private static int drawerGravity = Gravity.LEFT;

    private final MenuCallback callback;
    private final ListView drawerList;
    private final MenuAdapter adapter;
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final ImageView menuIcon;
    private final Menu menu;
    private final FrameLayout contentFrame;

    /**
     *
     * @param activity The parent activity
     * @param callback The callback object
     */
    public DrawerController(Activity activity, MenuCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.contentFrame = ((FrameLayout) activity.findViewById(R.id.content_frame));
        this.drawerLayout = ((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        this.drawerList = ((ListView) activity.findViewById(R.id.drawer));
        menuIcon = ((ImageView) activity.findViewById(R.id.ic_menu));
        menuIcon.setImageResource(R.drawable.ic_drawer);

        // The PopupMenu is used only to get an empty Menu. The adapter reads this same object, so
        // changes made in refreshMenu are what the list shows.
        menu = new PopupMenu(activity, null).getMenu();

        this.adapter = new MenuAdapter(activity, R.layout.drawer_listitem, menu);
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new ItemClickListener());

        // Creating the listener also resets the content frame's horizontal offset to zero.
        drawerLayout.setDrawerListener(new DrawerStateListener());
    }

    public void refreshMenu() {
        // The menu is emptied first so fillMenu adds to a blank menu, and prepareMenu runs after
        // it on the filled items. Both boolean results are ignored.
        menu.clear();
        callback.fillMenu(menu);
        callback.prepareMenu(menu);
        // The adapter reads the menu live, so the list must be invalidated after the menu changes
        // or it keeps drawing stale rows.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Closes the drawer component containing the menu items
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerGravity);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerGravity);
    }

    /**
     * Opens the drawer component containing the menu items
     */
    public void openDrawer() {
        // Refreshing before opening means the drawer never shows items from an earlier fill.
        refreshMenu();
        drawerLayout.openDrawer(drawerGravity);
        drawerList.setSelection(-1);
    }

    public void toggleDrawer() {
        if ( isDrawerOpen() ) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    private class ItemClickListener implements ListView.OnItemClickListener {
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            // Get the item at the tapped position and
            // call the Activity callback
            MenuItem item = (MenuItem) adapterView.getItemAtPosition(i);
            // The item comes from the shared menu through MenuAdapter.getItem, so the activity
            // handles it the same way as an options-menu selection.
            activity.onOptionsItemSelected(item);
            drawerList.setSelection(-1);
        }
    }


    private class DrawerStateListener extends SimpleDrawerListener {

        /**
         * Starting at IDLE lets the very first drag of the closed drawer trigger a refresh.
         */
        private int lastState = DrawerLayout.STATE_IDLE;

        public DrawerStateListener() {
            super();
            // Move the content frame back in place
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                contentFrame.setTranslationX(0);
            } else {
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
                contentFrame.startAnimation(anim);
            }
        }

        private boolean shouldRefreshMenu( int newState ) {
            // Only a change from IDLE to DRAGGING while the drawer is closed refreshes. openDrawer
            // goes from IDLE to SETTLING without DRAGGING, so it does not refresh here a second
            // time.
            return !isDrawerOpen() && lastState == DrawerLayout.STATE_IDLE && newState == DrawerLayout.STATE_DRAGGING;
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // Swap the menu icon while the drawer is settling
            if ( newState == DrawerLayout.STATE_SETTLING ) {
                // The icon depends on isDrawerOpen when settling begins: open shows ic_drawer,
                // otherwise back_arrow_white.
                if ( isDrawerOpen() ) {
                    menuIcon.setImageResource(R.drawable.ic_drawer);
                } else {
                    menuIcon.setImageResource(R.drawable.back_arrow_white);
                }
            }
            // Refresh the menu items when the closed drawer starts being dragged
            if ( shouldRefreshMenu( newState ) ) {
                refreshMenu();
            }
            // Saved after the check, so shouldRefreshMenu always compares against the previous
            // state.
            lastState = newState;
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }
    }

}
