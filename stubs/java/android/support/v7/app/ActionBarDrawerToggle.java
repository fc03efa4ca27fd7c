package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Toolbar;

/**
 * Stand-in for the support library's ActionBarDrawerToggle: the toolbar's navigation button opens
 * the drawer and closes it again.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    public final Activity activity;
    public final DrawerLayout drawer;
    public final Toolbar toolbar;
    public final int openRes;
    public final int closeRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawer, Toolbar toolbar, int openRes, int closeRes) {
        this.activity = activity;
        this.drawer = drawer;
        this.toolbar = toolbar;
        this.openRes = openRes;
        this.closeRes = closeRes;
    }

    public void syncState() {
        // A fixed platform icon is set here, where the library's toggle draws an animated arrow
        // drawable.
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationContentDescription(drawer.isDrawerOpen() ? closeRes : openRes);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen()) {
                    drawer.closeDrawer();
                } else {
                    drawer.openDrawer();
                }
            }
        });
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        toolbar.setNavigationContentDescription(closeRes);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        toolbar.setNavigationContentDescription(openRes);
    }
}
