/*
 * Hosts UserVrListFragment in user_vr_list_frame and forwards the launching intent's user_id extra
 * as the fragment's user_id argument.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.os.Bundle;

import app.camera.vr.UserVrListFragment;

import com.talremex.asta360.R;

/**
 * Shows one user's items: UserVrListFragment with the argument user_id.
 */
public class UserVrListActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_vr_list);

        UserVrListFragment fragment = new UserVrListFragment();
        Bundle args = new Bundle();
        // A missing extra is forwarded as null. The arguments are set before the transaction so
        // the fragment has them when it attaches.
        args.putString("user_id", getIntent().getStringExtra("user_id"));
        fragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(R.id.user_vr_list_frame, fragment).commit();
    }
}
