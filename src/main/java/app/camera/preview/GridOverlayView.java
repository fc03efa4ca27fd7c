/*
 * Renders a white rule-of-thirds grid with a centre cross once, into a 1080 by 1080 ARGB bitmap
 * built in the constructor, and shows that bitmap as the view's image drawable. onDraw only defers
 * to ImageView, so the grid is fixed after construction and is scaled as the ImageView scales its
 * drawable.
 */
package app.camera.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class GridOverlayView extends ImageView
{
    public GridOverlayView( Context cntxt )
    {
        super(cntxt);

        final int width = 1080;
        final int height = 1080;
        Bitmap tmpBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Canvas tmpCanvas = new Canvas( tmpBitmap );

        drawGrid( tmpCanvas );
        setImageDrawable( new BitmapDrawable( getResources(), tmpBitmap ) );
    }

    @Override
    public void onDraw( Canvas canvas )
    {
        super.onDraw(canvas);
    }

    public final void drawGrid( Canvas canvas )
    {
        final Paint paint = new Paint();

        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        final int xCenter = width/2;
        final int yCenter = height/2;
        final int diameter = 60;
        // Always true, so every call draws the grid. Example: on the 1080 bitmap the thirds lines
        // fall at 360 and 720, and the 120-pixel cross spans 480 to 600.
        final boolean bGridOn = true;

        // The thirds lines span this fixed 1080 square, and the centre cross sits at the centre of
        // the canvas, the same square.
        final int width2 = 1080;
        final int height2 = 1080;

        /* Draw grid if it is turned on!! */
        if ( bGridOn )
        {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(3f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb(255, 255, 255, 255));
            canvas.drawLine(0, height2 * 1 / 3, width2, height2 * 1 / 3, paint);
            canvas.drawLine(0, height2 * 2 / 3, width2, height2 * 2 / 3, paint);
            canvas.drawLine(width2 * 1 / 3, 0, width2 * 1 / 3, height2, paint);
            canvas.drawLine(width2 * 2 / 3, 0, width2 * 2 / 3, height2, paint);

            canvas.drawLine( xCenter - diameter, yCenter, xCenter + diameter, yCenter, paint);
            canvas.drawLine( xCenter, yCenter - diameter, xCenter, yCenter + diameter, paint);
        }
    }

}
