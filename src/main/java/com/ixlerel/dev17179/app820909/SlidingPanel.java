/*
 * A LinearLayout that reads a fade duration from its SlidingPanel styleable attribute and keeps
 * one fade animation loaded from resources. It holds a listener that sets the view to GONE when an
 * animation ends. It also defines a saved-state type that carries a visibility int through a
 * Parcel after the base view state.
 */
package com.ixlerel.dev17179.app820909;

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
	
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	/**
	 * Duration comes from the SlidingPanel duration attribute and is 300 ms when that attribute is
	 * absent. The fade animation is loaded once and reused.
	 */
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * When attached to an animation, this hides the panel and frees its layout space once the
	 * animation finishes.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
	    @Override
	    public final void onAnimationEnd(Animation animation) {
	    	setVisibility(View.GONE);
	    }
	    @Override
	    public final void onAnimationStart(Animation animation) { }
	    @Override
	    public final void onAnimationRepeat(Animation animation) { }
	  };

	static class SavedState extends BaseSavedState {
		int visibility;
		/**
		 * Reads the base state first and the visibility second, the same order writeToParcel
		 * writes them in; changing one order breaks restoration.
		 */
		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
		    out.writeInt(visibility);
		}
		
		/**
		 * Android finds this static CREATOR field through reflection when it unparcels the state,
		 * so it must keep this name.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
	      @Override
	      public SavedState createFromParcel(Parcel parcel) {
	        return new SavedState(parcel);
	      }
	
	      @Override
	      public SavedState[] newArray(int size) {
	        return new SavedState[size];
	      }
	    };
	
	}
	
}
