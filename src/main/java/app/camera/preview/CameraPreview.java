/*
 * Shows a camera preview on a SurfaceView and keeps the camera's settings in step with the view.
 * surfaceChanged attaches the camera to the holder, sets a 4:3 picture size once per camera,
 * starts the preview and paints a grid straight onto the surface. onMeasure fixes the view at
 * width by 4/3 width and, once only, picks the preview size that best fits that shape; setCamera
 * reapplies that stored size when the camera is swapped. Touches read the camera parameters on
 * each event: a single tap sets focus and metering areas, and two-finger moves step the zoom one
 * level at a time. Each setting change reads the current Camera.Parameters, edits them and writes
 * them back.
 */
package app.camera.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * SurfaceView that shows the camera preview, sizes itself to a 4:3 portrait box, turns touches
 * into tap-to-focus and pinch zoom, and can draw a rule-of-thirds grid. Touches are ignored while
 * the camera is null; the camera must be non-null before any EV or focus-mode call.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
    /**
     * Holder of this view's surface; setCamera reassigns it, and onTouchEvent uses its frame to
     * bound tap-to-focus.
     */
    public SurfaceHolder surfaceHolder;
    /**
     * May be null; touch handling, onMeasure and the surface callbacks check for that, but
     * setEvBias, setFocusMode and getResolution use it directly.
     */
    public Camera camera;
    /**
     * EV seek bar, moved to 50 after each tap-to-focus.
     */
    public SeekBar evSeekBar ;
    /**
     * Finger spacing in pixels at the last pinch event; seeded on ACTION_POINTER_DOWN and compared
     * on each move to choose the zoom direction.
     */
    public float lastDistance;
    /**
     * True once configureCamera has applied the picture size to the current camera; setCamera
     * clears it so a replacement camera is configured too.
     */
    public boolean initialized = false;
    /**
     * Set by the first onMeasure that runs with a camera; previewWidth and previewHeight then hold
     * the chosen size, which setCamera reapplies instead of measuring again.
     */
    public boolean previewSizeSet = false;
    public int previewWidth,previewHeight;
    /**
     * Read by onDraw and drawGrid; when false both skip the lines, though drawGrid still counts
     * the call.
     */
    public boolean gridEnabled = false;
    /**
     * Number of drawGrid calls, including those made with the grid off.
     */
    public int drawCount = 0;

    /**
     * Passes the bias to the camera as is, with no range check of its own; focusOnTouch uses it to
     * reset the bias to 0.
     */
    public void setEvBias(int evBias)
    {
        final Camera.Parameters cp = camera.getParameters();
        cp.setExposureCompensation(evBias);
        camera.setParameters(cp);
    }

    public boolean getGridSwitch()
    {
        return ( gridEnabled );
    }

    public int getDrawCnt()
    {
        return ( drawCount );
    }

    /**
     * The camera may be null here; surfaceChanged and setCamera configure it later. willNotDraw is
     * cleared because SurfaceView skips onDraw by default, and onDraw paints the grid.
     */
    public CameraPreview( Context context, Camera fixedCamera, SeekBar seekbar )
    {
        super(context);
        camera = fixedCamera;
        this.initialized = false;

        this.previewSizeSet = false;
        this.previewWidth = 0;
        this.previewHeight = 0;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback( this );

        evSeekBar = seekbar;

        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setWillNotDraw(false);
    }

    @Override
    public void onDraw( Canvas canvas )
    {
        super.onDraw(canvas);

        final Paint paint = new Paint();

        // Sizes come from the whole display, not this view, and both axes use widthPixels.
        // Example: 1080 puts the thirds lines at 360 and 720 on each axis and a 120-pixel centre
        // cross from 480 to 600.
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.widthPixels;;
        final int xCenter = width / 2;
        final int yCenter = height / 2;
        final int diameter = 60;

        /* Draw grid if it is turned on!! */
        if ( gridEnabled )
        {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3f);
            paint.setStyle(Paint.Style.STROKE);
            // This grid is opaque blue; drawGrid paints the same shape in white onto the surface.
            paint.setColor(Color.argb(255, 0, 0, 255));
            canvas.drawLine(0, height * 1 / 3, width, height * 1 / 3, paint);
            canvas.drawLine(0, height * 2 / 3, width, height * 2 / 3, paint);
            canvas.drawLine(width * 1 / 3, 0, width * 1 / 3, height, paint);
            canvas.drawLine(width * 2 / 3, 0, width * 2 / 3, height, paint);

            canvas.drawLine(xCenter - diameter, yCenter, xCenter + diameter, yCenter, paint);
            canvas.drawLine(xCenter, yCenter - diameter, xCenter, yCenter + diameter, paint);
        }
    }

    //determine the space between the first two fingers
    public final float fingerSpacing( MotionEvent event )
    {
        // Reads pointer indices 0 and 1, so the event must carry at least two pointers.
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return ((float) Math.sqrt(x * x + y * y));
    }

    /**
     * Moves the zoom by exactly one level per call, kept within 0..maxZoom, so the speed depends
     * on how many move events arrive, not on how far the fingers travel. Example: with maxZoom 30
     * and zoom 30, spreading fingers leaves 30. Equal spacing changes nothing but still writes the
     * parameters.
     */
    public final void handleZoom( MotionEvent event, Camera.Parameters params )
    {
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        float newDist = fingerSpacing( event );
        if (newDist > lastDistance)
        {
            //zoom in
            if (zoom < maxZoom)
                zoom++;
        }
        else if (newDist < lastDistance)
        {
            //zoom out
            if (zoom > 0)
                zoom--;
        }
        // Updated on every call, so the next move is compared with this event, not with the start
        // of the pinch.
        lastDistance = newDist;
        params.setZoom(zoom);
        camera.setParameters(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        if ( camera == null )
        {
            // No camera yet (permission not granted): nothing to focus or zoom.
            return true;
        }
        // Fetched on every event, single-finger ones included, and handed to handleZoom.
        Camera.Parameters param = camera.getParameters();
        if ( event.getAction() == MotionEvent.ACTION_DOWN)
        {
            Log.d("down", "focusing now: x-" + event.getX() + " y-" + event.getY());
            // Focus runs only after configureCamera has initialized the camera, and only for taps
            // whose y is less than the surface frame's width, which on a view measured width by
            // 4/3 width is its top square.
            if ( ( initialized == true ) && ( camera != null ) &&
                 ( surfaceHolder != null ) &&
                 ( event.getY() < surfaceHolder.getSurfaceFrame().width() ) )
            {
                focusOnTouch(event);
            }
            Log.d("down", "focusing mode: " + camera.getParameters().getSupportedFocusModes() );
        }

        //Handle Zoom in and out here
        if ( event.getPointerCount() > 1 )
        {
            // The masked action is needed because the raw POINTER_DOWN action carries the pointer
            // index; seeding the spacing here gives the first move a baseline.
            if ( event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN )
            {
                //store the first distance between two points
                lastDistance = fingerSpacing( event );
            }
            else if ( action == MotionEvent.ACTION_MOVE )
            {
                if ( param.isZoomSupported() )
                {
                    handleZoom( event, param );
                }
            }
        }
        return true;
    }

    /**
     * Builds a 300-unit focus box and a 450-unit metering box around the tap, resets the exposure
     * bias, switches to auto focus where it is supported, then applies the areas and starts one
     * autofocus run. Each kind of area is set only if the camera reports room for at least one.
     */
    public void focusOnTouch( MotionEvent event )
    {
        final Rect focusRect  = calculateFocusRect( event.getX(), event.getY(), 1f );
        final Rect meteringRect = calculateFocusRect(event.getX(), event.getY(), 1.5f);

        // setEvBias writes the parameters itself, so it must run before the getParameters below;
        // read earlier, the later write would restore the old bias.
        setEvBias(0);

        camera.cancelAutoFocus();

        Camera.Parameters parameters = camera.getParameters();

        if ( parameters.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_AUTO ) )
        {
            parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
        }

        if ( parameters.getMaxNumFocusAreas() > 0 )
        {
            List<Camera.Area> mylist = new ArrayList<Camera.Area>();
            // 1000 is the top of the area weight range; with a single area it only marks that area
            // as in use.
            mylist.add( new Camera.Area( focusRect, 1000 ) );
            parameters.setFocusAreas(mylist);
        }

        if ( parameters.getMaxNumMeteringAreas() > 0 )
        {
            List<Camera.Area> mylistTemp = new ArrayList<Camera.Area>();
            mylistTemp.add(new Camera.Area( meteringRect, 1000 ) );
            parameters.setMeteringAreas( mylistTemp );
        }

        // If the areas can't be applied, the error is printed and autofocus still starts with the
        // camera's previous settings.
        try
        {
            camera.cancelAutoFocus();
            camera.setParameters( parameters );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        evSeekBar.setProgress( 50 );
        // With a null callback the focus result is never observed.
        camera.autoFocus( null );
    }

    /**
     * Returns the preview size the camera currently uses; the camera must be non-null.
     */
    public Camera.Size getResolution()
    {
        Camera.Parameters resParam = camera.getParameters();
        Camera.Size res = resParam.getPreviewSize();
        return( res );
    }


    /**
     * Maps a view point into camera area space, -1000..1000 on each axis, scaled by the view size.
     * In portrait the preview is turned 90 degrees, so the view's y runs along the camera's x and
     * the view's x against the camera's y. Example: x = 540 on a 1080-wide landscape view gives
     * centerX 0, and coefficient 1.5 gives a 450-wide box from -225 to 225.
     */
    public final Rect calculateFocusRect( float x, float y, float coefficient )
    {
        final float focusAreaSize = 300;
        final int areaSize = Float.valueOf( focusAreaSize * coefficient ).intValue();

        int centerX = ( int ) ( x / getWidth() * 2000 - 1000 );
        int centerY = ( int ) ( y / getHeight() * 2000 - 1000 );
        if ( this.getResources().getConfiguration().orientation ==
             Configuration.ORIENTATION_PORTRAIT )
        {
            final int viewX = centerX;
            centerX = centerY;
            centerY = -viewX;
        }
        // Right and bottom come from the clamped left and top, so a box keeps its full size at the
        // -1000 edge but is cut at +1000. Example: size 300 and centerX 1000 give left 850 and
        // right 1000, a 150-wide box; centerX -1000 gives -1000 to -700.
        int left = clamp( centerX - areaSize / 2, -1000, 1000 );
        int right = clamp( left + areaSize, -1000, 1000 );
        int top = clamp( centerY - areaSize / 2, -1000, 1000 );
        int bottom = clamp( top + areaSize, -1000, 1000 );
        Log.d("down", "focusing point: left-" + left + " top-" + top + " right-" + right + " bottom-" + bottom);
        return ( new Rect( left, top, right, bottom ) );
    }

    /**
     * Bounds are inclusive: 1000 stays 1000 and 1001 becomes 1000.
     */
    public final int clamp( int x, int min, int max )
    {
        if ( x > max )
        {
            return max;
        }
        if ( x < min )
        {
            return min;
        }
        return ( x );
    }

    /**
     * Attaches the preview to the holder on every call, but picks the picture size only on the
     * first successful call for each camera. A failure to attach is logged and the rest still
     * runs.
     */
    public final void configureCamera(SurfaceHolder holder)
    {
        if ( camera != null )
        {
            Log.d("down", "initial focusing mode: " + camera.getParameters().getFocusMode() );
            try
            {
                /*
                 * If in portrait mode - rotate the preview to vertical.
                 */
                if ( this.getResources().getConfiguration().orientation ==
                     Configuration.ORIENTATION_PORTRAIT )
                {
                    // Rotation depends on the configuration's orientation only; in landscape the
                    // camera keeps whatever display orientation it already had.
                    camera.setDisplayOrientation(90); /* Rotate the camera preview 90 degrees. */
                }
                /* Set the display to the SurfaceHolder. */
                camera.setPreviewDisplay(holder);
            }
            catch (Throwable ex)
            {
                Log.e("PreviewDemo", "Exception in setPreviewDisplay()");
            }

            /* Set the picture size only once for each camera. */
            if ( !initialized )
            {
                Camera.Parameters cameraParams = camera.getParameters();
                List<Camera.Size> sizes = cameraParams.getSupportedPictureSizes();
                // Falls back to the first listed size when none matches; the loop keeps the last
                // match, so list order decides among several.
                Camera.Size optSize = sizes.get(0);
                for ( int szIdx=0; szIdx < sizes.size(); szIdx++ )
                {
                    // Accepts exact 4:3 landscape sizes with a height from 1280 to 2000 inclusive.
                    // Example: 1920x1440 passes (5760 == 5760, height in range); 1600x1200 fails
                    // on height.
                    if (  ( ( sizes.get(szIdx).width*3 == sizes.get(szIdx).height*4 ) && ( sizes.get(szIdx).height >= 1280 ) ) && ( sizes.get(szIdx).height <= 2000 ) )
                    {
                        optSize = sizes.get(szIdx);
                    }
                }
                if ( optSize != null )
                {
                    cameraParams.setPictureSize( optSize.width, optSize.height );
                    cameraParams.setPictureFormat( ImageFormat.JPEG );
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters( cameraParams );
                    camera.autoFocus( null );
                    // Set only after the parameters are written, so if setParameters throws, the
                    // next call tries again.
                    initialized = true;
                }
            }
        }
    }


    /**
     * Among sizes within 0.1 of the target ratio, picks the one whose height is closest to the
     * requested height, falling back to the closest height at any ratio. The target is
     * height/width while each size is measured width/height, so a portrait request matches
     * landscape camera sizes. Example: a 1080x1440 request gives a target of 1.333; 1920x1440
     * (diff 0) beats 1440x1080 (diff 360). Ties keep the earlier size.
     */
    public final Camera.Size chooseOptimalSize( List<Camera.Size> sizes, int width, int height )
    {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio =  (double) height/width;

        // A null list gives null; an empty list also gives null, since neither loop runs.
        if ( sizes == null )
        {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = height;

        for ( Camera.Size size: sizes )
        {
            double ratio = (double) size.width/size.height;
            if ( Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE )
            {
                continue;
            }
            if ( Math.abs(size.height - targetHeight) < minDiff )
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if ( optimalSize == null )
        {
            minDiff = Double.MAX_VALUE;
            for ( Camera.Size size: sizes )
            {
                if ( Math.abs(size.height - targetHeight) < minDiff )
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Swaps in a new camera, which gets its own picture settings. The preview size chosen earlier
     * in onMeasure is reapplied, so the view's measured size stays valid without another layout
     * pass.
     */
    public void setCamera( Camera fixedCamera )
    {
        // Clearing initialized makes configureCamera apply the picture size and focus mode to the
        // new camera.
        camera = fixedCamera;
        initialized = false;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        configureCamera( surfaceHolder );

        if (camera != null)
        {
            // Until onMeasure has run with a camera, no size is stored and the new camera keeps
            // its default preview size.
            if ( previewSizeSet )
            {
                /* If a preview size was set - re-set it on the new camera: */
                Camera.Parameters cp = camera.getParameters();

                cp.setPreviewSize(previewWidth, previewHeight);
                camera.setParameters(cp);
            }
            /* Start the preview: */
            camera.startPreview();
        }
    }

    /**
     * Codes map to modes: 0 auto, 1 continuous picture, 2 EDOF, 3 fixed, 4 infinity, 5 macro, 6
     * continuous video. For 0, 1, 2, 4 and 5 an unsupported mode shows a toast and keeps the
     * current mode; 3 and 6 fall back to continuous picture, then auto. Any other code writes the
     * parameters back unchanged. The camera must be non-null.
     */
    public void setFocusMode( Context cntx, int focusMode )
    {
        Camera.Parameters camParams = camera.getParameters();
        List<String> focusModes = camParams.getSupportedFocusModes();

        switch ( focusMode )
        {
            case 0:
                if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ) )
                {
                    camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                }
                else
                {
                    Toast.makeText( cntx, "Auto Mode not supported", Toast.LENGTH_SHORT ).show();
                }
                break;

            case 1:
                if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
                {
                    camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                }
                else
                {
                    Toast.makeText( cntx, "Continuous Mode not supported", Toast.LENGTH_SHORT ).show();
                }
                break;

            case 2:
                if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_EDOF ) )
                {
                    camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_EDOF );
                }
                else
                {
                    Toast.makeText( cntx, "EDOF Mode not supported", Toast.LENGTH_SHORT ).show();
                }
                break;

            case 5:
                if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_MACRO ) )
                {
                    camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_MACRO );
                }
                else
                {
                    Toast.makeText( cntx, "Macro Mode not supported", Toast.LENGTH_SHORT).show();
                }
                break;

            case 4:
                if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_INFINITY ) == true )
                {
                    camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_INFINITY );
                }
                else
                {
                    Toast.makeText( cntx, "Infinity Mode not supported", Toast.LENGTH_SHORT).show();
                }
                break;

            case 3:
                if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_FIXED ) )
                {
                    camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_FIXED );
                }
                else
                {
                    // Code 3 falls back without a toast, unlike code 6; auto is set without
                    // checking that it is supported.
                    if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
                    {
                        camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                    }
                    else
                    {
                        camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                    }
                }
                break;

            case 6:
                if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO ) )
                {
                    camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO );
                }
                else
                {
                    if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
                    {
                        camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                    }
                    else
                    {
                        camParams.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                    }
                    Toast.makeText( cntx, "FOCUS CONTINUOUS VIDEO Mode not supported", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Runs for every code, unsupported and unknown ones included.
        camera.setParameters( camParams );
    }



    /**
     * Paints the same grid as onDraw but in white, sized from the display metrics.
     */
    public final void drawGrid( Canvas canvas )
    {
        final Paint paint = new Paint();

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.widthPixels;;
        final int xCenter = width/2;
        final int yCenter = height/2;
        final int diameter = 60;

        /* Draw grid if it is turned on!! */
        if ( gridEnabled )
        {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(255, 255, 255, 255));
            canvas.drawLine(0, height * 1 / 3, width, height * 1 / 3, paint);
            canvas.drawLine(0, height * 2 / 3, width, height * 2 / 3, paint);
            canvas.drawLine(width * 1 / 3, 0, width * 1 / 3, height, paint);
            canvas.drawLine(width * 2 / 3, 0, width * 2 / 3, height, paint);

            canvas.drawLine(xCenter - diameter, yCenter, xCenter + diameter, yCenter, paint);
            canvas.drawLine(xCenter, yCenter - diameter, xCenter, yCenter + diameter, paint);
        }

        drawCount++;
    }

    public final void drawGridOnSurface( SurfaceHolder mHolder )
    {
        // lockCanvas can return null when the surface can't be drawn on; the draw is then skipped
        // and drawCount does not rise.
        Canvas canvas = mHolder.lockCanvas();
        if ( canvas != null )
        {
            drawGrid( canvas );
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    public void surfaceCreated( SurfaceHolder holder )
   {
       /* Leave this empty or fill in what you want to happen when the surface is created. */
   }

   public void surfaceChanged( SurfaceHolder holder, int format, int weight, int height )
   {
       // Runs on each surface change; configureCamera attaches the holder every time but sets the
       // picture size only once per camera.
       configureCamera(holder);

        if ( camera != null )
        {
            camera.startPreview();
            // With a camera present, each surface change draws the grid twice and raises drawCount
            // by two.
            drawGridOnSurface( holder );
            drawGridOnSurface( holder );
        }
    }

   public void surfaceDestroyed( SurfaceHolder holder )
   {
       /* Leave this empty or fill in what you want to happen when the surface is destroyed. */
   }

    /*
     * Calculate the measurements of the layout
     */
    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        /* Get the available width: */
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = MeasureSpec.getSize(heightMeasureSpec);

        /* Set the height according to 4*width/3 */
        height = 4 * width / 3;
        // The height spec is ignored: the view is always 4/3 as tall as it is wide. Example: width
        // 1080 gives 1440.
        setMeasuredDimension( width, height );

        // The preview size is chosen only at the first measure with a camera; later measures, even
        // at a new width, keep it.
        if ( (camera != null) && ( previewSizeSet == false ) )
        {
           Camera.Parameters camParams = camera.getParameters();
           Camera.Size mPreviewSize;

           List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();
           mPreviewSize = chooseOptimalSize( sizes, width, height );

            //Set the camera preview size according to the selected screen preview size
            camParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

            //Reset the preview with the new camera settings
            camera.setParameters( camParams );
            camera.startPreview();

            // Stored so that setCamera can reapply it to a replacement camera.
            previewWidth = mPreviewSize.width;
            previewHeight = mPreviewSize.height;
            previewSizeSet = true;
        }

        this.setWillNotDraw(false);
    }
}
