/*
 * Filters a DataSet lazily by book date, turning each row's year and month into one number and
 * comparing it with the caller's year-month. Rows whose book date is not a Date are kept.
 */
package kd.fi.cal.business.process.impl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * Keeps cost records of the chosen period and before out of later estimate adjustments: rows whose
 * book date (bookdate) falls after the year-month (year * 100 + month) are dropped. Data without
 * a book date passes unchanged.
 */
public class EstimateAdjustInPurValidator {

    public DataSet filterQueryData(DataSet data, int yearMonth) {
        if (!Arrays.asList(data.getRowMeta().getFieldNames()).contains("bookdate")) {
            return data;
        }
        return data.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                Object bookDate = row.get("bookdate");
                if (!(bookDate instanceof Date)) {
                    return true;
                }
                Calendar c = Calendar.getInstance();
                c.setTime((Date) bookDate);
                // Calendar months start at 0, hence the + 1. A book date in the third month of
                // year Y gives Y * 100 + 3 and is kept when that is not above yearMonth.
                return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1 <= yearMonth;
            }
        });
    }
}
