package com.telvenia.radioxdevel.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.LinearInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One full turn of a view about its vertical axis, the flip of the play page's logo card. The
 * card shows its back between 90 and 270 degrees, so a new image set at 70% of the duration
 * appears when the front turns back (252 degrees, with the even speed set here).
 */
public class LogoRotateAnimation extends Animation {

    private static final long DURATION_MS = 1000;

    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;

    public LogoRotateAnimation() {
        setDuration(DURATION_MS);
        setInterpolator(new LinearInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(360f * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // Rotate about the centre of the view, not its top left corner
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
