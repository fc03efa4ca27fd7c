/*
 * Shows one user's VR items in a grid and opens a tapped item in the viewer. It reuses
 * CloudFragment's state: it sets uid and gridView, calls loadItems with the user id, and its click
 * handler reads the parallel arrays that loading fills.
 */
package app.camera.vr;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talremex.asta360.R;
import com.talremex.asta360.activity.ViewingVrActivity;

public class UserVrListFragment extends CloudFragment {

    public String userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_vr_list, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives "0"; with no arguments at all, userId stays null.
            userId = args.getString("user_id", "0");
        }
        // CloudFragment reloads the grid on every start by uid.
        uid = userId;

        gridView = view.findViewById(R.id.user_vr_list_gridview);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ViewingVrActivity.class);
                intent.putExtra("vr_path", vrPaths[position]);
                intent.putExtra("vr_views", views[position]);
                intent.putExtra("vr_nums", vrNums[position]);
                intent.putExtra("vr_title", titles[position]);
                intent.putExtra("vr_id", vrIds[position]);
                intent.putExtra("dbId", dbIds[position]);
                intent.putExtra("vr_create", createdDates[position]);
                // The user id comes from this fragment's argument, not from a per-item array.
                intent.putExtra("user_id", userId);
                startActivity(intent);
            }
        });

        // Loading starts here as well, before onStart runs.
        loadItems(userId);

        return view;
    }
}
