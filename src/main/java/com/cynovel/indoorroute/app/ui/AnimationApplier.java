package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.cynovel.indoorroute.app.R;

/**
 * Plays the animation a layout names in the view's android:animation attribute each time the view
 * is pressed. A view without the attribute is left as it is.
 */
public class AnimationApplier implements View.OnTouchListener {
    private final int m_animation;

    public AnimationApplier(View view, Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.extended, defStyle, 0);
        m_animation = a.getResourceId(R.styleable.extended_android_animation, 0);
        a.recycle();
        if (m_animation != 0)
            view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), m_animation));
        // The press goes on to the view, so its click still fires.
        return false;
    }
}
