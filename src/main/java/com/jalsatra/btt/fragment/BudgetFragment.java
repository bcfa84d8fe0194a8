/*
 * Shows the budget screen for whichever controller the application reports as active when the view
 * is built. onCreateView decorates the device-info area with that controller, wraps the budget
 * subview in a BudgetView presenter given the same controller, and adds a back action labelled
 * with the settings string. A change of active controller is picked up only when the view is
 * recreated.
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
import com.jalsatra.btt.presenter.BudgetView;

public class BudgetFragment extends DecoratedFragment {
    public static BudgetFragment newInstance() {
        return new BudgetFragment();
    }

    public BudgetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_budget, container, false);
        DIGController activeController = MyApplication.getInstance().getActiveController();

        InfoFragmentDecorator.with(this, R.id.device_info)
            .controller(activeController)
            .decorate();

        View budgetView = rootView.findViewById(R.id.budget_view);
        BudgetView budget = new BudgetView(this.getContext(), budgetView);
        budget.updateController(activeController);

        BackActionFragmentDecorator.with(this, R.string.settings).decorate();

        return rootView;
    }
}
