/*
 * Provides a LinearLayout panel that runs an animation loaded from a resource and then leaves the
 * layout, and keeps that state across state saves. hide() sets the hidden flag, applies the
 * duration taken from the layout attribute and starts the animation. When the animation ends,
 * hideListener sets the view GONE. The flag is saved as an int in SavedState, and a panel restored
 * as hidden goes straight to GONE.
 */
package com.elnorel.hayati;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private boolean hidden;
    private Animation fadeAnimation;
    // Hides the panel once its animation has finished
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE makes the panel also give up its space in the parent
            // layout.
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };
    private int duration;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is absent from the layout.
        int duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // The duration is read before recycle(), since the TypedArray must not be used after it.
        attributes.recycle();
        this.duration = duration;
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /** Fades the panel out over its duration; hideListener then removes it from layout. */
    public void hide() {
        hidden = true;
        // The duration is applied on every call, so the layout attribute overrides whatever
        // duration the animation resource declares.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideListener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.savedValue = hidden ? 1 : 0;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        hidden = savedState.savedValue != 0;
        // Restoring skips the animation and sets GONE directly, while a panel that was not hidden
        // keeps its current visibility.
        if (hidden) {
            setVisibility(View.GONE);
        }
    }

    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * This reads the superclass state first and then the int, the same order writeToParcel
         * writes them, so changing one order without the other would misread the parcel.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            this.savedValue = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.savedValue);
        }
    }
}
