/*
 * Shows two stored capture settings, shot count and resolution, as stepped seek bars with text
 * labels, and writes every change straight back to LocalVrDatabase. onCreateView loads both values
 * from settings and calls updateViews to move the bars and labels to match. Only then does it
 * attach the listeners, so the initial sync never triggers a save. Each listener turns a bar
 * position back into its string value and saves both values together through saveAdvancedSettings.
 */
package app.camera.vr;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;

public class AdvancedFragment extends Fragment {

    public SeekBar shotsSeekBar;
    public SeekBar resolutionSeekBar;
    public TextView resolutionText;
    public TextView shotsText;
    /**
     * Defaults used until onCreateView replaces both fields with the stored values; the two
     * strings are always saved as a pair.
     */
    public String resolutionValue = "0";
    public String shotsValue = "32";
    public LocalVrDatabase settings;

    /**
     * Maps shot strings to bar positions: "16" to 0, "64" to 2 and anything else to 1, while the
     * label shows the raw string, so a stored "48" puts the bar in the middle but reads 48.
     * Resolution "1" selects position 1 with label 高; any other value falls back to position 0
     * with label 中.
     */
    public final void updateViews() {

        if(shotsValue.equals("16")) {
            shotsSeekBar.setProgress(0);
            shotsText.setText(shotsValue);
        }
        else if(shotsValue.equals("64")) {
            shotsSeekBar.setProgress(2);
            shotsText.setText(shotsValue);
        }
        else {
            shotsSeekBar.setProgress(1);
            shotsText.setText(shotsValue);
        }

        if(resolutionValue.equals("1")) {
            resolutionText.setText("高");
            resolutionSeekBar.setProgress(1);
        }
        else {
            resolutionText.setText("中");
            resolutionSeekBar.setProgress(0);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_advanced, container, false);

        shotsSeekBar = (SeekBar) myView.findViewById(R.id.seekBarAdvShotsnum);
        resolutionSeekBar = (SeekBar) myView.findViewById(R.id.seekBarAdvResolution);
        shotsText = (TextView) myView.findViewById(R.id.tviewShotsnum);
        resolutionText = (TextView) myView.findViewById(R.id.tviewResolution);

        settings = new LocalVrDatabase(getActivity().getApplicationContext());
        resolutionValue = settings.getResolution();
        shotsValue = settings.getShotsNum();

        // Runs before the listeners below are attached; otherwise setProgress here could call
        // onProgressChanged and save values that were just read.
        updateViews();


        shotsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

                // Position 0 gives "16", 1 gives "32", and every higher position gives "64".
                if(shotsSeekBar.getProgress() == 0) {
                    shotsValue = "16";
                } else if (1 == shotsSeekBar.getProgress()) {
                    shotsValue = "32";
                } else {
                    shotsValue = "64";
                }

                shotsText.setText(shotsValue);
                // The current resolution is saved alongside, so changing shots leaves the stored
                // resolution as it was.
                settings.saveAdvancedSettings(shotsValue, resolutionValue);

            }
        });

        resolutionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

                if(resolutionSeekBar.getProgress() == 0) {
                    resolutionValue = "0";
                    resolutionText.setText("中");
                } else {
                    resolutionValue = "1";
                    resolutionText.setText("高");
                }

                // Likewise saves the current shot count unchanged together with the new
                // resolution.
                settings.saveAdvancedSettings(shotsValue, resolutionValue);

            }
        });


        return myView;

    }

}
