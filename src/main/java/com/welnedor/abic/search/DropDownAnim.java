/*
 * Animates a view's layout height between 0 and targetHeight, growing when down is true and
 * shrinking otherwise. It rewrites LayoutParams.height on every frame and requests a new layout.
 */
package com.welnedor.abic.search;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnim  extends Animation
{
    View view;
    int targetHeight;

    boolean down;
    public DropDownAnim(View v, int targetHeight, boolean down) {
        view = v;
        this.targetHeight = targetHeight;
        this.down = down;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example with targetHeight 200 and interpolatedTime 0.25: down gives 50 and up gives 150,
        // so the two directions mirror each other.
        int newHeight;
        if (down) {
            newHeight = (int) (targetHeight * interpolatedTime);
        } else {
            newHeight = (int) (targetHeight * (1 - interpolatedTime));
        }
        // The view must already have layout params, because getLayoutParams is written to without
        // a null check.
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the animation framework that the view's bounds change while it runs.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
