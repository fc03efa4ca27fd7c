/*
 * Drives CameraPreview and GridOverlayView directly against Robolectric's shadow camera and checks
 * their results as numbers. All tests share one opened camera and one preview built around it, so
 * a test that reads back camera parameters, such as zoom or focus modes, first sets each value it
 * reads. Focus rects are in the camera's -1000..1000 area space, and the preview is laid out or
 * measured inside a test before its size matters.
 */
package app.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The preview's rules: focus area mapping and clamping, its 3:4 box, the grid's centre, preview size choice, pinch zoom and focus mode fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    Application app = RuntimeEnvironment.getApplication();
    Camera camera = Camera.open();
    /**
     * The preview and the tests hold the same Camera object, so parameters the tests set through
     * it are the ones the preview reads.
     */
    CameraPreview preview = new CameraPreview(app, camera, new SeekBar(app));

    @Test
    public void focusRectFollowsTheViewTurnedToPortraitAndIsClampedNearBothEdges() {
        // The 480x640 layout is the size that the view coordinates below are scaled against.
        preview.layout(0, 0, 480, 640);
        // portrait: the view's y runs along the camera's x, and its x against the camera's y
        assertEquals(new Rect(-650, -650, -350, -350), preview.calculateFocusRect(360, 160, 1f));
        // Traced for the first case: y 160 of 640 gives camera x 160/640*2000-1000 = -500, and x
        // 360 of 480 gives 500, turned to -500. A 300-wide box round (-500,-500) is the expected
        // rect. At (0,0) the centre is (-1000,1000). On the low side the box keeps its 300 width
        // from -1000; on the high side it is cut at 1000, leaving 150.
        assertEquals(new Rect(-1000, 850, -700, 1000), preview.calculateFocusRect(0, 0, 1f));
        // The opposite corner mirrors that: the centre is (1000,-1000), x is cut to 850..1000 and
        // y is kept as -1000..-700.
        assertEquals(new Rect(850, -1000, 1000, -700), preview.calculateFocusRect(480, 640, 1f));
        // A scale of 1.5 widens the box to 450, so at the view's centre, camera (0,0), it spans
        // -225..225.
        assertEquals(new Rect(-225, -225, 225, 225), preview.calculateFocusRect(240, 320, 1.5f));
    }

    @Test
    public void measuresAThreeByFourBoxWithTheCameraAndIgnoresTouchesWithout() {
        // An exact 480 width with a camera attached yields a 480x640 box, since 480 * 4 / 3 = 640,
        // and marks the preview size as chosen.
        int spec = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        preview.measure(spec, spec);
        assertTrue(preview.previewSizeSet);
        assertEquals(480, preview.getMeasuredWidth());
        assertEquals(640, preview.getMeasuredHeight());

        // Without a camera, the view still reports a down event as handled.
        CameraPreview noCamera = new CameraPreview(app, null, new SeekBar(app));
        assertTrue(noCamera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    /**
     * Native graphics mode draws real pixels into the bitmap, so getPixel reads the painted lines.
     * White at x 540 (at y 510) and at y 540 (at x 510) shows that both centre lines fall on 540.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridCrossSitsOnTheCentreOfItsSquareWhateverTheScreenWidth() {
        Bitmap grid = ((BitmapDrawable) new GridOverlayView(app).getDrawable()).getBitmap();
        assertEquals(Color.WHITE, grid.getPixel(540, 510));
        assertEquals(Color.WHITE, grid.getPixel(510, 540));
    }

    @Test
    public void optimalSizeFiltersByRatioThenFallsBackToNearestHeight() {
        // The target 1080x1440 is portrait 3:4 while the camera sizes are landscape. Here 1280x960
        // and 640x480 match the ratio, and the one 960 high is nearer in height. When no size is
        // 4:3, as with 1280x720 and 1920x1080, the one 1080 high wins over 720. A null or empty
        // list gives null.
        Camera.Size wide = camera.new Size(1920, 1080);
        Camera.Size small = camera.new Size(640, 480);
        Camera.Size big = camera.new Size(1280, 960);
        assertEquals(big, preview.chooseOptimalSize(Arrays.asList(wide, small, big), 1080, 1440));
        assertEquals(wide, preview.chooseOptimalSize(Arrays.asList(camera.new Size(1280, 720), wide), 1080, 1440));
        assertNull(preview.chooseOptimalSize(null, 1080, 1440));
        assertNull(preview.chooseOptimalSize(new ArrayList<Camera.Size>(), 1080, 1440));
    }

    /**
     * Builds a two-pointer event, with ids 0 and 1, both at y 0 and at x 100 and 100 + spacing, so
     * the fingers are exactly spacing apart.
     */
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
        // These are the keys Camera.Parameters reads for isZoomSupported and getMaxZoom, giving
        // the preview a 0..10 range to move in from 5.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "10");
        params.setZoom(5);
        camera.setParameters(params);

        // Pointer index 1 is folded into the action's index bits to mark the second finger going
        // down at spacing 200. Closing to 150 drops the zoom from 5 to 4, and widening to 180
        // brings it back to 5.
        preview.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        preview.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 150));
        assertEquals(4, camera.getParameters().getZoom());
        preview.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 180));
        assertEquals(5, camera.getParameters().getZoom());
    }

    /**
     * Sets the supported list through the key that getSupportedFocusModes reads and starts from
     * mode current. It then applies code through setFocusMode and asserts the mode the camera ends
     * with.
     */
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
        // Code 3 picks fixed when it is listed, else continuous-picture, else auto. Code 6 picks
        // continuous-video when listed, else the same two fallbacks, with a toast. Code 5 with no
        // macro mode leaves the current infinity in place and shows a toast instead.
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
