/*
 * Opens business bills from the current view, each form in its own new main tab. For each form, a
 * single id opens that bill read-only, captioned with its bill number. Any other count opens the
 * form's list, filtered to those ids.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ShowBizBillHelper {

    /**
     * Opens the business bills: one bill of a form in view, several as that form's list.
     *
     * @param entityBillIds form id -> the bill ids
     * @param billNos "form#id" -> bill number, shown as the caption of a single bill
     */
    public static void showForms(Map<String, Set<Object>> entityBillIds, IFormView view, Map<String, String> billNos) {
        // Each form id yields exactly one new tab, so a map with three forms opens three tabs.
        for (Map.Entry<String, Set<Object>> entry : entityBillIds.entrySet()) {
            String entity = entry.getKey();
            Set<Object> ids = entry.getValue();
            // Only a set of exactly one id opens the bill itself. An empty set falls to the list
            // branch and opens a list whose id filter is empty.
            if (ids.size() == 1) {
                Object id = ids.iterator().next();
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(entity);
                bill.setPkId(id);
                bill.setStatus(OperationStatus.VIEW);
                // The caption key is the form id and the bill id joined by "#": form
                // "im_purinbill" with id 1001 looks up "im_purinbill#1001". With no such key the
                // caption is null.
                bill.setCaption(billNos.get(entity + "#" + id));
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(bill);
            } else {
                ListShowParameter list = new ListShowParameter();
                // The list is shown through the generic "bos_list" form. setBillFormId makes it
                // list the bills of this entity.
                list.setFormId("bos_list");
                list.setBillFormId(entity);
                // The id set is copied into a list to serve as the value of the "in" condition.
                list.getListFilterParameter().setFilter(new QFilter("id", "in", new ArrayList<>(ids)));
                list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                view.showForm(list);
            }
        }
    }
}
