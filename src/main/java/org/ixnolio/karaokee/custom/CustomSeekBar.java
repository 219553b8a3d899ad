/*
 * Draws a seek bar whose fill grows outward from the horizontal centre rather than from the left
 * edge. onDraw lays a thin grey track across the usable width, then a thicker coloured bar between
 * the centre and the progress position, and finally lets the stock SeekBar drawing paint over
 * both.
 */
package org.ixnolio.karaokee.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

    private Rect rect = new Rect();
    private Paint paint = new Paint();
    /**
     * Integer division sets the bar sizes: the track uses 7 / 6 = 1 pixel each side of centre (2
     * px tall), and the fill uses 7 / 2 = 3 each side (6 px tall).
     */
    private int seekbar_height = SEEKBAR_HEIGHT;

    public static int SINGLE_COLOR     = Color.argb(0xFF, 51, 181, 229);
    public static int BACKGROUND_COLOR = Color.argb(0xFF, 0xDB, 0xDB, 0xDB);
    public static final int SEEKBAR_HEIGHT = 7;

    public CustomSeekBar(Context context) {
        super(context);
    }

    /**
     * The colours are static fields, so this changes the colours for every CustomSeekBar, not just
     * this one.
     */
    public void setColors(int single, int background) {
        SINGLE_COLOR     = single;
        BACKGROUND_COLOR = background;
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected synchronized void onDraw(Canvas canvas) {
        // draw background
        rect.set(0 + this.getThumbOffset(), (getHeight() / 2) - (seekbar_height / 6), getWidth()
                - this.getThumbOffset(), (getHeight() / 2) + (seekbar_height / 6));

          paint.setColor(BACKGROUND_COLOR);
          canvas.drawRect(rect, paint);

        // Multiplying before dividing keeps integer precision. Example: max 100, progress 75,
        // width 400, thumb offset 20 gives a right edge of 200 + (25 * 360) / 100 = 290. Progress
        // exactly at max / 2 draws no fill.
        if (this.getProgress() > this.getMax() / 2) {
            paint.setColor(SINGLE_COLOR);
            canvas.drawRect(
                    this.getWidth() / 2,
                    (this.getHeight() / 2) - (seekbar_height / 2),
                    (this.getWidth() / 2) + ((this.getProgress() - this.getMax() / 2) * (this.getWidth() - (this.getThumbOffset() * 2)))
                            / this.getMax(), (this.getHeight() / 2)
                            + (seekbar_height / 2), paint);
        }

        // Mirror case: the bar extends left of centre. With the same numbers and progress 25, the
        // left edge is 200 - (25 * 360) / 100 = 110.
        if (this.getProgress() < this.getMax() / 2) {
            paint.setColor(SINGLE_COLOR);
            canvas.drawRect(
                    (this.getWidth() / 2)
                            - (((this.getMax() / 2 - this.getProgress())
                                    * (this.getWidth() - (this.getThumbOffset() * 2))) / this.getMax()),
                    (this.getHeight() / 2) - (seekbar_height / 2), this.getWidth() / 2, (this.getHeight() / 2) + (seekbar_height / 2),
                    paint);
        }

        // Called last so the thumb is drawn over the custom track and fill.
        super.onDraw(canvas);
    }

}
