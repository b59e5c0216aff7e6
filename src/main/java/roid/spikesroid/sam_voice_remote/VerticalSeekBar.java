/*
 * Shows a seek bar standing upright. Drawing is rotated, measuring and sizing swap width and
 * height, and touch positions along the height become progress, with the top at the maximum. The
 * class keeps its own change listener and lastProgress, so callbacks fire only when the value
 * changes. It also sets ShareMedia.instance.seekBarTouched while a finger is down.
 */
package roid.spikesroid.sam_voice_remote;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
    private SeekBar.OnSeekBarChangeListener progressListener;
    private int lastProgress = 0;

    public VerticalSeekBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public synchronized int getMaximum() {
        return super.getMax();
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting back by the height brings the horizontally drawn
        // track into the upright view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result so the parent gets a tall, narrow
        // view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes swapped sizes so the superclass lays its track out along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Every event is consumed while the bar is enabled; only MOVE and CANCEL also reach the
        // superclass handler.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ShareMedia.instance.seekBarTouched=1;
                progressListener.onStartTrackingTouch(this);
                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);
                // Calculate the ratio:
                int i = this.getMax() - (int) (this.getMax() * event.getY() / this.getHeight());
                // Constrain the value to bounds.
                if (i < 0) i = 0;
                // Y counts down from the top: with max 100 and height 400, a touch at y 100 gives
                // 100 - 25 = 75, and touches beyond the ends clamp to 0 or max.
                if (i > this.getMax()) i = this.getMax();
                // Set progress, trigger the change listener, set the dims, and make sure the seek bar shows the thumbnail.
                this.setProgress(i);
                // The listener hears only changed values, and lastProgress remembers the last one
                // reported.
                if (i != lastProgress) {
                    lastProgress = i;
                    this.progressListener.onProgressChanged(this, i, true);
                }
                onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
                setPressed(true);
                setSelected(true);
                // lastProgress already equals the progress at this point, so this call repositions
                // the thumb without a second callback.
                setProgressAndThumb(lastProgress);
                break;
            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(event);
                ShareMedia.instance.seekBarTouched=0;
                progressListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
            case MotionEvent.ACTION_UP:
                ShareMedia.instance.seekBarTouched=0;
                progressListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
        }
        return true;
    }

    /**
     * Sets progress and reapplies the swapped sizes so the thumb moves. The listener, which must
     * be set before this call or any touch, is told only when the value differs from lastProgress.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (progress != lastProgress) {
            lastProgress = progress;
            progressListener.onProgressChanged(this, progress, true);
        }
    }

    public synchronized void setMaximum(int max) { setMax(max); }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener){
        // The listener is kept here and not passed to the superclass, so every callback comes from
        // this class.
        this.progressListener = listener;
    }
}
