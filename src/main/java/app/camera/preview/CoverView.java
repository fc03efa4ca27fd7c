package app.camera.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Laid over the 3:4 camera preview. The saved picture is the width-square from the top of the
 * preview, so the part below that square is shaded: it will not be in the picture.
 */
public class CoverView extends View
{
    /**
     * Alpha 160 of 255 darkens the preview under it but lets it still show through.
     */
    public Paint shadePaint;

    public CoverView( Context cntxt )
    {
        super(cntxt);

        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(Color.argb(160, 0, 0, 0));
    }

    // As high as the 3:4 preview under it
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always 4/3 of the given width, rounded down: a 1080-wide view is 1440 high.
        // The height spec is ignored.
        setMeasuredDimension(width, width * 4 / 3);
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw(canvas);
        // Shades from y = width, the bottom edge of the top square, down to the bottom. At
        // 1080x1440 that is the lower 360 pixels.
        canvas.drawRect(0, getWidth(), getWidth(), getHeight(), shadePaint);
    }
}
