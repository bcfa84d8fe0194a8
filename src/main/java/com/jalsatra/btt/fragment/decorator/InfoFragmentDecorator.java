/*
 * Builds a DeviceInfoView inside the decorated fragment's layout and keeps it showing a
 * controller's state. bind creates the view lazily once the fragment has a view of its own. The
 * setters store their flags and push them to the view if it already exists, so they work before or
 * after binding. On each resume the decorator binds, redraws from the controller and registers a
 * receiver that refreshes the view for four message types; on pause it unregisters.
 */
package com.jalsatra.btt.fragment.decorator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGMessageManager;
import com.jalsatra.btt.fragment.DecoratedFragment;
import com.jalsatra.btt.presenter.DeviceInfoView;

/**
 * Shows the device info bar for a controller
 * <p>
 *     Listens to message manager broadcasts and refreshes the info bar on relevant messages
 * </p>
 */
public class InfoFragmentDecorator extends BaseFragmentDecorator {

    private static final String TAG = "InfoFragmentDecorator";

    private DecoratedFragment mDecoratedFragment;
    private DeviceInfoView mDeviceInfoView;
    private DIGController mController;
    /**
     * Id of the info bar inside the fragment's own view, looked up when binding.
     */
    private int mInfoViewResId;
    /**
     * These three flags are stored so bind can apply them to a view created after they were set.
     */
    private boolean mTapForPicture = false;
    private boolean mDisplayPower = true;
    private boolean mDisplayConnection = true;
    /**
     * True while mBroadcastReceiver is registered; keeps register and unregister paired across
     * resume and pause.
     */
    private boolean mListening = false;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(DIGMessageManager.ACTION_MESSAGE.equals(action)) {
                int message = intent.getIntExtra(DIGMessageManager.EXTRA_MESSAGE, -2);
                // Only these four messages refresh the bar, and only once a view is bound; every
                // other message is ignored.
                if((message == DIGMessageManager.LAST_RUN_INFO_UPDATED ||
                        message == DIGMessageManager.CONTROLLER_STATUS_UPDATED ||
                                message == DIGMessageManager.SENT_NAME_UPDATE_COMMAND ||
                                        message == DIGMessageManager.RSSI_UPDATED)
                                            && mDeviceInfoView != null) {
                    mDeviceInfoView.refresh();
                }
            }
        }
    };

    protected InfoFragmentDecorator(DecoratedFragment decoratedFragment, int infoViewResId) {
        mDecoratedFragment = decoratedFragment;
        mInfoViewResId = infoViewResId;
    }

    public void setController(DIGController controller) {
        mController = controller;
        // Redraws at once when a view is already bound; otherwise the next onResume draws it.
        update();
    }

    public void setTapForPicture(boolean value) {
        mTapForPicture = value;

        if(mDeviceInfoView != null)
            mDeviceInfoView.setTapToTakePicture(value);
    }

    public void setDisplayPower(boolean value) {
        mDisplayPower = value;

        if(mDeviceInfoView != null) {
            mDeviceInfoView.setDisplayPower(value);
        }
    }

    public void setDisplayConnection(boolean value) {
        mDisplayConnection = value;

        if(mDeviceInfoView != null) {
            mDeviceInfoView.setDisplayConnection(value);
        }
    }

    public static Builder with(DecoratedFragment fragment, int infoViewResId) {
        return new Builder(fragment, infoViewResId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // bind must come before update, which draws nothing without a view, so the bar shows the
        // controller's current state each time the fragment resumes.
        bind();
        update();
        register();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregister();
    }

    /**
     * Unlike bind, this does not check for a view or activity; it expects the fragment to be
     * attached. The API-level branch is the same as in BroadcastFragmentDecorator.
     */
    private void register() {
        if(!mListening) {
            mListening = true;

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
        if(mListening) {
            mListening = false;
            mDecoratedFragment.getActivity().unregisterReceiver(mBroadcastReceiver);
        }
    }

    private void bind() {
        // Setup info view if not already bound
        if(mDeviceInfoView == null &&
            mDecoratedFragment.getView() != null) {
            mDeviceInfoView = new DeviceInfoView(
                    mDecoratedFragment.getContext(),
                    mDecoratedFragment.getView().findViewById(mInfoViewResId));
            mDeviceInfoView.setTapToTakePicture(mTapForPicture);
            mDeviceInfoView.setDisplayPower(mDisplayPower);
            mDeviceInfoView.setDisplayConnection(mDisplayConnection);
        }
    }

    private void update() {
        // Needs both a controller and a bound view; with either missing this does nothing, so a
        // Builder left without controller() never draws controller data.
        if(mController != null) {
            if (mDeviceInfoView != null) {
                mDeviceInfoView.update(mController);
            }
        }
    }

    public static final class Builder {
        private DecoratedFragment mFragment;
        private DIGController mController;
        private int mInfoViewResId;
        private boolean mTapForPicture;
        private boolean mDisplayPower;
        private boolean mDisplayConnection;

        /**
         * Defaults: no controller, tap-for-picture off, power and connection shown.
         */
        Builder(DecoratedFragment fragment, int infoViewResId) {
            mController = null;
            mTapForPicture = false;
            mDisplayPower = true;
            mDisplayConnection = true;
            mFragment = fragment;
            mInfoViewResId = infoViewResId;
        }

        public Builder controller(DIGController controller) {
            mController = controller;
            return this;
        }

        public Builder tapForPicture(boolean value) {
            mTapForPicture = value;
            return this;
        }

        public Builder displayPower(boolean value) {
            mDisplayPower = value;
            return this;
        }

        public Builder displayConnection(boolean value) {
            mDisplayConnection = value;
            return this;
        }

        public InfoFragmentDecorator decorate() {
            InfoFragmentDecorator infoFragmentDecorator = new InfoFragmentDecorator(
                    mFragment,
                    mInfoViewResId
            );
            // The flags are stored first so bind applies them to the new view; setController
            // follows bind so it can draw immediately when the view exists.
            infoFragmentDecorator.setTapForPicture(mTapForPicture);
            infoFragmentDecorator.setDisplayPower(mDisplayPower);
            infoFragmentDecorator.setDisplayConnection(mDisplayConnection);
            infoFragmentDecorator.bind();
            infoFragmentDecorator.setController(mController);

            // Auto register
            infoFragmentDecorator.register();

            // Include in decoration chain
            mFragment.addDecorator(infoFragmentDecorator);
            return infoFragmentDecorator;
        }
    }
}
