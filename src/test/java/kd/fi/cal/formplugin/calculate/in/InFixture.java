/*
 * Shared store setup and helpers for the tests of this folder. fillStore runs before each test and
 * saves org 101, account ACCOUNT, material 301, the cost element, period 701, the account's system
 * control entry and the settings. The tests then add their own records and call the static
 * helpers. These helpers either save more data or drive a FormView through the host: F7 checks,
 * Excel export and upload, and the import dialog.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.impl.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.formplugin.StoreFixture;

/**
 * Org 101 with main cost account ACCOUNT "CA401" (enabled, in period 701: Jan 2026, initialised); material 301, sub-element 93 the material default;
 * the settings name one
 * outsourced-in, purchase-in and sale-out business object each. The steps the tests of this folder share.
 */
abstract class InFixture extends StoreFixture {
    /** An id as large as the platform's: the abnormal cost review reads it as a long out of the rows it gets as JSON text. */
    static final long ACCOUNT = 1100000000401L;


    @BeforeEach
    void fillStore() {
        save("bos_org", 101L, "number", "org101", "name", "org101");
        save("cal_bd_costaccount", ACCOUNT, "number", "CA401", "name", "CA401", "calorg", 101L, "enable", "1",
                "ismainaccount", true);
        save("bd_material", 301L, "number", "M301", "name", "M301");
        // Sub-element 93 is saved inline and placed under element 92 through detail 91.
        // importPriceList prices material 301 against this sub-element.
        save("cad_elementdetail", 91L, "element", 92L, "subelement", save("cad_subelement", 93L, "ismaterialdefault", true));
        save("bd_period", 701L, "periodtype", 601L, "periodyear", 2026, "periodnumber", 1, "begindate", date(1, 1), "enddate", date(1, 31));
        // Period 701 is both the start and the current period, and isinitend is true.
        // opensOnTheUsersOrgItsMainAccountAndCurrentPeriod expects year 2026 and period 1 from
        // this entry.
        saveWith(obj("cal_sysctrlentity", 801L, "org", 101L), "entry", "costaccount", ACCOUNT, "isenabled", true, "startperiod", 701L,
                "currentperiod", 701L, "isinitend", true);
        DynamicObject setting = obj("cal_setting", SETTING_ID, "calgroupcols", "warehouse");
        // Each pair is a settings collection and the business object it names. The entity is saved
        // with its number as its id.
        String[][] bizTypes = {{"ominbiztype", "im_ominbill"}, {"purbiztype", "im_purinbill"}, {"outsplitebiztype", "im_saloutbill"}};
        for (String[] bizType : bizTypes) {
            DynamicObject entity = save("bos_entityobject", bizType[1], "number", bizType[1]);
            setting.getDynamicObjectCollection(bizType[0]).addNew().set("fbasedataid", entity);
        }
        SaveServiceHelper.save(new DynamicObject[] {setting});
    }

    /**
     * Owner 102 of the account, also the storage org of org 101 with warehouse 87; bill type 61 matched, 62 not: the form's
     * F7 lists offer the owner, the storage org, its warehouse (the storage org chosen) and the matched bill type.
     */
    static void offersTheOwnersStorageOrgsWarehousesAndMatchedBillTypes(FormView v) {
        // Org 102 becomes an owner through the account's orgentry, and the storage org of org 101
        // through the accounting system's bizorgentry.
        DynamicObject org = save("bos_org", 102L, "number", "org102");
        saveWith(Store.load("cal_bd_costaccount", ACCOUNT), "orgentry", "org", 102L);
        saveWith(obj("bd_accountingsys", 88L), "bizorgentry", "bizacctorg", 101L, "bizorg", org);
        // Warehouse 87 is set up in org 102, so the warehouse F7 offers it once org 102 is chosen
        // as storage org.
        save("im_warehousesetup", 89L, "org", org, "warehouse", save("bd_warehouse", 87L, "number", "W87"));
        // Only bill type 61 is added to billtypematch, so the bill type F7 must not offer type 62.
        saveWith(Store.load("cal_setting", SETTING_ID), "billtypematch", "fbasedataid", save("bos_billtype", 61L, "number", "im_OtherInBill_STD_BT_S"));
        save("bos_billtype", 62L, "number", "other");
        // The storage org is added straight to the data entity before the warehouse F7 opens.
        v.getModel().getDataEntity().getDynamicObjectCollection("storageorgunitfilter").addNew().set("fbasedataid", Store.load("bos_org", 102L));
        assertEquals(List.of(102L), Host.listRows(Host.f7(v, "ownerfilter", 0)));
        assertEquals(List.of(102L), Host.listRows(Host.f7(v, "storageorgunitfilter", 0)));
        assertEquals(List.of(87L), Host.listRows(Host.f7(v, "warehousefilter", 0)));
        assertEquals(List.of(61L), Host.listRows(Host.f7(v, "billtypefilter", 0)));
    }

    /**
     * The account's policy 501 in currency 11 and no standard cost; scheme 81 and inventory type 82 forwarding
     * amounts; bill type 61. The records of the two forms' tests take the scheme and the type.
     */
    static DynamicObject[] policySchemeAndInvType() {
        // The currency that the policy names has amount precision 2 and price precision 6.
        save("bd_currency", 11L, "number", "CNY", "amtprecision", 2, "priceprecision", 6);
        save("cal_bd_calpolicy", 501L, "periodtype", 601L, "currency", 11L);
        DynamicObject account = Store.load("cal_bd_costaccount", ACCOUNT);
        account.set("calpolicy", Store.load("cal_bd_calpolicy", 501L));
        account.set("enablestandardcost", false);
        SaveServiceHelper.save(new DynamicObject[] {account});
        DynamicObject scheme = save("im_invscheme", 81L, "isforwardamount", true, "zerocost", false);
        DynamicObject invType = save("bd_invtype", 82L, "isforwardamount", true);
        save("bos_billtype", 61L, "number", "im_OtherInBill_STD_BT_S");
        return new DynamicObject[] {scheme, invType};
    }

    /** A day of 2026. */
    static Date date(int month, int day) {
        return date(2026, month, day);
    }

    /** The cost of each cost record entry, as the store reads it. */
    static Map<Long, BigDecimal> costs() {
        Map<Long, BigDecimal> costs = new HashMap<>();
        // The map is keyed by entry id across all records, so entry ids must differ between
        // records for no cost to be overwritten.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id,entry.actualcost", null)) {
            costs.put(row.getLong("entry.id"), row.getBigDecimal("entry.actualcost"));
        }
        return costs;
    }

    /** Opens the form as a user of org 101 does. */
    static FormView openInOrg101(String formId) {
        // The request's org is set to 101 only while the form opens and is then set back, so later
        // calls run as the user's own org again.
        long userOrg = RequestContext.get().getOrgId();
        RequestContext.get().setOrgId(101L);
        FormView v = Host.open(formId);
        RequestContext.get().setOrgId(userOrg);
        return v;
    }

    /** The first sheet of the file the form handed for download. */
    static Sheet exported(FormView v) throws IOException {
        // Reads the first file in the form's download list from the attachment file service.
        try (XSSFWorkbook wb = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream(v.getDownloads().get(0)))) {
            return wb.getSheetAt(0);
        }
    }

    /** Uploads to the form an Excel file of these rows. */
    static void upload(FormView v, String[][] rows) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("sheet1");
            // Every cell is written as a string, including the numbers.
            for (int r = 0; r < rows.length; r++) {
                Row sheetRow = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    sheetRow.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(file);
        }
        // The bytes go to the form through its btnupload control under the name costs.xlsx.
        Host.upload(v, "btnupload", "costs.xlsx", new ByteArrayInputStream(file.toByteArray()));
    }

    /** The price list of that number of material 301 and sub-element 93 for the form, chosen in the import dialog, which returns these data. */
    static void importPriceList(FormView v, String number, String priceObject, String formId, String price, Map<String, Object> returned) {
        // The price list always gets id 91, so each test can save only one price list.
        DynamicObject list = obj("cal_costprice", 91L, "number", number, "priceobject", priceObject, "entityobject", formId);
        saveWith(list, "entryentity", "material", Store.load("bd_material", 301L), "costsubelement", Store.load("cad_subelement", 93L),
                "price", new BigDecimal(price));
        importData(v, returned);
    }

    /** Clicks the form's import button; the import dialog returns these data. */
    static void importData(FormView v, Map<String, Object> returned) {
        Host.click(v, "btnimportdata");
        // The dialog is the form that v showed. It returns a copy of the map and is then closed,
        // which hands the data back to the import.
        FormView choose = Host.openShown(v);
        choose.returnDataToParent(new HashMap<>(returned));
        Host.close(choose);
    }
}
