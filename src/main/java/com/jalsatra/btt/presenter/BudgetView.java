/*
 * Shows twelve monthly budget rows for one controller and lets the user edit one month at a time.
 * updateController stores the controller and draws the rows. Each row shows the short month name
 * and a bar sized by that month's percentage, read from the controller's budget array by index.
 * Tapping a row opens a picker in 5% steps. Confirming writes the new value into that same array,
 * hands it back to the controller, redraws every row and then calls DIGSDK to push the budget.
 */
package com.jalsatra.btt.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.widget.MonthlyBudgetView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BudgetView {

    /**
     * Layout holding the twelve month rows; every row lookup goes through it.
     */
    private View rootView;
    private Context mContext;
    private DIGController controller;
    /**
     * Month rows in order, so a row's position equals its month index (0 is January); rebuilt on
     * each draw.
     */
    private ArrayList<View> budgetViews;

    public BudgetView(Context context, View view){
        rootView = view;
        mContext = context;
    }

    /**
     * Must run before anything is drawn, because showBudget reads the controller without checking
     * it.
     */
    public void updateController(DIGController controller){
        this.controller = controller;
        showBudget();
    }

    private void showBudget(){
        // The click listeners capture this array and edit it in place, so the saved budget is this
        // same array object.
        final int[] budget = controller.getBudget();
        budgetViews = new ArrayList<>();
        budgetViews.add(rootView.findViewById(R.id.budget_month_0));
        budgetViews.add(rootView.findViewById(R.id.budget_month_1));
        budgetViews.add(rootView.findViewById(R.id.budget_month_2));
        budgetViews.add(rootView.findViewById(R.id.budget_month_3));
        budgetViews.add(rootView.findViewById(R.id.budget_month_4));
        budgetViews.add(rootView.findViewById(R.id.budget_month_5));
        budgetViews.add(rootView.findViewById(R.id.budget_month_6));
        budgetViews.add(rootView.findViewById(R.id.budget_month_7));
        budgetViews.add(rootView.findViewById(R.id.budget_month_8));
        budgetViews.add(rootView.findViewById(R.id.budget_month_9));
        budgetViews.add(rootView.findViewById(R.id.budget_month_10));
        budgetViews.add(rootView.findViewById(R.id.budget_month_11));
        Calendar calendar = Calendar.getInstance();
        Locale locale = MyApplication.getInstance().getStringLocale();
        // Stops at the shorter of the budget array and the twelve rows: a short array leaves later
        // rows untouched, and extra entries are ignored.
        for(int i = 0; i < budget.length && i < budgetViews.size(); i++){
            // The day is forced to 1 so that moving to month i cannot roll over; on the 31st,
            // setting February with the old day would land in March and show the wrong name.
            calendar.set(calendar.get(Calendar.YEAR), i, 1);
            String monthString = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT_FORMAT, locale);
            ((TextView)budgetViews.get(i).findViewById(R.id.budget_month_text)).setText(monthString);
            ((MonthlyBudgetView)budgetViews.get(i).findViewById(R.id.budget_month_bar)).setPercentage(budget[i]);
            budgetViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view is the row itself, so its list position is the month index;
                    // the fifth row gives 4, which is May.
                    final int index = budgetViews.indexOf(view);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(calendar.get(Calendar.YEAR), index, 1);
                    final String monthString = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,  MyApplication.getInstance().getStringLocale());
                    TextView titleView = new TextView(mContext);
                    titleView.setText(monthString);
                    titleView.setPadding(10, 20,10,20);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.text_color_unselected, null));
                    titleView.setTextSize(20);
                    builder.setCustomTitle(titleView);
                    // 41 labels for 0%, 5%, up to 200%; label i reads i*5.
                    String[] values = new String[41];
                    for(int i = 0; i < 41; i++){
                        values[i] = (i * 5) + "%";
                    }
                    final NumberPicker budgetPicker = new NumberPicker(mContext);
                    budgetPicker.setMaxValue(40);
                    budgetPicker.setMinValue(0);
                    budgetPicker.setDisplayedValues(values);
                    budgetPicker.setWrapSelectorWheel(false);
                    // Budgets are stored as percents, so integer division picks the nearest lower
                    // step; 87 gives position 17, shown as 85%.
                    budgetPicker.setValue(budget[index] / 5);
                    budgetPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    builder.setView(budgetPicker);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Converts the step back to a percent. Position 17 saves 85, so a
                            // value that was not a multiple of 5 is rounded down once confirmed.
                            budget[index] = budgetPicker.getValue() * 5;
                            controller.setBudget(budget);
                            // Redrawing rebuilds the rows and listeners from the updated array
                            // before DIGSDK.updateBudget sends it.
                            showBudget();
                            DIGSDK.updateBudget();
                        }
                    });
                    if(MainActivity.self != null) {
                        MainActivity.self.mDialog = builder.show();
                    }
                }
            });
        }
    }

}
