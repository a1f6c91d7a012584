/*
 * Opens cal_sortloop_result on stored cal_sortloop_info rows and checks how loops of one cost
 * account are grouped and how a row's bills are shown. loop() saves a row whose source and target
 * account match, with group 1, target material 302, divide basis 601 and value "101_701". Clicking
 * a result row fills entryentity1 with that group's bills.
 */
package kd.fi.cal.formplugin.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.cal.formplugin.StoreFixture;

class SortLoopFormPluginTest extends StoreFixture {

    @BeforeEach
    void emptyStore() {
        save("bos_org", 101L, "name", "org101");
        save("bd_warehouse", 701L, "name", "WH1");
        // The basis fields are owner then warehouse, so "101_701" is shown as "org101+WH1".
        save("cal_bd_dividebasis", 601L, "dividebasis", "owner,warehouse");
    }

    private static void loop(long id, long account, long sortlistid, long smaterial, String billno) {
        save("cal_sortloop_info", id, "scostaccount", account, "tcostaccount", account, "sortlistid", sortlistid,
                "groupno", 1L, "smaterial", smaterial, "tmaterial", 302L, "sdividebasis", 601L,
                "sdividebasisvalue", "101_701", "sbillno", billno);
    }

    @Test
    void findsTheLoopsOfTheAccountAndShowsTheDetailOfARow() {
        loop(1L, 201L, 9L, 301L, "B1");
        loop(2L, 201L, 9L, 301L, "B2");
        loop(3L, 201L, 9L, 303L, "B3");
        // Row 4 belongs to account 202 and is filtered out. Row 3 differs in source material, so
        // it forms its own group.
        loop(4L, 202L, 10L, 301L, "B4");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cal_sortloop_result");
        p.setCustomParam("costaccountfilter", 201L);
        FormView v = Host.open(p);

        // Rows of one sortlistid are grouped by their materials and values.
        List<DynamicObject> rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // The ids of the loops grouped into a row are joined with commas.
        assertEquals("1,2", rows.get(0).getString("loopinfoids_tag"));
        assertEquals("org101+WH1", rows.get(0).getString("sdividebasisvalueshow"));
        assertEquals("3", rows.get(1).getString("loopinfoids_tag"));

        Host.clickRow(v, "entryentity", 0);
        List<String> bills = new ArrayList<>();
        v.getModel().getEntryEntity("entryentity1").forEach(r -> bills.add(r.getString("sbillno")));
        // Sorted, so the check does not depend on the order the bills come back in.
        bills.sort(null);
        assertEquals(List.of("B1", "B2"), bills);
        Host.clickRow(v, "entryentity", 1);
        assertEquals("B3", v.getModel().getEntryEntity("entryentity1").get(0).getString("sbillno"));

        Host.setValue(v, "costaccountfilter", 203L);
        Host.doOperation(v, "query");
        assertEquals(0, v.getModel().getEntryEntity("entryentity").size());
        // Account 203 has no loops, so the query leaves the entry empty and posts a message
        // notification.
        assertEquals("message: 不存在循环单据。", v.getNotifications().get(v.getNotifications().size() - 1));
    }
}
