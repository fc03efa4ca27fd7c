package app.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The preview's rules: focus area clamping, preview size choice, pinch zoom and focus mode fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    Application app = RuntimeEnvironment.getApplication();
    Camera camera = Camera.open();
    CameraPreview preview = new CameraPreview(app, camera, new SeekBar(app));

    @Test
    public void focusRectIsClampedNearBothEdges() {
        // the shadow camera's preview is 640x480
        assertEquals(new Rect(-1000, -1000, -700, -700), preview.calculateFocusRect(0, 0, 1f));
        assertEquals(new Rect(850, 850, 1000, 1000), preview.calculateFocusRect(640, 480, 1f));
        assertEquals(new Rect(-225, -225, 225, 225), preview.calculateFocusRect(320, 240, 1.5f));
    }

    @Test
    public void optimalSizeFiltersByRatioThenFallsBackToNearestHeight() {
        Camera.Size wide = camera.new Size(1920, 1080);
        Camera.Size small = camera.new Size(640, 480);
        Camera.Size big = camera.new Size(1280, 960);
        assertEquals(big, preview.chooseOptimalSize(Arrays.asList(wide, small, big), 1080, 1440));
        assertEquals(wide, preview.chooseOptimalSize(Arrays.asList(camera.new Size(1280, 720), wide), 1080, 1440));
        assertNull(preview.chooseOptimalSize(null, 1080, 1440));
        assertNull(preview.chooseOptimalSize(new ArrayList<Camera.Size>(), 1080, 1440));
    }

    static MotionEvent twoFingers(int action, float spacing) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[1].x = 100 + spacing;
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsFromTheSecondFingersStartingSpacing() {
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "10");
        params.setZoom(5);
        camera.setParameters(params);

        preview.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        preview.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 150));
        assertEquals(4, camera.getParameters().getZoom());
        preview.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 180));
        assertEquals(5, camera.getParameters().getZoom());
    }

    void focus(String supported, String current, int code, String expected) {
        Camera.Parameters params = camera.getParameters();
        params.set("focus-mode-values", supported);
        params.setFocusMode(current);
        camera.setParameters(params);
        preview.setFocusMode(app, code);
        assertEquals(expected, camera.getParameters().getFocusMode());
    }

    @Test
    public void fixedAndVideoFocusFallBackToContinuousPictureThenAuto() {
        focus("auto,continuous-picture", "infinity", 3, "continuous-picture");
        focus("auto", "infinity", 3, "auto");
        focus("auto,continuous-picture", "infinity", 6, "continuous-picture");
        assertEquals("FOCUS CONTINUOUS VIDEO Mode not supported", ShadowToast.getTextOfLatestToast());
        focus("auto", "infinity", 6, "auto");
        focus("auto,fixed,continuous-video", "auto", 3, "fixed");
        focus("auto,fixed,continuous-video", "auto", 6, "continuous-video");
        focus("auto", "infinity", 5, "infinity");
        assertEquals("Macro Mode not supported", ShadowToast.getTextOfLatestToast());
    }
}
