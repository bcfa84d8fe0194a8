package com.jalsatra.btt.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalsatra.btt.R;

/**
 * View which displays a percentage bar being filled depending on the current
 * percentage value.
 */
public class MonthlyBudgetView extends View {

	/** Paint for main background */
	private Paint mBackgroundPaint;
	/** Paint for background of the percentage bar */
	private Paint mBarBackgroundPaint;
	/** Paint for the fill of the percentage bar */
	private Paint mBarFillPaint;
	/** Paint for the indicator (line) of 100% value */
	private Paint mIndicatorPaint;
	/** Paint for percentage text */
	private Paint mPercentagePaint;
	/** Rect with main background measures */
	private Rect mBackgroundRect;
	/** Rect with background of the percentage bar measures */
	private Rect mBarBackgroundRect;
	/** Rect with fill of the percentage bar measures */
	private Rect mBarFillRect;
	/** y position of the indicator (line) */
	private float mIndicatorY;
	/** Stroke width of the indicator (line) */
	private float mIndicatorWidth;
	/** x and y position of the percentage text (origin of baseline) */
	private float mPercentageOrigin, mPercentageBaseline;
	/** Current percentage value */
	private int mPercentage;

	/**
	 * Instantiates a new monthly budget view.
	 * 
	 * @param context
	 *            the context
	 */
	public MonthlyBudgetView(Context context) {
		super(context);
		init(context, null, 0);
	}

	/**
	 * Instantiates a new monthly budget view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public MonthlyBudgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	/**
	 * Instantiates a new monthly budget view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public MonthlyBudgetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Initialize attributes with view properties.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {

		Resources resources = context.getResources();
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MonthlyBudgetView, defStyle, 0);

		try {
			// Indexes 0 to 4 follow the order of the MonthlyBudgetView styleable. Colors are read
			// as resource ids, not colour values, and fall back to transparent.
			int backgroundColor = a.getResourceId(R.styleable.MonthlyBudgetView_mbvBackgroundColor, android.R.color.transparent);
			mBackgroundPaint = new Paint();
			mBackgroundPaint.setStyle(Paint.Style.FILL);
			mBackgroundPaint.setColor(resources.getColor(backgroundColor));

			int barBackgroundColor = a.getResourceId(R.styleable.MonthlyBudgetView_mbvBarBackgroundColor, android.R.color.transparent);
			mBarBackgroundPaint = new Paint();
			mBarBackgroundPaint.setStyle(Paint.Style.FILL);
			mBarBackgroundPaint.setColor(resources.getColor(barBackgroundColor));

			int barFillColor = a.getResourceId(R.styleable.MonthlyBudgetView_mbvBarFillColor, android.R.color.transparent);
			mBarFillPaint = new Paint();
			mBarFillPaint.setStyle(Paint.Style.FILL);
			mBarFillPaint.setColor(resources.getColor(barFillColor));

			int indicatorColor = a.getResourceId(R.styleable.MonthlyBudgetView_mbvIndicatorColor, android.R.color.transparent);
			mIndicatorPaint = new Paint();
			mIndicatorPaint.setStyle(Paint.Style.STROKE);
			mIndicatorPaint.setColor(resources.getColor(indicatorColor));

			// The default of 100 puts the top of the fill exactly on the indicator line.
			mPercentage = a.getInteger(R.styleable.MonthlyBudgetView_mbvPercentage, 100);

			mPercentagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPercentagePaint.setColor(Color.argb(244, 255, 255, 255));
			// Placeholder size only; onSizeChanged replaces it once the view has a size.
			mPercentagePaint.setTextSize(12);

			mBarFillRect = new Rect();
			mBarBackgroundRect = new Rect();
			mBackgroundRect = new Rect();

		} finally {
			// Recycled in finally so the TypedArray is released even if reading an attribute
			// throws.
			a.recycle();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// if both width and height are specified prefer width as leading
		if (widthMode == MeasureSpec.EXACTLY) {
			if (heightMode != MeasureSpec.EXACTLY) {
				
				if (heightMode == MeasureSpec.AT_MOST) {
					height = Math.min(widthSize, heightSize);
				} else {
					height = widthSize;
				}
			} else {
				height = heightSize;
			}
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {

			// width is limited
			if (heightMode == MeasureSpec.EXACTLY) {
				width = Math.min(widthSize, heightSize);
				height = heightSize;

			} else if (heightMode == MeasureSpec.AT_MOST) {
				width = Math.min(widthSize, heightSize);
				height = width;
			} else {
				width = widthSize;
				height = width;
			}
		} else {

			// width is unspecified, so take the height as width when it is
			// given, otherwise fall back to a fixed size
			if (heightMode == MeasureSpec.EXACTLY
					|| heightMode == MeasureSpec.AT_MOST) {
				width = height = heightSize;
			} else {
				// With no constraint on either side, the view falls back to 100 by 100 pixels.
				width = 100;
				height = 100;
			}
		}

		setMeasuredDimension(width, height);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mBackgroundRect.top = 0;
		mBackgroundRect.left = 0;
		mBackgroundRect.right = w;
		mBackgroundRect.bottom = h;

		float kDensity = this.getResources().getDisplayMetrics().density;

		int referenceValue;
		// The bar is as tall as the smaller side. Its width reference is never below 70dp, so it
		// can overflow a narrow view.
		if (w < h) {
			referenceValue = w;
		} else {
			referenceValue = h;
		}
		
		// the horizontal reference never goes below 70dp
		float minimumSize = 70 * kDensity;
		int widthReference;
		if (referenceValue < minimumSize) {
			widthReference = (int) minimumSize;
		} else {
			widthReference = referenceValue;
		}
		// Example: 400 by 300 at density 2 gives reference 300, widthReference 300, extraX 50,
		// extraY 0. The bar then spans x 110 to 290 and y 0 to 300.
		int extraX = (w - widthReference) / 2;
		int extraY = (h - referenceValue) / 2;

		mBarBackgroundRect.top = extraY;
		mBarBackgroundRect.left = extraX + (widthReference / 5);
		mBarBackgroundRect.right = extraX + (widthReference * 4 / 5);
		mBarBackgroundRect.bottom = extraY + referenceValue;

		// The bar covers 0 to 200 percent, so 100 fills half. With reference 300 and 150 percent,
		// the fill is 225 tall.
		mBarFillRect.top = mBarBackgroundRect.bottom - (referenceValue * mPercentage / 200);
		mBarFillRect.left = mBarBackgroundRect.left;
		mBarFillRect.right = mBarBackgroundRect.right;
		mBarFillRect.bottom = mBarBackgroundRect.bottom;

		// The indicator marks 100 percent, halfway up the bar.
		mIndicatorY = mBarBackgroundRect.top + (referenceValue / 2);
		// Integer division: a reference of 300 gives a 9 pixel stroke.
		mIndicatorPaint.setStrokeWidth(referenceValue / 33);

		int textPadding = mBarBackgroundRect.width() / 8;
		int textSize = widthReference / 4;
		// The size starts at a quarter of widthReference and drops by one until "200%" fits within
		// the bar width minus padding. It never goes below 12 even if the text still does not fit.
		do {
			mPercentagePaint.setTextSize(textSize);
		} while (--textSize >= 12 && mPercentagePaint.measureText("200%")
				>= mBarBackgroundRect.width() - textPadding);
		// The baseline sits half the padding above the bar bottom, so the label is drawn inside
		// the fill.
		mPercentageBaseline = mBarBackgroundRect.bottom - (textPadding / 2);
		// Centres the label across the view. extraX plus half of what remains equals half of what
		// remains of w.
		mPercentageOrigin = extraX + (widthReference - mPercentagePaint.measureText(mPercentage
				+ "%")) / 2f;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawn back to front: backgrounds, then fill, then the indicator line, then the label on
		// top.
		canvas.drawRect(mBackgroundRect, mBackgroundPaint);
		canvas.drawRect(mBarBackgroundRect, mBarBackgroundPaint);
		canvas.drawRect(mBarFillRect, mBarFillPaint);
		canvas.drawLine(mBarBackgroundRect.left, mIndicatorY, mBarBackgroundRect.right, mIndicatorY,
				mIndicatorPaint);
		canvas.drawText(mPercentage + "%", mPercentageOrigin, mPercentageBaseline, mPercentagePaint);
	}

	/**
	 * Return current percentage.
	 *
	 * @return percentage
	 */
	public int getPercentage() {
		return mPercentage;
	}

	/**
	 * Set current percentage and invalidate view in order to show new percentage.
	 * Should be called into UI Thread.
	 *
	 * @param percentage
	 *            the new percentage
	 */
	public void setPercentage(int percentage) {
		this.mPercentage = percentage;

		// This equals the reference from the last onSizeChanged. Before the first layout it is 0,
		// and the fill is recomputed at the next size change.
		int height = mBarBackgroundRect.bottom - mBarBackgroundRect.top;

		mBarFillRect.top = mBarBackgroundRect.bottom - (height * this.mPercentage / 200);
		mPercentageOrigin = mBackgroundRect.left
				+ (mBackgroundRect.right - mBackgroundRect.left - mPercentagePaint.measureText(this.mPercentage + "%"))
				/ 2;

		invalidate();
	}

}
