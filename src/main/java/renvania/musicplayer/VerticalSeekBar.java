/*
 * Stands a seek bar upright. Measurement and size changes swap width and height, drawing rotates
 * the canvas a quarter turn, and touch moves map the vertical position to progress, with the top
 * as the maximum. The listener is held here, so the only reports it gets come from this class's
 * touch handling and setProgress.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
    protected int width, height, oldWidth, oldHeight;
    protected SeekBar.OnSeekBarChangeListener seekBarListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and then shifting by the height draws the horizontal bar bottom
        // to top inside the upright view.
        c.rotate(-90f);
        c.translate(-getHeight(), 0f);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are measured swapped and the result is swapped back, so a bar asked to be 40
        // wide by 300 tall is laid out by the parent as a 300-long horizontal bar.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The parent gets the swapped sizes to match the swapped measurement, and the unswapped
        // values are kept so that setProgress can repeat this call.
        super.onSizeChanged(h, w, oh, ow);
        width = w;
        height = h;
        oldWidth = ow;
        oldHeight = oh;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try {
                    // Stops a scrolling parent from taking the drag while the thumb is held;
                    // ACTION_UP gives the drag back.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                }
                if (seekBarListener != null)
                    seekBarListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                // Progress grows upward: with max 100 and height 400, a touch at y 100 gives 100 -
                // 25 = 75. Points above the top give more than max and points below the bottom
                // give less than 0, and both are ignored.
                int i = getMax() - (int) (getMax() * event.getY() / getHeight());
                if (i < 0 || i > getMax())
                    break;
                setProgress(i);
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                // setProgress has already reported this value with fromUser false, so the listener
                // gets each move twice, the second time marked as from the user.
                if (seekBarListener != null)
                    seekBarListener.onProgressChanged(this, i, true);
                break;
            case MotionEvent.ACTION_UP:
                try {
                    getParent().requestDisallowInterceptTouchEvent(false);
                } catch (Exception e) {
                }
                if (seekBarListener != null)
                    seekBarListener.onStopTrackingTouch(this);
                break;
        }
        // Every action returns true while the bar is enabled, so the bar receives the rest of the
        // gesture.
        return true;
    }

    @Override
    public synchronized void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        // The listener is kept here and not handed to the parent, so only this class's calls reach
        // it.
        seekBarListener = onSeekBarChangeListener;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(width, height, oldWidth, oldHeight);
        if (seekBarListener != null)
            seekBarListener.onProgressChanged(this, progress, false);
    }
}
