/*
 * Builds, for each linked entity that holds faulty objects, a list view opened in a new main tab
 * on exactly those objects' ids. Its repair does nothing, so DataRepairExecutor's fallback to this
 * class leaves the objects as they are.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * Plain stand-in: the base check item of a business entity: it links to the faulty objects of a check, and has
 * no repair of its own (an item that can mend its objects overrides repair).
 */
public class DataEntityDataCheck {

    /**
     * One list per linked page (entity number) that holds faulty objects: the list of that entity
     * opened on those objects.
     */
    public List<Object> desc_listShowParameter(Set<String> pages, Map<String, Set<Long>> ids, String checkItemNumber,
            List<Long> costAccounts, Date startDate, Date endDate) {
        List<Object> params = new ArrayList<>();
        for (String page : pages) {
            // Pages with no id set are skipped, so the result can be shorter than pages, and it is
            // empty when no page has ids.
            Set<Long> pageIds = ids.get(page);
            if (pageIds == null) {
                continue;
            }
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId(page);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            pageIds.forEach(param::addLinkQueryPkId);
            params.add(param);
        }
        return params;
    }

    public void repair(List<ExceptionObj> objs) {
    }
}
