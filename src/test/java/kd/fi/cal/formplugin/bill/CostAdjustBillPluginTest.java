package kd.fi.cal.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;

class CostAdjustBillPluginTest extends BillFixture {

    @BeforeEach
    void adjustData() {
        RequestContext.get().setOrgId(101L);
        save("bd_currency", 1L, "number", "CNY", "amtprecision", 2);
        save("cal_bd_calpolicy", 601L, "currency", 1L, "calbycostelement", false);
        save("cal_bd_costaccount", 401L, "number", "CA401", "name", "CA401", "calorg", 101L, "enable", "1",
                "ismainaccount", true, "status", "C", "calpolicy", 601L);
        save("cad_costsubelement", 71L, "number", "01", "ismaterialdefault", true, "enable", "1");
        save("cad_costsubelement", 72L, "number", "02", "enable", "1");
        save("cad_elementdetail", 81L, "element", 91L, "subelement", 71L);
        save("cad_elementdetail", 82L, "element", 92L, "subelement", 72L);
        save("bd_material", 31L, "number", "M31", "name", "M31", "status", "C");
    }

    @AfterEach
    void loginOrg() {
        RequestContext.get().setOrgId(1L);
    }

    @Test
    void newImportedAndCopiedBillsTakeTheirDefaults() {
        save("bos_org", 103L, "number", "dept103", "parent", 101L);
        DynamicObject user = obj("bos_user", 1L);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", 103L);
        SaveServiceHelper.save(new DynamicObject[] {user});
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "handcostadjustbiztype", "A");
        SystemParamServiceHelper.setAppParameter("/KIUHEXROK3D", 101L, "handcostadjustbilltype", obj("bos_billtype", 901L));

        IDataModel m = Host.open("cal_costadjust_subentity").getModel();
        Date today = DateUtils.getDayStartTime(new Date());
        assertEquals(101L, ((DynamicObject) m.getValue("owner", 0)).getLong("id"));
        assertEquals(List.of("A", 901L, "bd_supplier", "A", "A", 401L, 1L, 103L),
                List.of(m.getValue("biztype"), ((DynamicObject) m.getValue("billtype")).getLong("id"), m.getValue("cstype"),
                        m.getValue("difftype"), m.getValue("createtype"), ((DynamicObject) m.getValue("costaccount")).getLong("id"),
                        ((DynamicObject) m.getValue("currency")).getLong("id"), ((DynamicObject) m.getValue("adminorg")).getLong("id")));
        assertEquals(List.of(today, today, today), List.of(m.getValue("bizdate"), m.getValue("bookdate"), m.getValue("invbizdate", 0)));

        Map<String, Object> imported = new HashMap<>();
        imported.put("biztype", "B");
        imported.put("bookdate", today);
        imported.put("costaccount", Map.of("number", "CA401"));
        List<Map<String, Object>> source = new ArrayList<>(List.of(imported));
        Host.openImported("cal_costadjust_subentity", obj("cal_costadjust_subentity", 0L), source);
        assertEquals(List.of("A", "B", "bd_customer", today, Map.of("id", 1L)), List.of(imported.get("billstatus"),
                imported.get("createtype"), imported.get("cstype"), imported.get("bizdate"), imported.get("currency")));

        DynamicObject stored = obj("cal_costadjust_subentity", 77L, "costaccount", 401L, "calorg", 101L, "createtype", "C",
                "difftype", "B", "checkstrikeaccount", true, "currency", 1L);
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("entryentity");
        rows.addNew().set("material", 31L);
        rows.get(0).set("adjustamt", new BigDecimal("50"));
        rows.addNew().set("wbs", obj("bd_wbs", 5L, "enable", false));
        SaveServiceHelper.save(new DynamicObject[] {stored});
        FormView copy = Host.openCopy("cal_costadjust_subentity", 77L);
        IDataModel c = copy.getModel();
        assertEquals(List.of("A", "A", false), List.of(c.getValue("createtype"), c.getValue("difftype"), c.getValue("checkstrikeaccount")));
        DynamicObjectCollection subRows = c.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(1, subRows.size());
        assertEquals(71L, subRows.get(0).getLong("costsubelement"));
        assertEquals(0, new BigDecimal("50").compareTo(subRows.get(0).getBigDecimal("sub_adjustamt")));
        assertNull(c.getValue("wbs", 1));
    }
}
