/*
 * A SeekBar drawn and touched in mirror image that works as a hold-then-slide button: pressing the
 * thumb and holding for the system long-press timeout enables sliding and sends action 1 to the
 * SlideButtonListener. After that, releasing sends 3 if the bar passed 70 or the gesture was
 * cancelled, else 2; a release before the long press sends 4. After every release the bar is reset
 * to 0 and disabled again.
 */
package com.lanbevio.triple.presentation.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

public class SlideButton extends AppCompatSeekBar {

    private SlideButtonListener listener;
    private Drawable thumb;
    private Boolean longPressed = false;

    final Handler handler = new Handler();

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Disabled until the long press, so the SeekBar ignores drags before then.
        this.setEnabled(false);
    }

    private void dispatchEvent(int action) {
        // A listener must be set before the first touch reaches here.
        listener.onSlide(action);
    }

    // The bar is drawn mirrored; touch coordinates are mirrored the same way in onTouchEvent.
    @Override
    protected void onDraw(@NonNull Canvas c) {
        c.scale(-1, 1, getWidth() / 2.0f, getHeight() / 2.0f);
        super.onDraw(c);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Mirrors x to match the flipped drawing, so thumb bounds and progress line up with what
        // is shown.
        event.setLocation(getWidth() - event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press off the thumb returns false, so the rest of that gesture is not delivered
            // here.
            if (!thumb.getBounds().contains((int) event.getX(), (int) event.getY()))
                return false;
            handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture (a parent took the touch) ends like a slide to cancel, sending nothing.
            if (longPressed) {
                // E.g. a release at 85 sends 3, at 40 sends 2.
                if (getProgress() > 70 || event.getAction() == MotionEvent.ACTION_CANCEL)
                    dispatchEvent(3);
                else dispatchEvent(2);
                setProgress(0);
            } else {
                if (event.getAction() == MotionEvent.ACTION_UP) dispatchEvent(4);
                setProgress(0);
            }
            longPressed = false;
            handler.removeCallbacks(longPressRunnable);
            this.setEnabled(false);
        } else {
            super.onTouchEvent(event);
        }
        return true;
    }

    Runnable longPressRunnable = new Runnable() {
        public void run() {
            longPressed = true;
            setEnabled(true);
            dispatchEvent(1);
        }
    };

    public void setSlideButtonListener(SlideButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
}
