/*
 * Sums a controller's DIGHistory run times per month. from returns null when the controller or its
 * histories are null. Both total methods skip null history entries and match months numbered from
 * 1.
 */
package com.jalsatra.btt.api.highlevel;

import com.jalsatra.date.DayOfYear;

public class ControllerHistory
{
    private final DIGHistory[] histories;
    private final int valveCount;

    private ControllerHistory(DIGHistory[] histories, int valveCount)
    {
        this.histories = histories;
        this.valveCount = valveCount;
    }

    public int[] getMonthlyTotals()
    {
        int[] monthlyTotals = new int[DayOfYear.MONTHS_IN_YEAR]; //Array values are 0 by default.
        for( DIGHistory history : histories )
        {
            // Month 1 is stored at index 0, so months outside 1 to MONTHS_IN_YEAR would fall
            // outside the array.
            if(history != null)
                monthlyTotals[history.getMonth() - 1] += history.getRunTimeMinutes();
        }

        return monthlyTotals;
    }

    public int getMonthlyTotal(int month)
    {
        // Returns 0 when no history matches the month.
        int total = 0;
        for( DIGHistory history : histories )
        {
            if(history != null)
                if(history.getMonth() == month)
                    total += history.getRunTimeMinutes();
        }

        return total;
    }

    public static ControllerHistory from(DIGController controller)
    {
        if(controller != null)
        {
            DIGHistory[] histories = controller.getHistories();
            if(histories != null)
                return new ControllerHistory(histories, controller.getNumValves());
        }

        return null;
    }
}
