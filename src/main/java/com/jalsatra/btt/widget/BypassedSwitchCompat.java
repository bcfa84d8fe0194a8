package com.jalsatra.btt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Switch Compat allowing to set a listener which will ignore all programmatic
 * changes (working like setChecked method).
 */
public class BypassedSwitchCompat extends SwitchCompat {

	/** Flag to tell if listener is allowed for current event */
	private boolean mBypassListener;
	/** Flag to tell if results of method setChecked should be bypassed */
	private boolean mBypassEnabled;
	/** Optional on touch listener */
	private OnTouchListener mOnTouchListener;
	/** Optional on checked changed listener */
	private OnCheckedChangeListener mOnCheckedChangeListener;

	/**
	 * Instantiates a new bypassed switch compat.
	 * 
	 * @param context
	 *            the context
	 */
	public BypassedSwitchCompat(Context context) {
		super(context);
		initializeBypass();
	}

	/**
	 * Instantiates a new bypassed switch compat.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public BypassedSwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeBypass();
	}

	/**
	 * Instantiates a new bypassed switch compat.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public BypassedSwitchCompat(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initializeBypass();
	}

	/**
	 * Initialize bypass.
	 */
	private void initializeBypass() {
		mBypassListener = true;
		mBypassEnabled = false;
		// The touch wrapper clears mBypassListener before delegating, so the checked change that
		// follows a user touch is always reported, even with bypass on. Returning false when no
		// listener is set lets the switch handle the touch as usual.
		super.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				mBypassListener = false;
				if (mOnTouchListener != null) {
					return mOnTouchListener.onTouch(v, event);
				}
				return false;
			}
		});
		super.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// With bypass off every change is forwarded. With bypass on, only a change that
				// follows a touch is forwarded. Setting the flag back to true means the next
				// programmatic setChecked is ignored again.
				if (!mBypassEnabled || mBypassListener == false) {
					mBypassListener = true;
					if (mOnCheckedChangeListener != null) {
						mOnCheckedChangeListener.onCheckedChanged(buttonView,
								isChecked);
					}
				}
			}
		});
	}

	/**
	 * Sets the check and specifies if its state changes will be animated
	 * or not.
	 *
	 * @param checked
	 *            The new checked state of this button.
	 * @param isAnimated
	 *            If animation should be performed.
	 */
	public void setChecked(boolean checked, boolean isAnimated) {
		super.setChecked(checked);
		if (!isAnimated) {
			// Skips the thumb animation by moving the drawables straight to the new state.
			jumpDrawablesToCurrentState();
		}
	}

	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		// Stored instead of passed to super, so the internal wrapper stays installed and can still
		// clear the bypass flag.
		mOnTouchListener = onTouchListener;
	}

	@Override
	public void setOnCheckedChangeListener(
			OnCheckedChangeListener onCheckedChangeListener) {
		// The one-argument form always turns bypass off, so the listener receives programmatic
		// changes too.
		setOnCheckedChangeListener(onCheckedChangeListener, false);
	}

	/**
	 * Set listener to changes in button state and define if it should ignore
	 * events made by programmatic method executions over this control.
	 * 
	 * @param onCheckedChangeListener
	 *            the on checked change listener
	 * @param bypass
	 *            the bypass
	 */
	public void setOnCheckedChangeListener(
			OnCheckedChangeListener onCheckedChangeListener, boolean bypass) {
		mBypassEnabled = bypass;
		mOnCheckedChangeListener = onCheckedChangeListener;
	}
}
