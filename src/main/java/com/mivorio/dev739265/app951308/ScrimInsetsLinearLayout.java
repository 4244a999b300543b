/*
 * Linear layout that paints a drawable over the strips covered by system window insets, on top of
 * its children. It reads its drawable from the ScrimInsetsFrameLayout styleable and keeps the last
 * insets passed to fitSystemWindows. Its draw paints only once both the insets and a drawable
 * exist.
 */
package com.mivorio.dev739265.app951308;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout
        extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;
    private Rect insets;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the frame layout's styleable, so both views take the same XML attribute; index 0 is
        // that styleable's first attribute.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (array == null) {
            return;
        }
        this.scrimDrawable = array.getDrawable(0);
        array.recycle();
        // No drawing until insets arrive; fitSystemWindows then turns drawing on only if a
        // drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int sc = canvas.save();
            // The canvas is saved and shifted by the scroll position so the strips follow the
            // view's visible bounds, then restored to the saved count.
            canvas.translate(this.getScrollX(), this.getScrollY());
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            // The side strips span only the height between the top and bottom insets. For width
            // 720, height 1280 and insets left 48, top 24, right 0 and bottom 0, the left strip is
            // (0,24,48,1280) and the right strip (720,24,720,1280) is empty.
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy keeps the stored insets independent of the caller's Rect.
        // postInvalidateOnAnimation redraws on the next frame, and returning true consumes the
        // insets.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        postInvalidateOnAnimation();

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Registered while attached so the drawable's invalidations redraw this view, and
            // cleared on detach.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
