/*
 * Tests the domain recalculation form. The form splits a date range into batch tasks of splitday
 * days and recomputes each cost record's divide basis value from the account's divide basis. It
 * writes its progress and a result text, and in task type B it sums the sub entry costs of the
 * bills that a filter grid keeps. Setup gives account 201 divide basis 601, owner and warehouse,
 * so a recomputed value reads "101_701".
 */
package kd.fi.cal.formplugin.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.formplugin.StoreFixture;

class DomainReCalPluginTest extends StoreFixture {

    @BeforeEach
    void emptyStore() {
        CalDbParamServiceHelper.setValue(CalDbParamConstant.CAL_TASK_TYPE, "biz");
        save("cal_bd_dividebasis", 601L, "dividebasis", "owner,warehouse");
        save("cal_bd_costaccount", 201L, "dividebasis", 601L);
    }

    private static Date day(int d) {
        return date(2024, 1, d);
    }

    /** A cost record of account 201 booked on the day, one entry row of material 301, owner 101, warehouse 701. */
    private static void costRecord(long id, int d) {
        // Each record has one entry row with two sub entries of actual cost 3 and 4, which sum to
        // 7 in task type B.
        DynamicObject bill = obj("cal_costrecord_subentity", id, "costaccount", 201L, "bookdate", day(d));
        DynamicObject row = set(bill.getDynamicObjectCollection("entry").addNew(), "owner", 101L, "warehouse", 701L, "material", 301L);
        for (String cost : new String[] {"3", "4"}) {
            row.getDynamicObjectCollection("subentryentity").addNew().set("actualcost", new BigDecimal(cost));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private static FormView openForm(String taskType) {
        FormView v = Host.open("cal_billdomain_recal");
        Host.setValue(v, "startdate", day(1));
        Host.setValue(v, "enddate", day(10));
        // The range is January 1 to 10, split every 4 days.
        Host.setValue(v, "splitday", 4);
        Host.setValue(v, "tasktype", taskType);
        v.getModel().getDataEntity().getDynamicObjectCollection("costaccounts").addNew().set("fbasedataid", 201L);
        return v;
    }

    private static DynamicObject row(long bill) {
        return Store.load("cal_costrecord_subentity", bill).getDynamicObjectCollection("entry").get(0);
    }

    @Test
    void recalculationSplitsTheRangeIntoBatchTasksThatRecalculateTheDomains() {
        costRecord(11L, 2);
        costRecord(12L, 10);
        // Bill 13, on day 11, lies outside the range and must keep no value.
        costRecord(13L, 11);
        FormView v = openForm("A");
        Host.doOperation(v, "recaldomain");

        // Ten days by four: three tasks; the bills of the range get their domain again.
        assertEquals("101_701", row(11L).getString("dividebasisvalue"));
        assertEquals("101_701", row(12L).getString("dividebasisvalue"));
        assertEquals(null, row(13L).getString("dividebasisvalue"));
        // Ten days in steps of 4 give three batches: Jan 1 to 5, Jan 5 to 9, and Jan 9 to the end
        // of Jan 10. That is three sch_task rows; bill 11 falls in batch 1 and bill 12 in batch 3.
        assertEquals(3, Store.query("sch_task", "status", null, null, -1).size());

        // The progress bar ends at 99.
        assertEquals(99, Host.progress(v, "progressap"));
        String info = (String) v.getModel().getValue("resultinfo");
        // The header shows split day 4, task count 3 and the full range, which ends at the last
        // second of the end date.
        assertTrue(info.contains("-4-[3]-[2024-01-01 00:00:00-2024-01-10 23:59:59]"), info);
        assertTrue(info.contains("4-[1/3]-[2024-01-01 00:00:00-2024-01-05 00:00:00]-sucess-entryCount[1]"), info);
        assertTrue(info.contains("4-[3/3]-[2024-01-09 00:00:00-2024-01-10 23:59:59]-sucess-entryCount[1]"), info);
    }

    @Test
    void withTheRangeMatchTheRowsTakeTheirMaterialsBaseUnit() {
        costRecord(11L, 2);
        save("bd_material", 301L, "baseunit", 41L);
        FormView v = openForm("A");
        Host.setValue(v, "ismatchrangedimacct", true);
        Host.setValue(v, "isupdatebaseunit", true);
        // With range match and base unit update both on, the row takes base unit 41 from material
        // 301.
        Host.doOperation(v, "recaldomain");
        assertEquals(41L, row(11L).getDynamicObject("baseunit").getPkValue());
    }

    @Test
    void subElementTaskSumsTheRowsOfTheBillsTheGridKeeps() {
        costRecord(11L, 2);
        costRecord(12L, 3);
        FormView v = openForm("B");
        // Type B on cal_costrecord_subentity, with a filter row "id = 11" added to the grid state.
        Host.setValue(v, "bill", "cal_costrecord_subentity");
        SimpleFilterRow only = new SimpleFilterRow();
        only.setFieldName("id");
        only.setCompareType("=");
        only.getValue().add(11L);
        ((FilterGrid) v.getControl("bill_fs")).getFilterGridState().getFilterCondition().getFilterRow().add(only);
        Host.doOperation(v, "recaldomain");
        // Bill 11's row gets 3 + 4 = 7 and its divide basis value is untouched. Bill 12 is
        // filtered out and keeps no cost.
        assertEquals(0, new BigDecimal("7").compareTo(row(11L).getBigDecimal("actualcost")));
        assertEquals(null, row(11L).getString("dividebasisvalue"));
        assertEquals(null, row(12L).get("actualcost"));
    }

    @Test
    void formDefaultsTheMonthAndShowsTheBaseUnitOptionWithTheRangeMatch() {
        FormView v = Host.open("cal_billdomain_recal");
        // A new form defaults to the first and last day of the current month.
        assertEquals(DateUtils.getThisMonthFirstDay(), v.getModel().getValue("startdate"));
        assertEquals(DateUtils.getThisMonthEndDay(), v.getModel().getValue("enddate"));
        // The base unit option stays hidden until range match is turned on.
        assertEquals(Boolean.FALSE, v.isVisible("isupdatebaseunit"));
        Host.setValue(v, "ismatchrangedimacct", true);
        Host.setValue(v, "isupdatebaseunit", true);
        assertEquals(Boolean.TRUE, v.isVisible("isupdatebaseunit"));
        Host.setValue(v, "ismatchrangedimacct", false);
        // Turning range match off also clears the base unit option.
        assertEquals(Boolean.FALSE, v.getModel().getValue("isupdatebaseunit"));

        Host.setValue(v, "bill", "cal_costrecord_subentity");
        // Choosing a bill points the filter grid at that entity.
        assertEquals("cal_costrecord_subentity", ((FilterGrid) v.getControl("bill_fs")).getEntityNumber());
        assertTrue(Host.close(v));
        // Closing returns true and leaves the progress bar stopped.
        assertEquals(false, ((ProgressBar) v.getControl("progressap")).isStarted());
    }
}
