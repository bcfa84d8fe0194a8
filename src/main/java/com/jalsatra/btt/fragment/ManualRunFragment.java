/*
 * Builds the manual-run screen for the application's active controller: it adds device-info and
 * back-action decorators and gives a ManualRunView the duration and end-time lists. A broadcast
 * receiver is registered in onCreateView and unregistered in onDestroyView, so there is one
 * registration per created view. That receiver refreshes the view on controller-status messages.
 * onResume refreshes the view as well and asks the SDK for a status notification.
 */
package com.jalsatra.btt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGMessageManager;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.fragment.decorator.BackActionFragmentDecorator;
import com.jalsatra.btt.fragment.decorator.InfoFragmentDecorator;
import com.jalsatra.btt.presenter.DeviceInfoView;
import com.jalsatra.btt.presenter.ManualRunView;

import java.util.ArrayList;

/**
 * Allows the user to configure and begin manual runs
 *
 * Use the {@link ManualRunFragment#newInstance()} factory method to
 * create an instance of this fragment.
 */
public class ManualRunFragment extends DecoratedFragment
{
    private DIGController digController;
    private DeviceInfoView deviceInfoView;
    private ManualRunView manualRunView;
    private View rootView;
    /**
     * These lists are static, so every instance shares them. The constructor replaces both with
     * new empty lists each time a fragment is created.
     */
    private static ArrayList<Integer> manualRunDurations;
    private static ArrayList<Long> durationEndTimes;
    private BroadcastReceiver mBroadcastReceiver;

    public ManualRunFragment()
    {
        manualRunDurations = new ArrayList<>();
        durationEndTimes = new ArrayList<>();
    }

    /** @return A new instance of {@code ManualRunFragment} */
    public static ManualRunFragment newInstance()
    {
        return new ManualRunFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_manual_run, container, false);

        digController = MyApplication.getInstance().getActiveController();

        // Decorate the fragment with device info
        InfoFragmentDecorator.with(this, R.id.device_info)
                .controller(digController)
                .decorate();

        // Rebuild either shared list if it is null, so ManualRunView is never handed a null list.
        if(manualRunDurations == null)
        {
            manualRunDurations = new ArrayList<>();
        }

        if(durationEndTimes == null)
        {
            durationEndTimes = new ArrayList<>();
        }

        // The same list objects held in the static fields are passed as references to the view.
        manualRunView = new ManualRunView(getContext(), rootView.findViewById(R.id.manual_run), manualRunDurations, durationEndTimes);
        manualRunView.updateDIGController(digController);

        // Broadcast receiver to update the ManualRunView
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Listen for status notifications, and update the ui when received
                if (DIGMessageManager.ACTION_MESSAGE.equals(intent.getAction()) &&
                        intent.getIntExtra(DIGMessageManager.EXTRA_MESSAGE, 0) == DIGMessageManager.CONTROLLER_STATUS_UPDATED)
                {
                    try {manualRunView.updateView();} catch (Exception e) {}
                }
            }
        };

        // Listen for DIG messages
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DIGMessageManager.ACTION_MESSAGE);
        // From API 34 on, a receiver for non-system broadcasts must be registered with an export
        // flag. RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Attach a back-action fragment decorator
        BackActionFragmentDecorator.with(this, R.string.manual_run).decorate();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Pairs with the registration in onCreateView, so each new view registers once and
            // releases its receiver when the view is destroyed.
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // manualRunView is assigned only in onCreateView, so it is null until a view has been
        // created.
        if (manualRunView != null)
            manualRunView.updateView();

        // A status notification is requested on every resume, not only on first display.
        DIGSDK.requestStatusNotification();
    }
}
