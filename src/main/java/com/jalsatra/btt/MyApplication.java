/*
 * Holds app-wide state: a static reference to the running application, the active DIGController,
 * compile-time debug settings, and a watcher that turns the close-system-dialogs broadcast into
 * home-button callbacks. ControllerImage starts the watcher before opening the camera, and both
 * callbacks ask MainActivity.self to attempt a camera disconnect. HomeWatcher needs
 * setOnHomePressedListener before startWatch, because the receiver is created there.
 * stopHomeWatcher needs startHomeWatcher to have run first.
 */
package com.jalsatra.btt;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalsatra.btt.api.highlevel.DIGController;

import java.util.Locale;

public class MyApplication extends Application {
    public static final boolean DEBUG_ENABLED = false;
    /**
     * Compile-time constants; DEBUG_MODE picks one of the DebugMode values.
     */
    public static final DebugMode DEBUG_MODE = DebugMode.NORMAL;

    public enum DebugMode {
        NORMAL,
        FAILED,
        DENIED,
        PERMANENT_DENIED
    }

    /**
     * Null until setActiveController is called.
     */
    private DIGController activeController;

    public void setActiveController(DIGController activeController) {
        this.activeController = activeController;
    }

    public DIGController getActiveController() {
        return activeController;
    }

    public static MyApplication self;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so static helpers can reach the application through getInstance; before
        // onCreate runs, getInstance returns null.
        self = this;
    }


    // Home Button stuff


    HomeWatcher mHomeWatcher;


    public void startHomeWatcher() {
        try {
            // Each call builds and registers a new watcher and receiver, replacing the reference
            // to any earlier one.
            mHomeWatcher = new HomeWatcher(this);
            mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    if (MainActivity.self != null) {
                        MainActivity.self.attemptCameraDisconnect();
                    }
                }

                @Override
                public void onHomeLongPressed() {
                    if (MainActivity.self != null) {
                        MainActivity.self.attemptCameraDisconnect();
                    }
                }
            });

            mHomeWatcher.startWatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopHomeWatcher() {
        // Requires startHomeWatcher to have run, since mHomeWatcher is only assigned there.
        mHomeWatcher.stopWatch();
    }

    public static MyApplication getInstance() {
        return self;
    }


    public Locale getStringLocale() {
        // Builds the locale from the language, country and variant string resources, so it follows
        // the app's localized resources rather than the device default.
        return new Locale(getResources().getString(R.string.language), getResources().getString(R.string.country), getResources().getString(R.string.variant));
    }



    // home button watcher

    public class HomeWatcher {
        static final String TAG = "hg";
        private Context mContext;
        private IntentFilter mFilter;
        private OnHomePressedListener mListener;
        private InnerReceiver mReceiver;

        public HomeWatcher(Context context) {
            mContext = context;
            mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }

        /**
         * set an OnHomePressedListener object, implements its two callback methods
         */
        public void setOnHomePressedListener(OnHomePressedListener listener) {
            mListener = listener;
            // The receiver is created here and not in the constructor, so startWatch registers
            // nothing unless a listener was set first.
            mReceiver = new InnerReceiver();
        }

        /**
         * start watch
         */
        public void startWatch() {
            if (mReceiver != null) {
                // From API 34 the not-exported flag is passed, so other apps cannot deliver
                // broadcasts to this receiver; older versions use the overload without flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
                }
                else {
                    mContext.registerReceiver(mReceiver, mFilter);
                }
            }
        }

        /**
         * stop watch
         */
        public void stopWatch() {
            try{
                if (mReceiver != null) {
                    mContext.unregisterReceiver(mReceiver);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Receives the ACTION_CLOSE_SYSTEM_DIALOGS broadcast, which is sent
         * when the home button is pressed or long pressed, or recent apps is opened.
         */
        class InnerReceiver extends BroadcastReceiver {
            final String SYSTEM_DIALOG_REASON_KEY = "reason";
            final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
            final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
            final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
            final String SYSTEM_DIALOG_REASON_LONG_PRESS = "assist";

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        // The reason extra names the system action that closed the dialogs. A null
                        // reason, or one without a case such as globalactions, is ignored.
                        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                        if (reason != null) {
                            if (mListener != null) {
                                switch (reason) {
                                    case SYSTEM_DIALOG_REASON_HOME_KEY:
                                        mListener.onHomePressed();
                                        break;
                                    // Opening recent apps is reported the same way as a long home
                                    // press.
                                    case SYSTEM_DIALOG_REASON_RECENT_APPS:
                                        // fall through
                                    case SYSTEM_DIALOG_REASON_LONG_PRESS:
                                        mListener.onHomeLongPressed();
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

}
