/*
 * Lets a decorated fragment receive the int payload of the message manager's broadcasts through a
 * Callback. The receiver is registered on the fragment's activity when the Builder builds the
 * decorator and again on each resume, and unregistered on pause. mRegistered keeps the two calls
 * paired. Values below -1 are not forwarded.
 */
package com.jalsatra.btt.fragment.decorator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalsatra.btt.api.highlevel.DIGMessageManager;
import com.jalsatra.btt.fragment.DecoratedFragment;

/**
 * Simple broadcast listening "decorator" for decorated fragments
 */
public class BroadcastFragmentDecorator extends BaseFragmentDecorator {

    private static final String TAG = "BroadcastFragmentDctr";

    public interface Callback {
        void onBroadcast(int message);
    }


    private DecoratedFragment mDecoratedFragment;
    /**
     * True while the receiver is registered with the activity; register and unregister check it so
     * neither acts twice in a row.
     */
    private boolean mRegistered;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(DIGMessageManager.ACTION_MESSAGE.equals(action)) {
                // -2 is what getIntExtra returns for a missing extra, so the check below drops it;
                // for example -1 or 0 is passed on, while -2 is not.
                int message = intent.getIntExtra(DIGMessageManager.EXTRA_MESSAGE, -2);
                if(message >= -1) {
                    onBroadcast(message);
                }
            }
        }
    };
    private Callback mCallback;

    protected BroadcastFragmentDecorator(DecoratedFragment decoratedFragment) {
        mCallback = null;
        mRegistered = false;
        mDecoratedFragment = decoratedFragment;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public static Builder with(DecoratedFragment fragment) {
        return new Builder(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        register();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregister();
    }

    /**
     * A null callback, the Builder's default, means broadcasts are received but discarded.
     */
    private void onBroadcast(int message) {
        if(mCallback != null)
            mCallback.onBroadcast(message);
    }

    private void register() {
        if(!mRegistered) {
            // Returns without setting the flag when the fragment has no activity yet, so a later
            // resume can still register.
            if(mDecoratedFragment.getActivity() == null)
                return;

            mRegistered = true;

            // Android 14 and later expect runtime-registered receivers to state whether they are
            // exported; not exported limits delivery to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mDecoratedFragment.getActivity().registerReceiver(
                        mBroadcastReceiver,
                        new IntentFilter(DIGMessageManager.ACTION_MESSAGE),
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                mDecoratedFragment.getActivity().registerReceiver(
                        mBroadcastReceiver,
                        new IntentFilter(DIGMessageManager.ACTION_MESSAGE)
                );
            }
        }
    }

    private void unregister() {
        if(mRegistered) {
            mRegistered = false;
            mDecoratedFragment.getActivity().unregisterReceiver(mBroadcastReceiver);
        }
    }

    public static final class Builder {
        private DecoratedFragment mFragment;
        private Callback mCallback;

        Builder(DecoratedFragment fragment) {
            mCallback = null;
            mFragment = fragment;
        }

        public Builder callback(Callback callback) {
            mCallback = callback;
            return this;
        }

        public BroadcastFragmentDecorator decorate() {
            BroadcastFragmentDecorator decorator = new BroadcastFragmentDecorator(
                    mFragment
            );
            // The callback is set before registering, so any broadcast arriving after registration
            // reaches it.
            decorator.setCallback(mCallback);

            // auto register
            decorator.register();

            // Include in decoration chain
            mFragment.addDecorator(decorator);
            return decorator;
        }
    }
}
