/*
 * Turns a controller's run-time history into a list of monthly rows for the last twelve months,
 * newest first. present() first gathers the history records into a month-by-valve table of
 * minutes. It then clears the ViewGroup and hands rows to the nested ValveHistoryView, which
 * inflates one history_list_item per row.
 */
package com.jalsatra.btt.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsatra.btt.Helpers;
import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGHistory;
import com.jalsatra.date.LocalDate;

public class ValveHistoryPresenter {

    private final ValveHistoryView valveHistoryView;

    public ValveHistoryPresenter(ViewGroup viewGroup) {
        this.valveHistoryView = new ValveHistoryView(viewGroup);
    }

    public void present(DIGController controller) {
        int numValves = controller.getNumValves();
        DIGHistory[] histories = controller.getHistories();

        // Run time in minutes per month (index 0 = January) and valve.
        int[][] historyData = new int[12][];
        for (int ii=0; ii<12; ii++) {
            historyData[ii] = new int[numValves];
        }

        // Records that are null, name a valve at or above numValves, a month outside 1..12 or a
        // negative run time are skipped. Slots with no record stay 0, and a later record for the
        // same month and valve overwrites an earlier one.
        for (DIGHistory history : histories) {
            if (history != null) {
                if ((history.getValve() < numValves)
                    && (history.getMonth() > 0)
                    && (history.getMonth() < 13)
                    && (history.getRunTimeMinutes() >= 0)) {

                    historyData[history.getMonth() - 1][history.getValve()] = history.getRunTimeMinutes();
                }
            }
        }

        // Display the summary
        valveHistoryView.clear();

        // Walk back twelve months from the current one. A single valve gets one line per month,
        // otherwise a month header is followed by one line per valve.
        LocalDate localDate = LocalDate.now();
        // The table is indexed by calendar month only, so each month's minutes appear under
        // whatever year the walk reaches; e.g. starting in March the rows run March, February,
        // January, then December back to April of the previous year.
        for (int ii=0; ii<12; ii++) {
            if (numValves == 1) {
                valveHistoryView.addFullEntry(localDate.getYear(), localDate.getMonth(), historyData[localDate.getMonth() - 1][0]);
            } else {
                valveHistoryView.addMonthEntry(localDate.getYear(), localDate.getMonth());
                for (int valve=0; valve<numValves; valve++) {
                    valveHistoryView.addValveEntry(valve, historyData[localDate.getMonth() - 1][valve]);
                }
            }
            // Steps back one month; the year of localDate is used only for the row labels.
            localDate = localDate.addMonths(-1);
        }
    }

    /**
     * Only appends rows to the given ViewGroup, so clear() must run before each new pass or rows
     * would repeat.
     */
    private static class ValveHistoryView {
        private final ViewGroup viewGroup;

        ValveHistoryView(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
        }

        void clear() {
            viewGroup.removeAllViews();
        }

        void addFullEntry(int year, int month, int minutesOfRuntime) {
            final View newHistoryElement = getNewHistoryElement();
            final TextView title = newHistoryElement.findViewById(R.id.history_list_item_title);
            final TextView details = newHistoryElement.findViewById(R.id.history_list_item_details);

            title.setText(getMonthString(year, month));
            details.setText(Helpers.getLongDurationString(viewGroup.getContext(), minutesOfRuntime));

            viewGroup.addView(newHistoryElement);
        }

        void addMonthEntry(int year, int month) {
            final View newHistoryElement = getNewHistoryElement();
            final TextView title = newHistoryElement.findViewById(R.id.history_list_item_title);
            final TextView details = newHistoryElement.findViewById(R.id.history_list_item_details);

            title.setText(getMonthString(year, month));
            // With several valves the month header shows no detail text; the run times follow on
            // the valve rows below it.
            details.setText(null);

            viewGroup.addView(newHistoryElement);
        }
        void addValveEntry(int valve, int minutesOfRuntime) {
            final View newHistoryElement = getNewHistoryElement();
            final TextView title = newHistoryElement.findViewById(R.id.history_list_item_title);
            final TextView details = newHistoryElement.findViewById(R.id.history_list_item_details);

            title.setText(getValveString(valve));
            details.setText(Helpers.getLongDurationString(viewGroup.getContext(), minutesOfRuntime));

            viewGroup.addView(newHistoryElement);
        }

        private String getMonthString(int year, int month) {

            return Helpers.getLocalMonthYearString(new LocalDate(year, month, 1), MyApplication.getInstance().getStringLocale());
        }

        private String getValveString(int valve) {
            // Valves are numbered from 1 on screen, as in the program and manual run screens.
            return viewGroup.getContext().getResources().getString(R.string.valve_history_title, valve + 1);
        }

        /**
         * Inflated with the group as parent for its layout parameters but not attached; each add
         * method attaches its own row.
         */
        private View getNewHistoryElement() {
            return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_list_item, viewGroup, false);
        }
    }
}
