package com.jalsatra.btt.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGMessageManager;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.fragment.decorator.BackActionFragmentDecorator;
import com.jalsatra.btt.fragment.decorator.BroadcastFragmentDecorator;
import com.jalsatra.btt.fragment.decorator.InfoFragmentDecorator;
import com.jalsatra.btt.presenter.ProgramView;
import com.jalsatra.btt.widget.ScheduleOverviewView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends DecoratedFragment
{
    private static final String TAG = "HomeFragment";
    private static final String KEY_INTERACTABLE = "interactable";
    private static final String KEY_UPDATED = "updated";

    private ProgramView mProgramView;
    private ScheduleOverviewView mScheduleOverviewView;

    private Timer mLoadingTimer;

    /**
     * Instance fields survive view recreation while the fragment sits on the back stack.
     * scheduleOverviewMinTime is saved in onPause and restored in onCreateView; 0 means nothing
     * has been saved.
     */
    private long scheduleOverviewMinTime; // The minimum horizontal time of schedule overview
    private boolean programMode = true;  // When true, show program view, otherwise show valve view

    /** @return A new instance of {@code HomeFragment} */
    public static HomeFragment newInstance(boolean interactable)
    {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(KEY_INTERACTABLE, interactable);
        // The toast flag mirrors interactable, so only interactable instances show the "time/date
        // updated" toast, once, on their first view creation.
        args.putBoolean(KEY_UPDATED, interactable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If the loading timer is still active, check if the controller has loaded the programs.
     * If the programs have loaded, cancel the timer and enable the program view immediately.
     * @param controller the {@code DIGController} to be checked
     */
    private void checkLoaded(DIGController controller)
    {
        // Check if the controller finished loading using the mLoadingTimer as a flag
        if (mLoadingTimer != null && controller.hasLoadedPrograms())
        {
            // A non-null mLoadingTimer means the view is still waiting for programs. Clearing it
            // makes later calls, from broadcasts or the timer, do nothing.
            mLoadingTimer.cancel();
            mLoadingTimer = null;

            // Enable the program view
            mProgramView.setInteractable(true);
            mProgramView.updatePrograms(controller.getPrograms());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Defaults to interactable when the argument is absent.
        boolean interactable = getArguments().getBoolean(KEY_INTERACTABLE, true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        final DIGController controller = MyApplication.getInstance().getActiveController();

        // Schedule overview
        mScheduleOverviewView = view.findViewById(R.id.schedule_overview).findViewById(R.id.view);
        mScheduleOverviewView.updateController(controller);

        mProgramView = new ProgramView(getContext(), view.findViewById(R.id.program_view), controller.getNumValves());

        // Disable the program view until we're sure it's loaded
        mProgramView.setInteractable(false);

        // Programs are shown while disabled. A non-interactable view never starts the timer, so it
        // stays read-only.
        mProgramView.updatePrograms(controller.getPrograms());

        if (interactable)
        {
            // Start a timer to allow the programs to load in the background before enabling the program view
            mLoadingTimer = new Timer();
            // Fallback: after 3000 ms (3 s) the view is enabled even if loading never finished.
            // This runs on the Timer thread, so the work is posted to the main looper, where
            // checkLoaded and onPause also clear mLoadingTimer.
            mLoadingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Refresh the programs on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadingTimer == null) {
                                return;
                            }
                            mProgramView.setInteractable(true);
                            mLoadingTimer.cancel();
                            mLoadingTimer = null;

                            mProgramView.updatePrograms(controller.getPrograms());
                        }
                    });
                }
            }, 3000);
            // Enables the view at once if the programs loaded before the timer was created.
            checkLoaded(controller);
        }

        // Tapping for a picture is offered only when the connection status equals 6.
        InfoFragmentDecorator.with(this, R.id.device_info)
                .controller(controller)
                .tapForPicture(DIGSDK.getConnectionStatus() == DIGSDK.STATUS_CONNECTED)
                .displayConnection(interactable) // If this view is not meant to be interactable, connection status shouldn't be displayed
                .displayPower(interactable) // And same for power...
                .decorate();

        // Decorate the fragment with a broadcast receiver
        BroadcastFragmentDecorator.with(this)
                .callback(new BroadcastFragmentDecorator.Callback()
                {
                    @Override
                    public void onBroadcast(int message)
                    {
                        // Codes 3 and 4 refresh the programs and may end the loading wait, then
                        // fall through to refresh the overview. Codes 6 and 8 refresh only the
                        // overview. Other codes are ignored.
                        switch (message)
                        {
                            case DIGMessageManager.PROGRAMS_UPDATED: // falls through
                            case DIGMessageManager.VALVE_DURATIONS_UPDATED:
                                mProgramView.updatePrograms(controller.getPrograms());
                                checkLoaded(controller); // falls through
                            case DIGMessageManager.SCHEDULED_OFF_TIMES_UPDATED: // falls through
                            case DIGMessageManager.SENT_PROGRAM_UPDATE_COMMAND:
                                mScheduleOverviewView.updateController(controller); break;
                        }
                    }
                })
                .decorate();

        // Set up the expand button...
        final ImageView expandButton = view.findViewById(R.id.expand_button);
        // The initial state comes from programMode, so a recreated view keeps the mode chosen
        // before. Program mode also scrolls back to the top.
        if (programMode)
        {
            // Show programs
            expandButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.expand_off, null));
            mScheduleOverviewView.setValveMode(false);
            ScrollView scrollView = view.findViewById(R.id.home_scroll);
            scrollView.smoothScrollTo(0, 0);
        }
        else
        {
            // Show valves
            expandButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.expand_on, null));
            mScheduleOverviewView.setValveMode(true);
        }

        // With one valve the button is INVISIBLE, so it keeps its layout space, and the mode
        // cannot be toggled.
        if (controller.getNumValves() > 1)
        {
            // Show expand button when the controller has more than one valve
            expandButton.setVisibility(View.VISIBLE);
            expandButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    programMode = !programMode;
                    if (programMode)
                    {
                        // Show programs
                        expandButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.expand_off, null));
                        mScheduleOverviewView.setValveMode(false);
                        ScrollView scrollView = view.findViewById(R.id.home_scroll);
                        scrollView.smoothScrollTo(0, 0);
                    }
                    else
                    {
                        // Show valves
                        expandButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.expand_on, null));
                        mScheduleOverviewView.setValveMode(true);
                    }
                }
            });
        }
        else
        {
            // Hide the expand button when the controller has a single valve
            expandButton.setVisibility(View.INVISIBLE);
        }

        // On screens at least 600dp tall, block scrolling while in program mode if the scroll view is tall enough
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: 1920 px at density 3.0 gives 640 dp, so the touch listener is installed.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        if (dpHeight >= 600) { view.findViewById(R.id.home_scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If we return TRUE, then the scroll will not be allowed
                View scroll = view.findViewById(R.id.home_scroll);
                float height = scroll.getMeasuredHeight() / getContext().getResources().getDisplayMetrics().density;
                // Returning true consumes the touch, so the scroll view does not scroll. Example:
                // 600 px measured at density 3.0 gives 200 dp, which blocks scrolling in program
                // mode.
                return height >= 189 && programMode;
            }
        }); }

        // Attach a back-action fragment decorator
        BackActionFragmentDecorator.with(this, interactable? R.string.home : R.string.last_seen_info).decorate();


        // Place minimum time back at minimum time (if there is one).
        if(scheduleOverviewMinTime > 0)
        {
            mScheduleOverviewView.setMinTime(scheduleOverviewMinTime);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // When the program view is not inside the scroll view, the schedule overview is laid out separately
        if (view.findViewById(R.id.home_scroll).findViewById(R.id.program_view) == null)
        {
            // Wait for the layout to be complete, then stretch the schedule overview to fill the remaining height
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removed first so the resize runs once. Setting new layout params triggers
                    // another layout pass.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Example: a scroll view height of 1200 with the overview at x 0, y 400 gives
                    // a height of 800.
                    int bottomSpace = (int)(view.findViewById(R.id.home_scroll).getHeight() - mScheduleOverviewView.getY());

                    // Create a new instance
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mScheduleOverviewView.getLayoutParams());
                    params.height = bottomSpace;
                    mScheduleOverviewView.setLayoutParams(params);
                }
            });
        }

        // The flag is cleared in the arguments so the toast is not shown again when the view is
        // recreated.
        if (getArguments().getBoolean(KEY_UPDATED))
        {
            // Show a toast indicating that datetime was updated
            Toast.makeText(getContext(), R.string.time_date_updated, Toast.LENGTH_SHORT).show();

            Bundle args = getArguments();
            args.putBoolean(KEY_UPDATED, false);
            setArguments(args);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stop the fragment from responding to further loading events
        if (mLoadingTimer != null)
        {
            // Once cancelled here, neither the timer nor checkLoaded will enable this view's
            // program list. Only a new view starts another timer.
            mLoadingTimer.cancel();
            mLoadingTimer = null;
        }

        // Save the minimum time of the schedule overview view.
        this.scheduleOverviewMinTime = mScheduleOverviewView.getMinTime();
    }
}
