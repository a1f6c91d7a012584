/*
 * Drives the inbound summary costing form cal_in_calculate. Each test saves two audited IN cost
 * records of material 301, fills the query filters, runs the query and its progress bar, then
 * checks the grid. Checks cover the summed row, costs written back to the records' entries, Excel
 * export and import, price-list fill, F7 lists, saved schemes and per-element columns. records,
 * filters and search run in that order, and query chains them. Entry ids 5010 and 5020 are the
 * keys that costs() is read by.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CalculateInCostPluginTest extends InFixture {

    /** Two audited purchase-in records of material 301 in January (10 for 20, 30 for 60). */
    private void records() {
        DynamicObject material = Store.load("bd_material", 301L);
        DynamicObject[] schemeAndInvType = policySchemeAndInvType();
        DynamicObject scheme = schemeAndInvType[0];
        DynamicObject invType = schemeAndInvType[1];
        DynamicObject unit = save("bd_measureunits", 41L, "number", "PCS", "name", "PCS");
        // Record 501 holds 10 for 20 and record 502 holds 30 for 60, a unit cost of 2 each. Each
        // entry's id is the record id × 10.
        for (long id = 501; id <= 502; id++) {
            // Audited status C, account ACCOUNT, org 101, type IN and bill type 61 are what the
            // filters below match.
            DynamicObject record = obj("cal_costrecord", id, "billno", "CR" + id, "billstatus", "C", "costaccount", ACCOUNT,
                    "calorg", 101L, "period", 701L, "bookdate", date(1, 5), "calbilltype", "IN", "bizentityobject", "im_otherinbill",
                    "isinitbill", false, "isvoucher", false, "issplitcreate", false, "ischargeoff", false, "ischargeoffed", false,
                    "invscheme", scheme, "billtype", 61L);
            set(record.getDynamicObjectCollection("entry").addNew(), "id", id * 10, "material", material, "baseunit", unit,
                    "baseqty", new BigDecimal(id == 501 ? "10" : "30"), "actualcost", new BigDecimal(id == 501 ? "20" : "60"),
                    "materialcost", new BigDecimal(id == 501 ? "20" : "60"), "fee", BigDecimal.ZERO, "processcost", BigDecimal.ZERO,
                    "manufacturecost", BigDecimal.ZERO, "resource", BigDecimal.ZERO,
                    "accounttype", "B", "invtype", invType, "ispresent", false);
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }

    /** Opens the form and queries the records as a user would. */
    private FormView query() {
        return query(null);
    }

    /** The same, from the given start material on when one is given. */
    private FormView query(Long materialFrom) {
        // The records must exist before the query runs, or the grid comes back empty.
        records();
        return search(filters(materialFrom));
    }

    /** The form opened with the filters of a query on account ACCOUNT's IN records of bill type 61. */
    private static FormView filters(Long materialFrom) {
        FormView v = Host.open("cal_in_calculate");
        // The start material, when given, is set before the org and account filters.
        if (materialFrom != null) {
            Host.setValue(v, "materialfrom", materials(v, materialFrom));
        }
        Host.setValue(v, "calorgfilter", 101L);
        Host.setValue(v, "costaccountfilter", ACCOUNT);
        Host.setValue(v, "biztypefilter", "IN");
        Host.setValue(v, "batchqty", 100);
        // Unlike the other filters, the bill type is added to the data entity's collection
        // directly rather than set through Host.
        v.getModel().getDataEntity().getDynamicObjectCollection("billtypefilter").addNew().set("fbasedataid", Store.load("bos_billtype", 61L));
        return v;
    }

    private static FormView search(FormView v) {
        // The query runs behind a progress bar; driving it here means the grid is filled by the
        // time search returns.
        Host.doOperation(v, "ok2filte");
        Host.progress(v, "progressbarap");
        return v;
    }

    /** The start materials of these ids, as the form's field holds them. */
    private static DynamicObjectCollection materials(FormView v, long... ids) {
        // A detached collection of the materialfrom entry's type, one row per id with only
        // fbasedataid set, in the form that setValue on materialfrom takes.
        DynamicObjectCollection from = new DynamicObjectCollection(v.getModel().getEntryEntity("materialfrom").getDynamicObjectType(), null);
        for (long id : ids) {
            from.addNew().set("fbasedataid", id);
        }
        return from;
    }

    @Test
    void queriesAndSumsTheAuditedInRecords() {
        FormView v = query();

        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        // Both records fold into one summary row: quantity 10 + 30 = 40 and cost 20 + 60 = 80.
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("40").compareTo(rows.get(0).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("80").compareTo(rows.get(0).getBigDecimal("actualcost")));
    }

    @Test
    void writesTheSummaryCostBackToTheDetailRecords() {
        FormView v = query();
        // A cost typed in the grid gives the row's unit and material costs.
        Host.setValue(v, "actualcost", new BigDecimal("200"), 0);
        // A cost of 200 over quantity 40 gives a unit cost of 5, and the material cost takes the
        // whole 200.
        DynamicObject row = v.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("unitactualcost")));
        assertEquals(0, new BigDecimal("200").compareTo(row.getBigDecimal("materialcost")));
        // With no row selected, incal only posts a message and writes nothing.
        Host.doOperation(v, "incal");
        assertEquals("message: 请筛选计算数据。", v.getNotifications().get(v.getNotifications().size() - 1));
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "incal");
        // The 200 is split by quantity: 200 × 10/40 = 50 to entry 5010 and 200 × 30/40 = 150 to
        // entry 5020.
        assertEquals(0, new BigDecimal("50").compareTo(costs().get(5010L)));
        assertEquals(0, new BigDecimal("150").compareTo(costs().get(5020L)));
        // The run also leaves one message record, whose text is checked.
        assertEquals("成本账簿“CA401”入库汇总核算计算成功。", Store.query("wf_msg_message", "content", null, null, -1).get(0).getString("content"));
        // Querying again shows the written costs.
        search(v);
        row = v.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(0, new BigDecimal("200").compareTo(row.getBigDecimal("actualcost")));

        // A unit cost typed in the grid gives the row's cost; all rows are written back.
        Host.setValue(v, "unitactualcost", new BigDecimal("10"), 0);
        // Unit cost 10 × quantity 40 = 400, read from the row fetched after the second search.
        assertEquals(0, new BigDecimal("400").compareTo(row.getBigDecimal("actualcost")));
        Host.doOperation(v, "incalall");
        // incalall writes every row with no selection needed, so entry 5020 gets 400 × 30/40 =
        // 300.
        assertEquals(0, new BigDecimal("300").compareTo(costs().get(5020L)));

        // The log opens as an sch_task list linked to the newest task's id only.
        Host.doOperation(v, "viewlog");
        ListShowParameter log = (ListShowParameter) v.getShownForms().get(v.getShownForms().size() - 1);
        assertEquals("sch_task", log.getBillFormId());
        DynamicObjectCollection tasks = Store.query("sch_task", "id", null, null, -1);
        assertEquals(List.of(tasks.get(tasks.size() - 1).getString("id")), log.getLinkQueryPkIds());
    }

    @Test
    void exportsTheGridToAnExcelFile() throws Exception {
        FormView v = query();
        // The import template with this fixed id lists the three exported columns.
        save("bos_importtemplate", 1890643843850849280L, "name", "in-cost", "fields", "material.number,baseqty,actualcost");
        Host.click(v, "btnexportexcel");

        Sheet sheet = exported(v);
        // Sheet row 2 holds the field keys, and row 4 is the first data row: M301, 40 and 80.
        assertEquals("material.number", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("M301", sheet.getRow(4).getCell(0).getStringCellValue());
        assertEquals(40.0, sheet.getRow(4).getCell(1).getNumericCellValue());
        assertEquals(80.0, sheet.getRow(4).getCell(2).getNumericCellValue());
    }

    @Test
    void opensOnTheUsersOrgItsMainAccountAndCurrentPeriod() {
        records();
        // Opened in org 101 with nothing typed, the form fills the org, its main account and that
        // account's current period, year 2026 period 1.
        FormView v = openInOrg101("cal_in_calculate");

        assertEquals(101L, ((DynamicObject) v.getModel().getValue("calorgfilter")).getLong("id"));
        assertEquals(ACCOUNT, ((DynamicObject) v.getModel().getValue("costaccountfilter")).getLong("id"));
        assertEquals(2026, v.getModel().getValue("year"));
        assertEquals(1, v.getModel().getValue("periodnum"));
    }

    @Test
    void aSavedSchemeReopensOnItsAccountsCurrentPeriod() {
        records();
        FormView v = Host.open("cal_in_calculate");
        Host.setValue(v, "calorgfilter", 101L);
        Host.setValue(v, "costaccountfilter", ACCOUNT);
        // The scheme is saved while the account's current period is still period 1.
        Host.doOperation(v, "savescheme");
        // Period 702 is February 2026. Moving control record 801's current period to it is what
        // the reopened form must follow.
        save("bd_period", 702L, "periodtype", 601L, "periodyear", 2026, "periodnumber", 2, "begindate", date(2, 1), "enddate", date(2, 28));
        DynamicObject ctrl = Store.load("cal_sysctrlentity", 801L);
        ctrl.getDynamicObjectCollection("entry").get(0).set("currentperiod", Store.load("bd_period", 702L));
        SaveServiceHelper.save(new DynamicObject[] {ctrl});

        FormView again = Host.open("cal_in_calculate");
        assertEquals(ACCOUNT, ((DynamicObject) again.getModel().getValue("costaccountfilter")).getLong("id"));
        // The saved account is kept, but its current period is read again: period 2 starting on
        // February 1, with currency 11.
        assertEquals(2, again.getModel().getValue("periodnum"));
        assertEquals(date(2, 1), again.getModel().getValue("starttime"));
        assertEquals(11L, ((DynamicObject) again.getModel().getValue("currency")).getLong("id"));

        // A new scheme starts from the defaults: the user's org, its main account, the material as the summary basis.
        Host.doOperation(again, "addscheme");
        // addscheme adds a second scheme row and resets the filters to the defaults.
        assertEquals(2, again.getModel().getEntryRowCount("scheme_entry"));
        assertEquals(ACCOUNT, ((DynamicObject) again.getModel().getValue("costaccountfilter")).getLong("id"));
        assertEquals(true, String.valueOf(again.getModel().getValue("mulsumtype")).contains("cal_material"));
    }

    @Test
    void importsTheCostsOfAnExcelFile() throws Exception {
        FormView v = query();
        // The sheet's first row names the entity, then come captions, field keys and a blank row.
        // The fifth row is data: M301 in PCS, quantity 40, cost 120.
        upload(v, new String[][] {{"cal_costprocessinfo"}, {"物料", "单位", "数量", "实际成本"},
            {"material.number", "baseunit.number", "baseqty", "actualcost"}, {"", "", "", ""}, {"M301", "PCS", "40", "120"}});

        DynamicObject row = v.getModel().getEntryEntity("entryentity").get(0);
        // The imported cost of 120 over quantity 40 gives a unit cost of 3.
        assertEquals(0, new BigDecimal("120").compareTo(row.getBigDecimal("actualcost")));
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("unitactualcost")));
    }

    @Test
    void fillsTheCostsFromAPriceList() {
        FormView v = query();
        // Price 2.5 from list P01 times quantity 40 gives a cost of 100, run with async set to
        // false.
        importPriceList(v, "P01", "A", "cal_in_calculate", "2.5", Map.of("costprice", "P01", "async", false));

        DynamicObject row = v.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("actualcost")));
        assertEquals(0, new BigDecimal("2.5").compareTo(row.getBigDecimal("unitactualcost")));
    }

    @Test
    void theF7ListsOfferWhatTheOrgAccountAndChosenFiltersAllow() {
        records();
        // Account 402 of the same org is saved, yet only ACCOUNT is offered.
        save("cal_bd_costaccount", 402L, "number", "CA402", "calorg", 101L, "enable", "1");
        FormView v = Host.open("cal_in_calculate");
        Host.setValue(v, "calorgfilter", 101L);
        assertEquals(List.of(ACCOUNT), Host.listRows(Host.f7(v, "costaccountfilter", 0)));
        // At this point the owner list offers nothing.
        assertEquals(List.of(), Host.listRows(Host.f7(v, "ownerfilter", 0)));

        // The owners of the account, the storage orgs of the org, their warehouses and the matched bill types.
        offersTheOwnersStorageOrgsWarehousesAndMatchedBillTypes(v);

        // The locations of the chosen warehouse; the business types and inventory schemes of the chosen bill type; usable materials.
        DynamicObject warehouse = Store.load("bd_warehouse", 87L);
        // Warehouse 87 gets location 86 and goes into the warehouse filter, so the location list
        // offers only 86.
        warehouse.getDynamicObjectCollection("entryentity").addNew().set("location", save("bd_location", 86L, "number", "L86"));
        SaveServiceHelper.save(new DynamicObject[] {warehouse});
        v.getModel().getDataEntity().getDynamicObjectCollection("warehousefilter").addNew().set("fbasedataid", warehouse);
        assertEquals(List.of(86L), Host.listRows(Host.f7(v, "locationfilter", 0)));
        DynamicObject billType = Store.load("bos_billtype", 61L);
        billType.set("billformid", save("bos_entityobject", "im_otherinbill", "number", "im_otherinbill"));
        SaveServiceHelper.save(new DynamicObject[] {billType});
        // This parameter row names business type 55 as the default for bill type 61, so 55 is
        // offered while 56 is not, though both are enabled.
        DB.execute(DBRoute.basedata, "insert into t_bas_billtypeparameter (fid, fbilltypeid, fdata) values (1, 61, ?)",
                new Object[] {"{\"entryentity\":[{\"biztypenumber_id\":\"55\",\"isdefault\":\"true\"}]}"});
        DynamicObject bizType = save("bd_biztype", 55L, "number", "B55", "enable", "1");
        save("bd_biztype", 56L, "number", "B56", "enable", "1");
        v.getModel().getDataEntity().getDynamicObjectCollection("billtypefilter").addNew().set("fbasedataid", billType);
        assertEquals(List.of(55L), Host.listRows(Host.f7(v, "bdbiztypefilter", 0)));
        // Scheme 83 is for im_otherinbill and lists business type 55; scheme 84 is for
        // im_purinbill. With 55 chosen, only 83 is offered.
        DynamicObject scheme = obj("im_invscheme", 83L, "enable", true, "billform", "im_otherinbill");
        scheme.getDynamicObjectCollection("bitypeentry").addNew().set("biztype", bizType);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        save("im_invscheme", 84L, "enable", true, "billform", "im_purinbill");
        v.getModel().getDataEntity().getDynamicObjectCollection("bdbiztypefilter").addNew().set("fbasedataid", bizType);
        assertEquals(List.of(83L), Host.listRows(Host.f7(v, "invschemefilter", 0)));
        // Material 303, enabled with status C, is the only start material offered.
        save("bd_material", 303L, "number", "M303", "enable", "1", "status", "C");
        assertEquals(List.of(303L), Host.listRows(Host.f7(v, "materialfrom", 0)));
    }

    @Test
    void severalStartMaterialsClearAndLockTheEndMaterial() {
        records();
        save("bd_material", 302L, "number", "M302", "name", "M302");
        FormView v = Host.open("cal_in_calculate");
        // A single start material is copied into the end material.
        Host.setValue(v, "materialfrom", materials(v, 301L));
        assertEquals(301L, ((DynamicObject) v.getModel().getValue("materialto")).getLong("id"));

        // Two start materials clear the end material and disable it.
        Host.setValue(v, "materialfrom", materials(v, 301L, 302L));
        assertEquals(null, v.getModel().getValue("materialto"));
        assertEquals(Boolean.FALSE, v.isEnabled("materialto"));
    }

    @Test
    void theMaterialRangeKeepsOutMaterialsBeforeItsStart() {
        save("bd_material", 302L, "number", "M302", "name", "M302");
        // Starting the range at M302 keeps out both records of M301, so the grid has no rows.
        assertEquals(0, query(302L).getModel().getEntryEntity("entryentity").size());
    }

    /**
     * Costing by element with sub-elements E01 (93) and E02 (94) of element 92, both chosen: record 501 (qty 10) holds
     * E01 15 and E02 5, record 502 (qty 30) E01 45 and E02 15. The form queried.
     */
    private FormView byCostElement() {
        records();
        // Sub-element 93 is renamed E01, and sub-element 94, numbered E02, is tied to element 92
        // through detail 95.
        DynamicObject element = Store.load("cad_subelement", 93L);
        element.set("number", "E01");
        SaveServiceHelper.save(new DynamicObject[] {element});
        save("cad_elementdetail", 95L, "element", 92L, "subelement", save("cad_subelement", 94L, "number", "E02"));
        DynamicObject account = Store.load("cal_bd_costaccount", ACCOUNT);
        // Costing by element is switched on for the account, so the grid gains per-element
        // columns.
        account.set("costelementbyacct", true);
        SaveServiceHelper.save(new DynamicObject[] {account});
        for (long id = 501; id <= 502; id++) {
            DynamicObject record = Store.load("cal_costrecord", id);
            for (long subId = 93; subId <= 94; subId++) {
                DynamicObject sub = record.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentrycostelement").addNew();
                sub.set("costsubelement", Store.load("cad_subelement", subId));
                // Each value is (5 for 501, 15 for 502) × (3 for E01, 1 for E02). Record 501 gets
                // 15 and 5, and record 502 gets 45 and 15.
                sub.set("sub_actualcost", new BigDecimal((id == 501 ? 5 : 15) * (subId == 93 ? 3 : 1)));
            }
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
        FormView v = filters(null);
        // Both sub-elements go into the filter, so each gets its own columns.
        for (long subId = 93; subId <= 94; subId++) {
            v.getModel().getDataEntity().getDynamicObjectCollection("costsubelementfilter").addNew().set("fbasedataid", Store.load("cad_subelement", subId));
        }
        return search(v);
    }

    @Test
    void byCostElementEachChosenSubElementGetsItsColumns() {
        DynamicObject row = byCostElement().getModel().getEntryEntity("entryentity").get(0);
        // E01 sums to 15 + 45 = 60, a unit cost of 60/40 = 1.5. E02 sums to 5 + 15 = 20, and the
        // total stays 80.
        assertEquals(0, new BigDecimal("40").compareTo(row.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("80").compareTo(row.getBigDecimal("actualcost")));
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("e01_cost")));
        assertEquals(0, new BigDecimal("1.5").compareTo(row.getBigDecimal("e01_unitcost")));
        assertEquals(0, new BigDecimal("20").compareTo(row.getBigDecimal("e02_cost")));
    }

    @Test
    void anEditedElementCostIsSplitOverTheRecords() {
        FormView v = byCostElement();
        // E01 at 100 over 40 gives a unit cost of 2.5, and the total becomes 100 + 20 = 120.
        Host.setValue(v, "e01_cost", new BigDecimal("100"), 0);
        DynamicObject row = v.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(0, new BigDecimal("2.5").compareTo(row.getBigDecimal("e01_unitcost")));
        assertEquals(0, new BigDecimal("120").compareTo(row.getBigDecimal("actualcost")));
        Host.selectEntryRows(v, "entryentity", 0);
        Host.doOperation(v, "incal");
        // The total of 120 is split by quantity: 120 × 10/40 = 30 and 120 × 30/40 = 90.
        assertEquals(0, new BigDecimal("30").compareTo(costs().get(5010L)));
        assertEquals(0, new BigDecimal("90").compareTo(costs().get(5020L)));
        DynamicObjectCollection subs = Store.load("cal_costrecord", 502L).getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentrycostelement");
        // Record 502's E01 takes 100 × 30/40 = 75, and its E02 keeps 15.
        assertEquals(0, new BigDecimal("75").compareTo(subs.get(0).getBigDecimal("sub_actualcost")));
        assertEquals(0, new BigDecimal("15").compareTo(subs.get(1).getBigDecimal("sub_actualcost")));
    }
}
