/*
 * Opens the logged-in main activity on AdvancedFragment and checks its two sliders against
 * LocalVrDatabase. Stored shots and resolution values set the slider positions and labels, and
 * moving a slider writes the matching value back. The shot counts 16, 32 and 64 sit at positions
 * 0, 1 and 2, and resolution is stored as its position.
 */
package app.camera.vr;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.activity.Asta360MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shots and resolution sliders show and save the settings. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedFragmentTest {

    Application app = RuntimeEnvironment.getApplication();

    Asta360MainActivity open() {
        // The login flag is stored before the activity is built, and HomeFragmentTest.shown runs
        // before any view is looked up.
        new SessionManager(app).setLogin(true);
        Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        activity.showFragment(new AdvancedFragment());
        HomeFragmentTest.shown(activity);
        return activity;
    }

    @Test
    public void slidersShowStoredSettings() {
        // Shots "64" puts that slider at position 2 and resolution "1" at position 1, each with
        // its label text.
        new LocalVrDatabase(app).saveAdvancedSettings("64", "1");
        Asta360MainActivity activity = open();
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBarAdvShotsnum)).getProgress());
        assertEquals("64", ((TextView) activity.findViewById(R.id.tviewShotsnum)).getText().toString());
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekBarAdvResolution)).getProgress());
        assertEquals("高", ((TextView) activity.findViewById(R.id.tviewResolution)).getText().toString());
    }

    @Test
    public void slidersSaveShotsAndResolution() {
        Asta360MainActivity activity = open();
        SeekBar shots = activity.findViewById(R.id.seekBarAdvShotsnum);
        SeekBar resolution = activity.findViewById(R.id.seekBarAdvResolution);
        String[] counts = {"16", "32", "64"};
        // The positions run 0, 2, 1, so each move changes the stored count. The last move leaves
        // 32, which the resolution loop then checks is kept while only the resolution changes.
        for (int position : new int[] {0, 2, 1}) {
            shots.setProgress(position);
            assertEquals(counts[position], new LocalVrDatabase(app).getShotsNum());
        }
        for (int position : new int[] {1, 0}) {
            resolution.setProgress(position);
            assertEquals(String.valueOf(position), new LocalVrDatabase(app).getResolution());
            assertEquals("32", new LocalVrDatabase(app).getShotsNum());
        }
    }
}
