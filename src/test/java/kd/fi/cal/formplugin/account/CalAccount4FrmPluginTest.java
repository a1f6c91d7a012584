/*
 * Drives the cal_account4frm form. It picks account 401 and period 701, adds an im_purinbill row
 * with three bill numbers and runs queryres, then reads the text in resultinfo and the rows of the
 * period F7.
 */
package kd.fi.cal.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class CalAccount4FrmPluginTest extends AccountFixture {

    @Test
    void diagnosesHowTheBillsWereAccounted() {
        save("im_purinbill", 11L, "billno", "PI-1", "costaccount", 401L);
        save("im_purinbill", 12L, "billno", "PI-2", "costaccount", 401L);
        // PI-3 belongs to account 999, so it is expected in neither the accounted count nor the
        // not-accounted list for 401.
        save("im_purinbill", 13L, "billno", "PI-3", "costaccount", 999L);
        save("gl_voucher", 21L, "billno", "V-7");
        // Only PI-1 has a tracker row tying it to voucher V-7 in org 101 and period 701. That
        // makes the count 1 and leaves bill 12 as not accounted.
        save("ai_daptracker", 31L, "billtype", "im_purinbill", "sourcebillid", 11L, "voucherid", 21L, "org", 101L,
                "period", 701L);
        FormView v = Host.open("cal_account4frm");
        Host.setValue(v, "costaccount", 401L);
        Host.setValue(v, "period", 701L);
        DynamicObject row = v.getModel().getEntryEntity("billnoentry").addNew();
        row.set("entityobject", "im_purinbill");
        // The numbers are split on both ';' and newline, giving PI-1, PI-2 and PI-3.
        row.set("billnos", "PI-1;PI-2\nPI-3");
        Host.doOperation(v, "queryres");

        String result = (String) v.getModel().getValue("resultinfo");
        assertTrue(result.contains("accounted:1 notaccounted:[12]"), result);
        assertTrue(result.contains("PI-1") && result.contains("V-7"), result);

        // The period F7 offers the account's periods from its current one on.
        assertEquals(List.of(701L, 702L, 703L), Host.listRows(Host.f7(v, "period", 0)));
    }
}
