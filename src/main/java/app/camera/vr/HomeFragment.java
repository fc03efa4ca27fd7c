/*
 * Shows the locally stored VR records as a grid of thumbnails and opens the chosen record in a
 * viewer. Every record is read from LocalVrDatabase, and each record's id and folder are copied
 * into parallel arrays, with a thumbnail path built from the folder. The grid reads thumbPaths
 * through the adapter, while click handling reads vrIds at the same position, so the arrays must
 * be rebuilt together. The toolbar action swaps in the camera screen, and on return onStart reads
 * the records again.
 */
package app.camera.vr;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.activity.ViewingLocalVrActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends Fragment {

    /**
     * Raw rows from getAllRecords; each map is read here only by the keys "vr_id" and "vr_folder".
     */
    public ArrayList<HashMap<String, String>> folderList;
    public int folderCount;
    /**
     * Sized again to the record count on each read, so they hold exactly the adapter's items.
     */
    public String [] vrIds = new String [100];
    public String [] folderPaths = new String [100];
    public String [] thumbPaths = new String [100];

    public LocalVrDatabase db;
    public GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Without this, onCreateOptionsMenu below is not called and the home_actionbar items do
        // not appear on the toolbar.
        setHasOptionsMenu(true);

        // Get the drawer layout, toolbar, action bar toggle
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        getActivity().setActionBar(toolbar);
        // Toolbar clicks go to menuListener, whose only handled item opens the camera.
        toolbar.setOnMenuItemClickListener(menuListener);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                getActivity(),  drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.setDrawerListener(drawerToggle);
        // syncState makes the toggle icon match the drawer's current open or closed state right
        // away.
        drawerToggle.syncState();

        // Kept in db so onStart can read the records again through the same object.
        db = new LocalVrDatabase(getActivity().getApplicationContext());

        // Read all records from database to an ArrayList of HashMap
        folderList =  db.getAllRecords();

        gridView = (GridView) view.findViewById(R.id.home_gridview);

        // Get vr count and thumbnail paths
        folderCount = folderList.size();
        // Zero records give empty arrays and an empty grid.
        vrIds = new String [folderCount];
        folderPaths = new String [folderCount];
        thumbPaths = new String [folderCount];

        Log.d("Home Fragment", "# of folders " + folderCount);

        for (int i = 0; i < folderCount; i++) {
            vrIds[i] = folderList.get(i).get("vr_id");
            folderPaths[i] = folderList.get(i).get("vr_folder");
            // Example: a folder value of /storage/vr/a becomes /storage/vr/a/01.jpg, so the
            // thumbnail is the file 01.jpg inside each record's folder.
            thumbPaths[i] = folderPaths[i] + "/01.jpg";
        }

        gridView.setAdapter(new ThumbnailAdapter(getActivity().getBaseContext(), thumbPaths, folderCount));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ViewingLocalVrActivity.class);
                // position matches the index in vrIds because the adapter was given the same count
                // and the same record order.
                intent.putExtra("vr_id", vrIds[position]);
                startActivity(intent);
            }
        });

        return view;
    }

    // Reload the records and update the gridview content
    @Override
    public void onStart() {
        // onStart runs after onCreateView, so gridView and db are already set here; on first
        // display the records are therefore read twice.
        super.onStart();

        // Records can change while another screen is shown, so the list is read again and a new
        // adapter built each time this runs.
        folderList =  db.getAllRecords();

        // Get vr count and thumbnail paths
        folderCount = folderList.size();
        vrIds = new String [folderCount];
        folderPaths = new String [folderCount];
        thumbPaths = new String [folderCount];

        for (int i = 0; i < folderCount; i++) {
            vrIds[i] = folderList.get(i).get("vr_id");
            folderPaths[i] = folderList.get(i).get("vr_folder");
            thumbPaths[i] = folderPaths[i] + "/01.jpg";
        }

        // Replacing the adapter rather than updating it drops the old thumbnail cells and shows
        // the fresh list.
        gridView.setAdapter(new ThumbnailAdapter(getActivity().getBaseContext(), thumbPaths, folderCount));
    }

    public Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Show the camera fragment, kept on the back stack
            if (item.getItemId() == R.id.action_camera) {

                Fragment cameraFragment = new CameraFragment();

                FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

                transaction.replace(R.id.content_frame, cameraFragment);
                // With a back stack entry, Back returns to this fragment, and onStart then
                // refreshes the grid.
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();

            }
            // Every item is reported as handled, including the ones this listener ignores.
            return true;
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.home_actionbar, menu);
    }
}
