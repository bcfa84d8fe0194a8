/*
 * Draws a scrollable strip about five and a half hours wide that shows each program's watering
 * bars over a time ruler, with grey day bands and centred labels for rain detected, rain delay,
 * scheduled-off days, zero-budget months and system off. updateController reads programs, budgets
 * and the rain delay from the controller and fills the DP list for three days around the left
 * edge; updateDatapoints rebuilds that list only when the left edge crosses into a new date. Drags
 * and fling ticks move the time window through moveByDelta, which refreshes the bars and redraws.
 * onDraw paints into an offscreen bitmap held by the inner canvas, which mirrors the drawing for
 * RTL and then copies it to the view. onSizeChanged and updateController must both have run before
 * the first onDraw, which reads the canvas, pixPerHour and controller.
 */
package com.jalsatra.btt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGDuration;
import com.jalsatra.btt.api.highlevel.DIGProgram;
import com.jalsatra.btt.api.highlevel.DIGScheduledOffDate;
import com.jalsatra.date.DateFormat;
import com.jalsatra.date.Dates;
import com.jalsatra.date.LocalDate;
import com.jalsatra.date.LocalDateTime;
import com.jalsatra.date.LocalTime;
import com.jalsatra.date.TimeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class ScheduleOverviewView extends View {
    /**
     * Row height for one program or valve line in pixels, 8dp scaled by density; at density 2 each
     * row is 16 px. It is an instance field because it needs the view's context.
     */
    private final float Y_SPACE_PER_LINE = getContext().getResources().getDisplayMetrics().density * 8;

    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000; //86,400,000
    private static final long MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;
    private static final long MILLIS_PER_HOUR = MILLIS_PER_DAY / 24; // 3,600,000
    private static final long MILLIS_PER_HALF_HOUR = MILLIS_PER_HOUR / 2; // 1,800,000
    private static final long MILLIS_PER_MINUTE = MILLIS_PER_HOUR / 60; // 60,000

    /**
     * The total days to show
     */
    private static final int TOTAL_DAYS_FORWARD = 3;

    /**
     * The number of days back to start with
     */
    private static final int STARTING_DAYS_BACK = -1;

    // The larger this number, the more hours are shown
    private static final float HOURS_PER_WIDTH = 5.5f;

    /**
     * Puts overlapping bars first and orders each group by start time, so onDraw paints overlaps
     * first and normal bars over them. Comparing the sign of the long difference avoids the
     * wrap-around that casting it to int would cause.
     */
    private final Comparator<DP> mOverlapComparator = new Comparator<DP>() {
        @Override
        public int compare(DP first, DP second) {
            if (first.isOverlap) {
                if (!second.isOverlap) {
                    return -1;
                }
            } else if (second.isOverlap) {
                return 1;
            }
            // If don't end up returning above then output the comparison of the start
            // times
            final long diff = first.start - second.start;
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            }
            return 0;
        }
    };
    
    /**
     * Constructor
     */
	public ScheduleOverviewView(Context context) {
		// Each constructor runs init, so every instance has its paints, time window and empty bar
		// list before it is sized or given a controller.
		super(context);
		init();
	}
	
	public ScheduleOverviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ScheduleOverviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	public void onRtlPropertiesChanged(int layoutDirection) {
		super.onRtlPropertiesChanged(layoutDirection);
		// rtlMode decides whether onDraw mirrors the canvas and whether drag deltas are negated.
		rtlMode = (layoutDirection == LAYOUT_DIRECTION_RTL);
	}

	private long startOfWeek;
	/**
	 * Start time chosen in init; minTime and maxTime are derived from it.
	 */
	private long startingDate;
	private int mWidth;
	private int mHeight;
	private Paint mWhitePaint;
	private Paint mBlackPaint;
	private Paint mTextPaint;
	private Paint mTimelinePaint;
	private Paint[] mDatapointPaints; // array of paints, one for each program
	private Paint mOverlapPaint;
	private Paint mRainDelayPaint;
	private Paint mRainDelayTextPaint;
	/**
	 * Midnight today; together with rainDelayEnd it bounds the rain delay, and both are equal when
	 * the delay is zero days.
	 */
	private long rainDelayBegin;
	private long rainDelayEnd;
	/**
	 * Monthly budget percentages from the controller, indexed by month from zero; they scale every
	 * duration.
	 */
	private int digBudgets[];
	private int mBackgroundColor;
	private int mTextColor;
	private float density;
	/**
	 * Pixels per hour of time, width divided by HOURS_PER_WIDTH; every time-to-x conversion
	 * multiplies by this.
	 */
	private float pixPerHour;

	private DIGController controller;

	private float timelineYPos;

	private float timelineSmallTickHeightHalf;

	private float timelineLargeTickHeightHalf;

	/**
	 * Epoch millis shown at x = 0; maxTime stays HOURS_PER_WIDTH hours later and both move
	 * together.
	 */
	private long minTime;

	private long maxTime;

	/**
	 * X of the previous touch event, updated on every event so each move measures only its own
	 * step.
	 */
	private float lastX;


	/**
	 * Running total of horizontal pixels scrolled, kept in step with timeOffset by moveByDelta.
	 */
	private float xOffset;

	/**
	 * First date of the last built bar range; null forces updateDatapoints to rebuild.
	 */
	private LocalDate previousUpdateDate;

	/**
	 * Shared formatters for the hour labels on the ruler and the date labels at the top.
	 */
	private final TimeFormat mTimeFormatter = TimeFormat.getInstance(TimeFormat.SHORT,
			MyApplication.getInstance().getStringLocale());

	private final DateFormat mDateFormatter = DateFormat.getInstance(DateFormat.MEDIUM,
			MyApplication.getInstance().getStringLocale());


	/**
	 * Running total of time scrolled, in millis; negative when the view has moved later.
	 */
	private long timeOffset;
	/**
	 * Time of the last move event, used as the start of the velocity interval.
	 */
	private long lastMoveTs;
	private float velocityX;
	private boolean isDragging;
	/**
	 * Fling speed cap in pixels per millisecond, set to a tenth of the width in onSizeChanged.
	 */
	private float maxVelocity;
	private long lastUpdateVelocity;
	private float xVelocity;

	/**
	 * Top of the first bar row, just under the ruler's large ticks.
	 */
	private float lineStartingY;
	private float mTextHeight;

	/**
	 * Each instance has its own bitmap. It is reused while the size matches and recycled and
	 * recreated when it does not.
	 */
	private Bitmap bitmap;

	/**
	 * Created on the first onSizeChanged and resized on later ones; null before the view is first
	 * sized.
	 */
	private ReverseTextCanvas reverseTextCanvas;

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		reverseTextCanvas.releaseBitmap();
	}

	/**
	 * Paints text in the correct position to avoid reverse text when RTL
	 * layout mode used
	 */
	class ReverseTextCanvas extends Canvas {

		private boolean reverse;
		private Bitmap canvasBitmap;

		/**
		 * mWidth and mHeight must already hold the new size, so onSizeChanged sets them first;
		 * Bitmap.createBitmap throws on a zero width or height.
		 */
		public ReverseTextCanvas() {
			if (bitmap != null) {
				// There is already a bitmap, recycle if bounds are not the same
				if (mWidth != bitmap.getWidth() ||
						mHeight != bitmap.getHeight()) {
					bitmap.recycle();
					bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
				}
			}
			else {
				bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			}
			// The canvas draws into the bitmap owned by the outer view, so a later resize that
			// replaces that bitmap is picked up by updateSize.
			canvasBitmap = bitmap;
			setBitmap(canvasBitmap);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			if (!reverse) {
				super.drawText(text, x, y, paint);
				return;
			}
			// save and restore keep the extra flip to this call, so later shapes stay mirrored.
			save();
			scale(-1, 1,
					mWidth / 2,
					mHeight / 2);
			super.drawText(text, mWidth - x - paint.measureText(text), y, paint);
			restore();
		}

		public void render(Canvas canvas) {
			// Copies the finished frame to the view canvas at the origin with no paint.
			canvas.drawBitmap(canvasBitmap, 0, 0, null);
		}

		public void setReverse(boolean reverse) {
			this.reverse = reverse;
		}

		public void updateSize() {
			// Same reuse rule as the constructor: keep the bitmap while its size matches,
			// otherwise recycle it and allocate one at the new size.
			if (bitmap != null) {
				// There is already a bitmap, recycle if bounds are not the same
				if (mWidth != bitmap.getWidth() ||
						mHeight != bitmap.getHeight()) {
					bitmap.recycle();
					bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
				}
			}
			else {
				bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			}
			canvasBitmap = bitmap;
			setBitmap(canvasBitmap);
		}

		public void releaseBitmap() {
		}
	}

	
	private void init(){
		// Density is read once here and scales every text size, stroke and spacing set below.
		density = getContext().getResources().getDisplayMetrics().density;

		mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWhitePaint.setColor(Color.WHITE);

		mBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBlackPaint.setColor(Color.BLACK);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.GRAY);
		mTextPaint.setTextSize(10 * density);

		mTimelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimelinePaint.setColor(Color.GRAY);
		mTimelinePaint.setStrokeWidth(2 * density);
		mTimelinePaint.setTextSize(10 * density);

		mRainDelayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRainDelayPaint.setColor(Color.DKGRAY);

		// One paint per program; d.program indexes this array, so only program numbers 0 to 5 can
		// be drawn.
		mDatapointPaints = new Paint[6];
		mDatapointPaints[0] = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDatapointPaints[0].setStyle(Paint.Style.FILL_AND_STROKE);
		mDatapointPaints[0].setStrokeWidth(4 * density);
		mDatapointPaints[0].setStrokeCap(Paint.Cap.ROUND);
		// The copies take paint 0's fill style, stroke width and round cap; colours are set after
		// copying so each copy keeps its own.
		for (int i = 1; i < mDatapointPaints.length; i++) {
			mDatapointPaints[i] = new Paint(mDatapointPaints[0]);
		}
		// The overlap paint shares the bar stroke so overlapping bars have the same thickness and
		// caps.
		mOverlapPaint = new Paint(mDatapointPaints[0]);
		
		mDatapointPaints[0].setColor(getResources().getColor(R.color.program_1));
		mDatapointPaints[1].setColor(getResources().getColor(R.color.program_2));
		mDatapointPaints[2].setColor(getResources().getColor(R.color.program_3));
		mDatapointPaints[3].setColor(getResources().getColor(R.color.program_4));
		mDatapointPaints[4].setColor(getResources().getColor(R.color.program_5));
		mDatapointPaints[5].setColor(getResources().getColor(R.color.program_6));
		mOverlapPaint.setColor(Color.argb(0xFF, 0xFF, 0x64, 0x64));

		mRainDelayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRainDelayTextPaint.setColor(mTextPaint.getColor());
		mRainDelayTextPaint.setTextSize(25 * density);

		// Baseline of the ruler line, 30dp from the top; hour labels sit above it and bar rows
		// below it.
		timelineYPos = 30 * density;
		
		timelineSmallTickHeightHalf = 2 * density;
		timelineLargeTickHeightHalf = 4 * density;

		// Start a little ahead of now and show HOURS_PER_WIDTH hours
		startingDate = (long)(System.currentTimeMillis() + 18f * MILLIS_PER_MINUTE);
		// The left edge is 12 minutes before now: at 10:00 startingDate is 10:18, minTime 9:48 and
		// maxTime 15:18.
		minTime = startingDate - MILLIS_PER_HALF_HOUR;
		maxTime = (long)(minTime + HOURS_PER_WIDTH * MILLIS_PER_HOUR);

		// Start of the current week
		Calendar c = Calendar.getInstance();
		// Midnight today, then moved to the locale's first day of the week.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);

		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		startOfWeek = c.getTimeInMillis();

		// Empty until updateController supplies programs.
		datapoints = new ArrayList<DP>();
	}

    // to keep track of the direction that our dragging view is - so we can set the parent to not intercept
    private int checkedDirection = 0;


    /**
     * Bars for the three-day range built by updateDatapoints, ordered by
     * sortOverlappingDatapoints.
     */
    private ArrayList<DP> datapoints;

	/**
	 * Must be called before the first onDraw, which reads the controller on every frame.
	 */
	public void updateController(DIGController controller) {
		this.controller = controller;

		// The same budgets scale durations in addDurationDatapoints and grey out zero-budget days
		// in onDraw.
		digBudgets = controller.getBudget();

        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        rainDelayBegin = c.getTimeInMillis();

        // A delay of 2 days makes the range midnight today to midnight two days later; a delay of
        // 0 leaves begin equal to end, which onDraw reads as no delay.
        c.add(Calendar.DATE, controller.getRainDelay());

        rainDelayEnd = c.getTimeInMillis();

		// Clearing the previous date forces updateDatapoints to rebuild with the new programs and
		// budgets.
		previousUpdateDate = null;

		if(controller.isSystemActive()) {
			mBackgroundColor = Color.WHITE;
		} else {
			// A fixed dark colour fills the view while the system is off.
			mBackgroundColor = Color.argb(0xFF, 0x64, 0x00, 0x00);
		}

		updateDatapoints();

		invalidate();
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	private void updateDatapoints() {
		// Update the datapoints if we need to
		// start one day before the minimum
		LocalDate minDate = LocalDate.fromTimeInMillis(minTime).addDays(STARTING_DAYS_BACK);

		// If we shifted this new date range from the previous one, recalculate.
		if (!minDate.equals(previousUpdateDate)) {
			// Update the previous pointer
			previousUpdateDate = minDate;

			// Clear out the current list
			datapoints.clear();

			// A single-valve controller shows only its first program; other controllers show every
			// program.
			int numPrograms = 1;
			DIGProgram programs[] = controller.getPrograms();

			if (controller.getNumValves() != 1) {
				numPrograms = programs.length;
			}

			// Final minimum date will be 1 day behind
			for (int i = 0; i < numPrograms; i++) {
				DIGProgram program = programs[i];
				// Disabled programs add no bars; addProgramDatapoints checks the same flag again.
				if (!program.isEnabled()) {
					continue;
				}
				for (int j = 0; j < TOTAL_DAYS_FORWARD; j++) {
					LocalDate currentUpdateDate = minDate.addDays(j);
					// The program index becomes the bar's row and paint index in onDraw.
					addProgramDatapoints(currentUpdateDate, i, program);
				}
			}
			// Overlap flags are computed after every program has added its bars, since overlaps
			// cross programs.
			sortOverlappingDatapoints();
		}
	}

	private void addProgramDatapoints(LocalDate date, int programNumber, DIGProgram program) {
        // Each start time in the program runs the full list of durations from that start.
        if (!program.isEnabled() || !isProgramActiveOnDate(program, date)) return;
		// Multiple starts with multiple durations
		// For each start
		for (int start : program.getStartTimes()) {
			// For each duration
			LocalTime currentStart = LocalTime.fromMinuteOfDay(start);
			// A start for which fromMinuteOfDay yields null adds no bars.
			if (currentStart == null) {
				continue;
			}

			addDurationDatapoints(date, currentStart, programNumber, program.getDurations());
		}
	}

	/**
	 * Durations run back to back from the start: each bar begins where the previous one ended, and
	 * its index j is the valve number.
	 */
	private void addDurationDatapoints(LocalDate date, LocalTime start, int programNumber,
			DIGDuration durations[]) {
		// This start and prev are 2 LocalDateTime's
		LocalDateTime newStart = new LocalDateTime(date, start);
		DP prev = null;
		for (int j = 0; j < durations.length; j++) {
			if (durations[j] == null) {
				continue;
			}
			// A chained duration repeats the previous bar's span for valve j, with both ends
			// rounded, and becomes the new previous bar; a chain with no previous bar is dropped.
			if (durations[j].isChained()) {
				if (prev != null) {
					// Render chained, tie this to previous
					prev.rightCircle = true;
					prev = new DP(prev.start, prev.end, j, programNumber, true, true);
					datapoints.add(prev);
				}
				continue;
			}

			// Duration in seconds, scaled by the monthly budget
			int duration = durations[j].getMinutes() * 60
					* digBudgets[date.getMonth() - 1] / 100;
			// Zero and budget-zeroed durations are skipped without moving the next start.
			if (duration <= 0) {
				// Duration has 0 length, don't draw it
				continue;
			}

			if (prev != null) {
				// Previous one is not chained to this one
				prev.rightCircle = false;
			}
			LocalDateTime newEnd = newStart.addSeconds(duration);

			// Only the first bar of a start gets a left cap; the right cap stays on until a
			// following bar clears it.
			prev = new DP(newStart.getTimeInMillis(), newEnd.getTimeInMillis(), j,
					programNumber, prev == null, true);
			newStart = newEnd;
			datapoints.add(prev);
		}
	}

	/**
	 * Decides whether a program runs on a date from its schedule type; unknown types never run.
	 */
	private boolean isProgramActiveOnDate(DIGProgram program, LocalDate date) {
        boolean active = true;

        switch (program.getProgramType()) {
            case DIGProgram.PROGRAM_TYPE_WEEKLY:
                // Weekly, use days of week
                active = program.getDaysOfWeek()[date.getDayOfWeek() - 1];
                break;
            case DIGProgram.PROGRAM_TYPE_EVEN_ODD:
                // Even or odd days
                if(program.isEvenDays()) {
                    if((date.getDay() % 2) != 0) {
                        active = false;
                    }
                } else {
                    // Odd-day programs skip the 31st and 29 February, so they never run on two
                    // calendar days in a row.
                    if((date.getDay() % 2) != 1 || date.getDay() == 31 || (date.getMonth() == 2 && date.getDay() == 29)) {
                        active = false;
                    }
                }
                break;
            case DIGProgram.PROGRAM_TYPE_CYCLICAL:
                // Cyclical, every period days from the start date
                LocalDate startDate = LocalDate.fromTimeInMillis(program.getCyclicalStartDate());
                // Days from the cyclical start date to this date: with start on the 1st and period
                // 3, the program runs on the 1st, 4th, 7th and so on.
                int diff = Dates.difference(startDate, date).getDays();
                // Dates before the start date never run.
                if (diff < 0) {
                    active = false;
                    break;
                }
                if (diff % program.getCyclicalPeriod() != 0) {
                    active = false;
                    break;
                }
                break;
            default:
                active = false;
                return active;
        }
        return active;
	}

	/**
	 * Flags the later-starting bar of each overlapping pair. With equal starts the earlier-listed
	 * bar is flagged. Bars of one program with the same span are chained, not overlapping. This
	 * compares every pair, so it is quadratic.
	 */
	private void sortOverlappingDatapoints() {
		// Sort so that the overlapped datapoints are at the start of the list
		// Go through each one and anything that overlaps with another, set to be overlapped

		for (int i = 0; i < datapoints.size() - 1; i++) {
			DP c = datapoints.get(i);
			for (int j = i + 1; j < datapoints.size(); j++) {
				DP d = datapoints.get(j);
				// A chained copy has the same program and span as the bar it repeats, so the pair
				// is not counted as an overlap.
				if (c.program == d.program && c.start == d.start && c.end == d.end) {
					continue;
				}
				// Bars that only touch, where one starts exactly when the other ends, are not
				// flagged: 10:00 to 10:20 and 10:20 to 10:30 stay normal, but 10:15 to 10:30 would
				// be flagged.
				if (c.start < d.start) {
					if (d.start < c.end) {
						d.isOverlap = true;
					}
				} else {
					if (c.start < d.end) {
						c.isOverlap = true;
					}
				}
			}
		}

		// Sorting after flagging lets onDraw paint overlaps before normal bars.
		Collections.sort(datapoints, mOverlapComparator);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		ReverseTextCanvas rtCanvas = reverseTextCanvas;
		rtCanvas.setReverse(rtlMode);

		if (rtlMode) {
			// The whole frame is mirrored in RTL; the matching restore runs just before the bitmap
			// is copied out.
			rtCanvas.save(); // Call restore to restore invert
			rtCanvas.scale(-1, 1, mWidth / 2, mHeight / 2);
		}

		// Filling the bitmap first clears the previous frame, since the bitmap is reused.
		rtCanvas.drawColor(mBackgroundColor);

		// Draw the date
		String firstDayString = mDateFormatter.formatMillis(minTime);

		// The first date label's width drives the fade-out below.
		float firstDayWidth = mTextPaint.measureText(firstDayString);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(minTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		// Midnight at the start of minTime's day and the next midnight from Calendar.add, so a day
		// with a clock change keeps its true length.
		long firstDayStart = cal.getTimeInMillis();
		cal.add(Calendar.DATE, 1);
		long firstDayEnd = cal.getTimeInMillis();

        if(controller.isSystemActive()) {
            /*===================================================================================/
            //  SYSTEM IS ON
            /===================================================================================*/

            if(controller.isRainSensorActive() && controller.isRainSensed()) {
                // Day 1
                float rdb = (firstDayStart - minTime) * (pixPerHour / MILLIS_PER_HOUR);
                // Time becomes x as (t - minTime) * pixPerHour / MILLIS_PER_HOUR: with pixPerHour
                // 100, a time 90 minutes after minTime is at x 150.
                float rde = (firstDayEnd - minTime) * (pixPerHour / MILLIS_PER_HOUR);
                rtCanvas.drawRect(rdb, 0, rde, mHeight, mRainDelayPaint);
                float rdTextWidth = mRainDelayTextPaint.measureText(rainDetectText);
                // X where the label would start if centred in the view.
                float rdMiddle = (mWidth / 2f) - (rdTextWidth / 2);
                float rdEnd = rdMiddle + rdTextWidth;

                // Vertical centre of the rows: the rest of the height in valve mode, otherwise six
                // rows.
                float rdYCenter = lineStartingY + (valveMode ? mHeight - lineStartingY
                        : Y_SPACE_PER_LINE * 6) / 2;
                // Fixed padding of 150 px, not scaled by density.
                int textPadding = 150;

                // Keeps the label inside the visible part of the band. With a width of 550 and a
                // label 100 wide, the centred label spans 225 to 325; a band starting at 200 puts
                // the label at 350, and a band ending at 300 puts it at 50.
                if (rdb + textPadding > rdMiddle) {
                    rtCanvas.drawText(rainDetectText, rdb + textPadding, rdYCenter,
                            mRainDelayTextPaint);
                } else if (rde - textPadding < rdEnd) {
                    rtCanvas.drawText(rainDetectText, rde - rdTextWidth - textPadding, rdYCenter,
                        mRainDelayTextPaint);
                } else {// rdMiddle > rdb
                    rtCanvas.drawText(rainDetectText, rdMiddle, rdYCenter, mRainDelayTextPaint);
                }

                // Day 2
                long d2b = firstDayEnd;
                // The second band is a fixed 24 hours after the first day's end.
                long d2e = d2b + MILLIS_PER_DAY;
                rdb = (d2b - minTime) * (pixPerHour / MILLIS_PER_HOUR);
                rde = (d2e - minTime) * (pixPerHour / MILLIS_PER_HOUR);
                rtCanvas.drawRect(rdb, 0, rde, mHeight, mRainDelayPaint);
                float rdMiddle2 = (mWidth / 2f) - (rdTextWidth / 2);
                float rdEnd2 = rdMiddle2 + rdTextWidth;

                if (rdb + textPadding > rdMiddle2) {
                    rtCanvas.drawText(rainDetectText, rdb + textPadding, rdYCenter,
                            mRainDelayTextPaint);
                } else if (rde - textPadding < rdEnd2) {
                    rtCanvas.drawText(rainDetectText, rde - rdTextWidth - textPadding, rdYCenter,
                            mRainDelayTextPaint);
                } else {
                    rtCanvas.drawText(rainDetectText, rdMiddle2, rdYCenter,
                            mRainDelayTextPaint);
                }
            }

            // If rain delay
            if (rainDelayBegin != rainDelayEnd) {
                // Draw the rain delay
                // Go through one day at a time
                long from = rainDelayBegin;
                // Walks the delay one day at a time from midnight today and draws only days that
                // intersect the visible window.
                long to = rainDelayBegin + MILLIS_PER_DAY;
                while (true) {
                    if (minTime < to && maxTime > from) {
                        float rdb = (from - minTime) * (pixPerHour / MILLIS_PER_HOUR);
                        float rde = (to - minTime) * (pixPerHour / MILLIS_PER_HOUR);

                        float rainDelayTextWidth = mRainDelayTextPaint.measureText(rainDelayText);
                        rtCanvas.drawRect(rdb, 0, rde, mHeight, mRainDelayPaint);
                        float rdMiddle = (mWidth / 2f) - (rainDelayTextWidth / 2);
                        float rdEnd = rdMiddle + rainDelayTextWidth;

                        float rdYCenter = lineStartingY + (valveMode ? mHeight - lineStartingY
                                : Y_SPACE_PER_LINE * 6) / 2;
                        int textPadding = 150;

                        if (rdb + textPadding > rdMiddle) {
                            rtCanvas.drawText(rainDelayText, rdb + textPadding, rdYCenter,
                                    mRainDelayTextPaint);
                        } else if (rde - textPadding < rdEnd) {
                            rtCanvas.drawText(rainDelayText, rde - rainDelayTextWidth - textPadding,
                                    rdYCenter, mRainDelayTextPaint);
                        } else {// rdMiddle > rdb
                            rtCanvas.drawText(rainDelayText, rdMiddle, rdYCenter,
                                    mRainDelayTextPaint);
                        }


                    }
                    from = to;
                    to += MILLIS_PER_DAY;
                    // The loop stops once the next day would end after rainDelayEnd; with a
                    // two-day delay it draws today and tomorrow, and its body runs at least once.
                    if (to > rainDelayEnd) {
                        break;
                    }
                }
            }

            // if scheduled off dates exist
            DIGScheduledOffDate[] offDates = controller.getScheduledOffDates();
            if(offDates != null && offDates.length > 0) {
                for (int i = 0; i < offDates.length; i++) {
                    // Each off date is placed in minTime's year, with getMonth() passed straight
                    // to Calendar.MONTH, which counts from 0.
                    cal.setTimeInMillis(minTime);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);
                    cal.set(Calendar.MONTH, offDates[i].getMonth());
                    cal.set(Calendar.DATE, offDates[i].getDay());
                    long start = cal.getTimeInMillis();
                    long end = start + MILLIS_PER_DAY;
                    // Only days that intersect the visible window are drawn.
                    if (minTime < end && maxTime > start) {
                        float dayStartX = (start - minTime) * (pixPerHour / MILLIS_PER_HOUR);
                        float dayEndX = (end - minTime) * (pixPerHour / MILLIS_PER_HOUR);

                        float scheduledOffTextWidth = mRainDelayTextPaint.measureText(scheduledOffText);
                        rtCanvas.drawRect(dayStartX, 0, dayEndX, mHeight, mRainDelayPaint);
                        float middle = (mWidth / 2f) - (scheduledOffTextWidth / 2);
                        float end2 = middle + scheduledOffTextWidth;

                        float YCenter = lineStartingY + (valveMode ? mHeight - lineStartingY
                                : Y_SPACE_PER_LINE * 6) / 2;
                        int textPadding = 150;

                        if (dayStartX + textPadding > middle) {
                            rtCanvas.drawText(scheduledOffText, dayStartX + textPadding, YCenter,
                                    mRainDelayTextPaint);
                        } else if (dayEndX - textPadding < end2) {
                            rtCanvas.drawText(scheduledOffText, dayEndX - scheduledOffTextWidth - textPadding,
                                    YCenter, mRainDelayTextPaint);
                        } else {// rdMiddle > rdb
                            rtCanvas.drawText(scheduledOffText, middle, YCenter,
                                    mRainDelayTextPaint);
                        }
                    }
                }
            }

            int[] budgets = controller.getBudget();
            if(budgets != null && budgets.length > 0) {
                cal.setTimeInMillis(minTime);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.clear(Calendar.MINUTE);
                cal.clear(Calendar.SECOND);
                cal.clear(Calendar.MILLISECOND);
                long start = cal.getTimeInMillis();
                long end = start + MILLIS_PER_DAY;

                // if curr month is zero
                if(budgets[cal.get(Calendar.MONTH)] <= 0) {
                    if (minTime < end && maxTime > start) {
                        float day1start = (start - minTime) * (pixPerHour / MILLIS_PER_HOUR);
                        float day1end = (end - minTime) * (pixPerHour / MILLIS_PER_HOUR);

                        float budgetTextWidth = mRainDelayTextPaint.measureText(budgetOffText);
                        rtCanvas.drawRect(day1start, 0, day1end, mHeight, mRainDelayPaint);
                        float middle1 = (mWidth / 2f) - (budgetTextWidth / 2);
                        float end1 = middle1 + budgetTextWidth;

                        float YCenter = lineStartingY + (valveMode ? mHeight - lineStartingY
                                : Y_SPACE_PER_LINE * 6) / 2;
                        int textPadding = 150;

                        if (day1start + textPadding > middle1) {
                            rtCanvas.drawText(budgetOffText, day1start + textPadding, YCenter,
                                    mRainDelayTextPaint);
                        } else if (day1end - textPadding < end1) {
                            rtCanvas.drawText(budgetOffText, day1end - budgetTextWidth - textPadding,
                                    YCenter, mRainDelayTextPaint);
                        } else {// rdMiddle > rdb
                            rtCanvas.drawText(budgetOffText, middle1, YCenter,
                                    mRainDelayTextPaint);
                        }
                    }
                }

                // Moves to the next day, which may be in another month: with minTime on 31 January
                // the second band follows February's budget.
                cal.add(Calendar.HOUR_OF_DAY, 24);

                // if the next day's month is zero
                if(budgets[cal.get(Calendar.MONTH)] <= 0) {
                    // This band has no visibility test; parts outside the bitmap are clipped.
                    start = cal.getTimeInMillis();
                    end = start + MILLIS_PER_DAY;

                    float day2start = (start - minTime) * (pixPerHour / MILLIS_PER_HOUR);
                    float day2end = (end - minTime) * (pixPerHour / MILLIS_PER_HOUR);

                    float budgetTextWidth = mRainDelayTextPaint.measureText(budgetOffText);
                    rtCanvas.drawRect(day2start, 0, day2end, mHeight, mRainDelayPaint);
                    float middle2 = (mWidth / 2f) - (budgetTextWidth / 2);
                    float end2 = middle2 + budgetTextWidth;

                    float YCenter = lineStartingY + (valveMode ? mHeight - lineStartingY
                            : Y_SPACE_PER_LINE * 6) / 2;
                    int textPadding = 150;

                    if (day2start + textPadding > middle2) {
                        rtCanvas.drawText(budgetOffText, day2start + textPadding, YCenter,
                                mRainDelayTextPaint);
                    } else if (day2end - textPadding < end2) {
                        rtCanvas.drawText(budgetOffText, day2end - budgetTextWidth - textPadding,
                                YCenter, mRainDelayTextPaint);
                    } else {// rdMiddle > rdb
                        rtCanvas.drawText(budgetOffText, middle2, YCenter,
                                mRainDelayTextPaint);
                    }
                }
            }

        } else {
            /*===================================================================================/
            //  THE SYSTEM IS OFF
            /===================================================================================*/
            // Draw the system off text on the first day
            float rdb = (firstDayStart - minTime) * (pixPerHour / MILLIS_PER_HOUR);
            // With the system off no bands are drawn, since the background is already dark; only
            // the label goes on each of the two days.
            float rde = (firstDayEnd - minTime) * (pixPerHour / MILLIS_PER_HOUR);

            float systemOffTextWidth = mRainDelayTextPaint.measureText(systemOffText);
            float rdMiddle = (mWidth / 2f) - (systemOffTextWidth / 2);
            float rdEnd = rdMiddle + systemOffTextWidth;

            float rdYCenter = lineStartingY + (valveMode ? mHeight - lineStartingY
                    : Y_SPACE_PER_LINE * 6) / 2;
            int textPadding = 150;

            if (rdb + textPadding > rdMiddle) {
                rtCanvas.drawText(systemOffText, rdb + textPadding, rdYCenter,
                        mRainDelayTextPaint);
            } else if (rde - textPadding < rdEnd) {
                rtCanvas.drawText(systemOffText, rde - systemOffTextWidth - textPadding, rdYCenter,
                        mRainDelayTextPaint);
            } else {// rdMiddle > rdb
                rtCanvas.drawText(systemOffText, rdMiddle, rdYCenter, mRainDelayTextPaint);
            }

            // Draw the system off text on the second day
            long d2b = firstDayEnd;
            long d2e = d2b + MILLIS_PER_DAY;
            rde = (d2e - minTime) * (pixPerHour / MILLIS_PER_HOUR);
            float rdMiddle2 = (mWidth / 2f) - (systemOffTextWidth / 2);
            float rdEnd2 = rdMiddle2 + systemOffTextWidth;

            // The second day's start x is computed inline from the next midnight.
            if ((d2b - minTime) * (pixPerHour / MILLIS_PER_HOUR) + textPadding > rdMiddle2) {
                rtCanvas.drawText(systemOffText, (d2b - minTime) * (pixPerHour / MILLIS_PER_HOUR) + textPadding,
                        rdYCenter, mRainDelayTextPaint);
            } else if (rde - textPadding < rdEnd2) {
                rtCanvas.drawText(systemOffText, rde - systemOffTextWidth - textPadding,
                        rdYCenter, mRainDelayTextPaint);
            } else {// rdMiddle > rdb
                rtCanvas.drawText(systemOffText, rdMiddle2, rdYCenter,
                        mRainDelayTextPaint);
            }



        }

		// Draw the timeline
		rtCanvas.drawLine(
				0,
				timelineYPos,
				mWidth,
				timelineYPos,
				mTimelinePaint);

		// X of the next midnight, where the second date label starts.
		float secondDayOffset = (firstDayEnd - minTime)
				* (pixPerHour / MILLIS_PER_HOUR);
		// The first label fades as the second approaches: with a label 80 wide and the midnight at
		// x 100, alpha is 20 / 40 * 255 = 127, and below x 80 it is hidden.
		if ((secondDayOffset - firstDayWidth) < (firstDayWidth / 2)) {
			// Fade out automatically!
			if (secondDayOffset < firstDayWidth) {
				mTextPaint.setAlpha(0);
			} else {
				mTextPaint.setAlpha((int)((secondDayOffset - firstDayWidth) / (firstDayWidth / 2) * 255));
			}
		}
		// The baseline equals the text size, so the label hugs the top; valveColRight shifts it
		// past the valve column.
		rtCanvas.drawText(firstDayString, 15 + valveColRight,
				mTextPaint.getTextSize(), mTextPaint);

		// mTextPaint is shared, so its alpha is reset before the second label.
		mTextPaint.setAlpha(255);

		// The second label shows the date one day after minTime, placed at the next midnight.
		rtCanvas.drawText(mDateFormatter.formatMillis(minTime + MILLIS_PER_DAY),
				15 + secondDayOffset + valveColRight,
				mTextPaint.getTextSize(), mTextPaint);

		// Start at the half hour mark before the rounded minimum time
		// Rounds minTime down to a half-hour boundary. For example, 10:47 becomes 10:30, so the
		// first tick is at or left of the edge.
		long time = MILLIS_PER_HALF_HOUR * ((minTime + MILLIS_PER_HALF_HOUR) / MILLIS_PER_HALF_HOUR) - MILLIS_PER_HALF_HOUR;

        // Ticks alternate half and full hours, so the parity of the first tick decides where the
        // labelled large ticks fall.
        boolean largeTick = time % MILLIS_PER_HOUR == 0;
        float x = (time - minTime) * (pixPerHour / (float)MILLIS_PER_HOUR);
		// Twelve ticks at half-hour steps cover six hours from the first tick, enough to span the
		// 5.5-hour view.
		for (int i = 0; i <= HOURS_PER_WIDTH * 2; i++) {
            if(largeTick) {
                String text = mTimeFormatter.formatMillis(time);
                float textWidth = mTimelinePaint.measureText(text);
                rtCanvas.drawLine(x, timelineYPos - timelineLargeTickHeightHalf, x, timelineYPos + timelineLargeTickHeightHalf, mTimelinePaint);
                // Each hour label is centred over its tick and sits above the ruler line.
                rtCanvas.drawText(text, x - (textWidth/2.0f), timelineYPos - (timelineLargeTickHeightHalf * 2), mTimelinePaint);
            } else {
                rtCanvas.drawLine(x, timelineYPos - timelineSmallTickHeightHalf, x, timelineYPos + timelineSmallTickHeightHalf, mTimelinePaint);
            }
            largeTick = !largeTick;
            time += MILLIS_PER_HALF_HOUR;
            x += pixPerHour/2f;
		}

		// Loop through the datapoints and draw each one that is on screen
		if(controller.isSystemActive()) {
            // Bars are drawn only while the system is active.
            if (datapoints != null && datapoints.size() > 0) {
                cal.setTimeInMillis(minTime);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.clear(Calendar.MINUTE);
                cal.clear(Calendar.SECOND);
                cal.clear(Calendar.MILLISECOND);
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                // startOfWeek is refreshed from minTime but no drawing below reads it.
                startOfWeek = cal.getTimeInMillis();

                int[] budgets = controller.getBudget();

                for (int i = 0; i < datapoints.size(); i++) {
                    DP d = datapoints.get(i);

                    // Skip datapoints during a rain delay, a scheduled off date
                    // or a month with a zero budget
                    boolean drawBox = true;
                    // A bar whose start lies inside the rain delay is hidden; otherwise it is
                    // checked against the off dates and the month's budget. Only the start is
                    // tested, so a bar starting before the delay is still drawn.
                    if (rainDelayBegin == rainDelayEnd || d.start < rainDelayBegin || d.start >= rainDelayEnd) {

                        // check scheduled off dates
                        DIGScheduledOffDate[] offDates = controller.getScheduledOffDates();
                        boolean offContinue = false;
                        for (int j = 0; j < offDates.length; j++) {
                            // Each off date is placed in the bar's own year before the bar's start
                            // is compared with that day.
                            cal.setTimeInMillis(d.start);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.clear(Calendar.MINUTE);
                            cal.clear(Calendar.SECOND);
                            cal.clear(Calendar.MILLISECOND);
                            cal.set(Calendar.MONTH, offDates[j].getMonth());
                            cal.set(Calendar.DATE, offDates[j].getDay());
                            long start = cal.getTimeInMillis();
                            long end = start + MILLIS_PER_DAY;
                            if (d.start >= start && d.start < end) {
                                offContinue = true;
                                break;
                            }
                        }

                        // check the monthly budget
                        cal.setTimeInMillis(d.start);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.clear(Calendar.MINUTE);
                        cal.clear(Calendar.SECOND);
                        cal.clear(Calendar.MILLISECOND);
                        // A bar in a zero-budget month is hidden.
                        if (budgets[cal.get(Calendar.MONTH)] <= 0) {
                            offContinue = true;
                        }

                        if (offContinue) {
                            drawBox = false;
                        }

                    } else if (d.start >= rainDelayBegin && d.start < rainDelayEnd) {
                        // This is being watered during a rain delay
                        drawBox = false;
                    }

                    if (drawBox) {
                        float startX = (d.start - minTime) / (float) MILLIS_PER_HOUR * pixPerHour;
                        float endX = (d.end - minTime) / (float) MILLIS_PER_HOUR * pixPerHour;

                        // Bars entirely left or right of the view are skipped.
                        if (endX < 0 || startX > mWidth) {
                            // Off screen
                            continue;
                        }

                        // The row is the valve index in valve mode and the program index
                        // otherwise.
                        float yPos = lineStartingY
                                + (Y_SPACE_PER_LINE * (valveMode ? d.valve : d.program));

                        if (d.isOverlap) {
                            // In valve mode overlapping bars are not drawn at all; in program mode
                            // they use the overlap colour.
                            if (!valveMode) {
                                if(d.leftCircle) {
                                    // Insetting by a quarter row equals the round cap's radius
                                    // (stroke 4dp, row 8dp), so the rounded end stays inside the
                                    // bar's time span.
                                    startX += Y_SPACE_PER_LINE / 4f;
                                }
                                if(d.rightCircle) {
                                    endX -= Y_SPACE_PER_LINE / 4f;
                                }
                                rtCanvas.drawLine(startX, yPos + (Y_SPACE_PER_LINE / 2f), endX, yPos + (Y_SPACE_PER_LINE / 2f), mOverlapPaint);

                            }
                        } else {
                            // Valve mode insets both ends of every bar, so consecutive valves show
                            // separate rounded ends.
                            if (d.leftCircle || valveMode) {
                                startX += Y_SPACE_PER_LINE / 4f;
                            }
                            if (d.rightCircle || valveMode) {
                                endX -= Y_SPACE_PER_LINE / 4f;
                            }
                            rtCanvas.drawLine(startX, yPos + (Y_SPACE_PER_LINE / 2f), endX, yPos + (Y_SPACE_PER_LINE / 2f), mDatapointPaints[d.program]);

                        }
                    }
                }
            }
        }

		if (valveMode) {
			// The valve labels use 90% of the row height.
			mBlackPaint.setTextSize(Y_SPACE_PER_LINE * 0.9f);
			String valveText = valveColumnText;
			float valveWidth = mBlackPaint.measureText(valveText);
			float firstValveY = lineStartingY;
			// The white column covers bars under it; valveColRight is reassigned here, so the date
			// labels drawn earlier in this frame used the previous value.
			rtCanvas.drawRect(0, 0, valveColRight = valveWidth + 10, mHeight,
					mWhitePaint);
			rtCanvas.drawText(valveText, (valveColRight / 2) - (valveWidth / 2),
					firstValveY, mBlackPaint);

			for (int i = 1; i <= controller.getNumValves(); i++) {
				valveText = i + "";
				valveWidth = mBlackPaint.measureText(valveText);
				// Valve i's baseline is 5 px above the bottom of row i - 1, which matches the
				// zero-based d.valve rows.
				rtCanvas.drawText(valveText, (valveColRight / 2) - (valveWidth / 2),
						lineStartingY + (Y_SPACE_PER_LINE * i) - 5, mBlackPaint);
			}
		}

		if (rtlMode) {
			// Balances the mirror save made at the top of onDraw.
			rtCanvas.restore();
		}
		// Only this copy reaches the screen; everything above drew into the bitmap.
		rtCanvas.render(canvas);
	}

	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh) {
		// Width and height must be stored before the canvas is created or resized, since both read
		// them.
		mWidth = width;
		mHeight = height;
		
		// A width of 1100 px gives 200 px per hour, and the same width caps flings at 110 px per
		// millisecond.
		pixPerHour = width / HOURS_PER_WIDTH;
		// Rows start 8dp below the ruler line, past the large ticks.
		lineStartingY = timelineYPos + (timelineLargeTickHeightHalf * 2.0f);
		maxVelocity = width / 10.0f;
		if (reverseTextCanvas == null) {
			reverseTextCanvas = new ReverseTextCanvas();
		}
		else {
			reverseTextCanvas.updateSize();
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The width always follows the parent; only the height is chosen here.
        int drawWidth = parentWidth;
        int drawHeight = parentHeight;

        // For wrap_content, the height is the ruler, its large tick and six rows, as lineStartingY
        // places them. At density 2 that is 60 + 16 + 96 = 172 px.
        if (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST) {
            // Room for the timeline and six program lines
            drawHeight = (int)(timelineYPos + (timelineLargeTickHeightHalf * 2.0f) + (Y_SPACE_PER_LINE * 6));
        }
        setMeasuredDimension(drawWidth, drawHeight);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// The down point is the reference for deciding whether the drag is horizontal.
			downXValue = event.getX();
			downYValue = event.getY();
			checkedDirection = 0;

		} else if(event.getAction() == MotionEvent.ACTION_MOVE){
			// For the first five moves, a mostly horizontal drag stops the parent from
			// intercepting the gesture, so an enclosing scroll container does not take it over.
			if(checkedDirection < 5){
				checkedDirection++;
				float currentX = event.getX();
				float currentY = event.getY();
				if(Math.abs(downXValue - currentX) > Math.abs(downYValue - currentY)){
					//left/right
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}

			isDragging = true;
			long ts = System.currentTimeMillis();
			// lastX is updated on every event, down included, so the first move measures from the
			// down point.
			float distanceDiff = event.getX() - lastX;
			// In RTL the drawing is mirrored, so the delta is negated to keep content moving with
			// the finger.
			if (rtlMode) {
				distanceDiff = -distanceDiff;
			}
			moveByDelta(distanceDiff);

			// Calculate velocity
			float millis = (float)(ts - lastMoveTs);
			// Velocity is the delta per millisecond since the previous move, clamped to
			// ±maxVelocity. Moves within the same millisecond give no velocity.
			velocityX = millis > 0 ? distanceDiff / millis : 0;

			if (velocityX > maxVelocity || velocityX < -maxVelocity) {
				// Keeps the sign and limits the size, so a fast flick flings at most maxVelocity
				// pixels per millisecond.
				velocityX = Math.signum(velocityX) * maxVelocity;
			}

			lastMoveTs = ts;
			// The fling measures its first step from the last move.
			lastUpdateVelocity = ts;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			isDragging = false;

			// After release, flingTick runs every 10 ms on the main thread until updateVelocity
			// returns false. A release during a fling restarts it, so only one fling runs.
			removeCallbacks(flingTick);
			postDelayed(flingTick, 10);
		}
		lastX = event.getX();
		// Consuming every event, down included, is what makes the view receive the following moves
		// and the release.
		return true;
	}

	/**
	 * One fling tick, posted again while updateVelocity says scrolling should continue.
	 */
	private final Runnable flingTick = new Runnable() {
		@Override
		public void run() {
			// Each tick scrolls once and reposts itself until updateVelocity returns false.
			if (updateVelocity()) {
				postDelayed(this, 10);
			}
		}
	};

	/**
	 * Updates the velocity
	 * @return whether scrolling should continue
	 */
	private boolean updateVelocity() {
		if (isDragging) {
			// A new drag stops any running fling.
			return false;
		}

		// Stop once the velocity is negligible
		if ((velocityX > 0 && velocityX < 0.01) || (velocityX < 0 && velocityX > -0.01)) {
			velocityX = 0;
		}

		if (velocityX == 0) {
			return false;
		}

		long currentTime = System.currentTimeMillis();
		// The velocity is in pixels per millisecond, so the distance is it times the time passed.
		float distance = velocityX * (float) (currentTime - lastUpdateVelocity);

		// flingTick runs on the main thread, where the view may be changed.
		moveByDelta(distance);

		this.lastUpdateVelocity = currentTime;
		// Speed decays 5% per tick; from 2 px/ms it falls below the 0.01 cut-off after about 103
		// ticks, roughly a second at 10 ms each.
		this.velocityX *= 0.95f;

		// A tick within the same millisecond moves nothing and also ends the fling.
		return distance == 0 ? false : true;
	}

	/**
	 * Handles shifting by a delta pixels
	 * Updates the min and max timestamps and the xOffset, then redraws
	 * @param xlat the number of pixels to shift horizontal
	 */
	private void moveByDelta(float xlat) {
		// get dif as a percent of pixPerHour
		// multiply that percent by number of ms in an hour
		long milli = (long)((xlat / pixPerHour) * MILLIS_PER_HOUR);

		timeOffset -= milli;
		minTime -= milli;
		maxTime -= milli;
		xOffset -= xlat;

		// Try to update data for the new range
		updateDatapoints();
		invalidate();
	}

	private boolean valveMode = false;

	public void setValveMode(boolean valveMode) {
		// Valve mode lays bars out by valve rather than by program and adds a labelled column on
		// the left.
		this.valveMode = valveMode;
		if (this.valveMode) {
			// Determine the column width
			mBlackPaint.setTextSize(Y_SPACE_PER_LINE * 0.9f);
			float valveWidth = mBlackPaint.measureText(valveColumnText);
			valveColRight = valveWidth + 10;
		}
		else {
			valveColRight = 0;
		}
		// postInvalidate lets this be called from a thread other than the UI thread.
		postInvalidate();
	}

	public void updateStrings(String sysOffString, String rainDelayString,
			String valveColumnString, String scheduledOffTextString) {
		// Replaces four labels; the budget-off and rain-detected labels stay as loaded from
		// resources.
		this.systemOffText = sysOffString;
		this.rainDelayText = rainDelayString;
		this.valveColumnText = valveColumnString;
		this.scheduledOffText = scheduledOffTextString;
		postInvalidate();
	}

	/**
	 * Default labels come from resources when the view is constructed, until updateStrings
	 * replaces them.
	 */
	private String rainDelayText = getContext().getString(R.string.graph_rain_delay);
	private String systemOffText = getContext().getString(R.string.graph_system_off);
	private String scheduledOffText = getContext().getString(R.string.graph_scheduled_off);
	private String budgetOffText = getContext().getString(R.string.budget_off);
	private String valveColumnText = getContext().getString(R.string.graph_valve);
	private String rainDetectText = getContext().getString(R.string.graph_rain_detected);
	/**
	 * Right edge of the valve column in pixels; 0 when valve mode is off.
	 */
	private float valveColRight;
	private float downXValue;
	private float downYValue;

	private boolean rtlMode = false;

	/**
	 * One bar: start and end in epoch millis, the valve index from its duration slot, the program
	 * index, whether each end is rounded and inset, and whether sortOverlappingDatapoints flagged
	 * it.
	 */
	class DP {
		DP(long s, long e, int v, int p, boolean left, boolean right) {
			start = s;
			end = e;
			valve = v;
			program = p;
			leftCircle = left;
			rightCircle = right;
		}
		long start;
		long end;
		int valve;
		int program;
		boolean leftCircle;
		boolean rightCircle;
		boolean isOverlap;
	}

	public long getMinTime(){
		return minTime;
	}

	public void setMinTime(long m){
		// Resets the window to exactly HOURS_PER_WIDTH hours from m; timeOffset and xOffset are
		// left unchanged.
		minTime = m;
		maxTime = (long)(m + (HOURS_PER_WIDTH * MILLIS_PER_HOUR));

		// A jump to another date rebuilds the bars before the redraw.
		updateDatapoints();
		postInvalidate();
	}
}
