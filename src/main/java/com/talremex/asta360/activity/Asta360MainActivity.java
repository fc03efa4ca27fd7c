/*
 * Entry activity that checks the session flag before anything else and sends a logged-out user to
 * LoginMainActivity, ending itself. Otherwise it inflates the drawer layout, attaches navListener
 * to each drawer entry and shows HomeFragment. Each drawer choice closes the drawer. It then
 * either swaps a new fragment into content_frame or, for the account entry, starts
 * AccountMainActivity on top.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import app.camera.preview.SessionManager;
import app.camera.vr.AdvancedFragment;
import app.camera.vr.BluetoothFragment;
import app.camera.vr.CloudFragment;
import app.camera.vr.HomeFragment;
import app.camera.vr.HotShareFragment;

import com.talremex.asta360.R;

/**
 * The launcher: sends a logged-out user to the login screen; otherwise shows the home grid in
 * content_frame, with a drawer entry for each screen.
 */
public class Asta360MainActivity extends Activity {

    public DrawerLayout drawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // go to login if the user is not logged in
        if (!new SessionManager(getApplicationContext()).isLoggedIn()) {
            startActivity(new Intent(this, LoginMainActivity.class));
            finish();
            // Returning here keeps onCreate from inflating the layout and registering listeners
            // for an activity that is already finishing.
            return;
        }

        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        int[] entries = {R.id.nav_home, R.id.nav_hot_share, R.id.nav_cloud,
                R.id.nav_bluetooth, R.id.nav_advanced, R.id.nav_account};
        // navListener is a field set when the activity is constructed, so it is already non-null
        // here. Each id has to exist in activity_main, or findViewById returns null and this call
        // throws.
        for (int entry : entries) {
            findViewById(entry).setOnClickListener(navListener);
        }

        showFragment(new HomeFragment());
    }

    public void showFragment(Fragment fragment) {
        // replace drops whatever fragment was in content_frame. With no back-stack entry, Back
        // leaves the activity instead of returning to the previous screen.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public View.OnClickListener navListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawer.closeDrawer();
            switch (v.getId()) {
                case R.id.nav_home:
                    showFragment(new HomeFragment());
                    break;
                case R.id.nav_hot_share:
                    showFragment(new HotShareFragment());
                    break;
                case R.id.nav_cloud:
                    showFragment(new CloudFragment());
                    break;
                case R.id.nav_bluetooth:
                    showFragment(new BluetoothFragment());
                    break;
                case R.id.nav_advanced:
                    showFragment(new AdvancedFragment());
                    break;
                case R.id.nav_account:
                    // Account opens its own activity, so content_frame keeps the fragment it had.
                    startActivity(new Intent(Asta360MainActivity.this, AccountMainActivity.class));
                    break;
            }
        }
    };
}
