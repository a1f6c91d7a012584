/*
 * Tests the business group record query form. Groups are saved with bill rows, filters are set on
 * the form's data entity and fields, and each "query" operation refills recordentry, which is read
 * back as "groupno:billno" strings. One form serves the whole test: each step changes the filters,
 * and a step resets any filter that the next step must not see.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BizGroupRecordBuilderPluginTest extends OutFixture {

    /**
     * Each bill array holds bizentityobject, bizbillid, billno and material, in that order, and
     * becomes one entry row.
     */
    private static void group(long id, String groupno, long account, long period, Object[]... bills) {
        DynamicObject g = obj("cal_bizgrouprecord", id, "groupno", groupno, "costaccount", account, "period", period);
        for (Object[] bill : bills) {
            DynamicObject row = g.getDynamicObjectCollection("entryentity").addNew();
            row.set("bizentityobject", bill[0]);
            row.set("bizbillid", bill[1]);
            row.set("billno", bill[2]);
            row.set("material", bill[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {g});
    }

    private static List<String> shownBills(FormView v) {
        List<String> bills = new ArrayList<>();
        // Keeps the shown row order and joins group and bill number, as in "G1:TO1".
        v.getModel().getEntryEntity("recordentry").forEach(r -> bills.add(r.getString("groupno") + ":" + r.getString("billno")));
        return bills;
    }

    @Test
    void queryListsTheGroupRecordsByAccountOrByBillNumber() {
        group(11L, "G1", 201L, 401L, new Object[] {"im_transoutbill", 1L, "TO1", 301L}, new Object[] {"im_transinbill", 2L, "TI1", 302L});
        group(12L, "G2", 202L, 401L, new Object[] {"im_saloutbill", 3L, "SO1", 301L});
        // Cost record CR1 points at sale out bill 3, which is the bill of group G2. The bill
        // number filter reaches G2 through this record.
        save("cal_costrecord_subentity", 21L, "billno", "CR1", "bizbillid", 3L, "bizentityobject", "im_saloutbill");

        FormView v = Host.open("cal_bizgrouprecord_query");
        // Account 201 and material 301 are set straight on the multi-select base data collections.
        v.getModel().getDataEntity().getDynamicObjectCollection("mulcostaccount").addNew().set("fbasedataid", 201L);
        v.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial").addNew().set("fbasedataid", 301L);
        Host.doOperation(v, "query");
        // Only G1 has account 201, and only its TO1 row has material 301. TI1 has material 302 and
        // G2 has account 202.
        assertEquals(List.of("G1:TO1"), shownBills(v));

        // With the groups after, the other bill of the group shows too.
        Host.setValue(v, "needaftergroup", true);
        Host.doOperation(v, "query");
        assertEquals(List.of("G1:TO1", "G1:TI1"), shownBills(v));

        // A chosen period gives the records of the account's period of that number, found through
        // the account's policy, saved after the account.
        save("cal_bd_costaccount", 201L, "number", "CA201", "calorg", 101L, "calpolicy", 501L);
        save("cal_bd_calpolicy", 501L, "periodtype", 601L);
        save("bd_period", 402L, "number", "202403", "periodyear", 2024, "periodnumber", 3, "periodtype", 601L);
        group(13L, "G3", 201L, 402L, new Object[] {"im_transoutbill", 4L, "TO3", 301L});
        // 202403 is year * 100 + period number. It matches period 402 (2024, 3), whose period type
        // 601 is the type of the account's policy 501. G3 is the only group in period 402, so G1
        // in period 401 drops out.
        Host.setValue(v, "queryperiod", 202403);
        Host.setValue(v, "needaftergroup", false);
        Host.doOperation(v, "query");
        assertEquals(List.of("G3:TO3"), shownBills(v));
        // Set back to 0 so the bill number query that follows is not tied to a period.
        Host.setValue(v, "queryperiod", 0);

        v.getModel().getDataEntity().getDynamicObjectCollection("mulcostaccount").clear();
        // Semicolon-separated bill numbers with spaces around them. CRX matches nothing, and CR1
        // finds sale out bill 3 and so group G2.
        Host.setValue(v, "mulbillno", " CR1; CRX ");
        Host.doOperation(v, "query");
        assertEquals(List.of("G2:SO1"), shownBills(v));

        // The calx service puts the source bill of a bill in its place.
        save("im_saloutbill", 3L, "billno", "SO1", "srcbillentity", "sm_salorder", "srcbillid", 5L);
        save("sm_salorder", 5L, "billno", "ORD5");
        Host.setValue(v, "replacesrcbill", true);
        Host.doOperation(v, "query");
        assertEquals(List.of("G2:ORD5"), shownBills(v));
    }
}
