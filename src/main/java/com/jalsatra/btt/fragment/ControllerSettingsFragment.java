/*
 * Shows the controller settings screen for the controller that is active when the view is built.
 * onCreateView uses that controller for both the device-info header and a ControllerSettingsView
 * presenter wrapped around the settings subview, then adds a back action titled with the settings
 * string.
 */
package com.jalsatra.btt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.fragment.decorator.BackActionFragmentDecorator;
import com.jalsatra.btt.fragment.decorator.InfoFragmentDecorator;
import com.jalsatra.btt.presenter.ControllerSettingsView;

public class ControllerSettingsFragment extends DecoratedFragment {
    public static ControllerSettingsFragment newInstance() {
        return new ControllerSettingsFragment();
    }

    public ControllerSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_controller_settings, container, false);
        // Read once here; the header and the presenter both receive this same instance, so they
        // describe the same device for the life of this view.
        DIGController activeController = MyApplication.getInstance().getActiveController();

        InfoFragmentDecorator.with(this, R.id.device_info)
            .controller(activeController)
            .decorate();

        View controllerSettingsView = rootView.findViewById(R.id.controller_settings);
        ControllerSettingsView controllerSettings = new ControllerSettingsView(getContext(), controllerSettingsView);
        controllerSettings.updateController(activeController);

        BackActionFragmentDecorator.with(this, R.string.settings).decorate();

        return rootView;
    }
}
