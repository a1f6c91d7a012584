package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Standard costs of materials: the cost type in effect for a cost account and org at a date
 * (cal_costtypeorg), and that cost type's cost info of the material (cad_matcostinfo: costtype,
 * material, the calc dimensions it is kept by, entryentity rows of element, subelement and
 * standardprice).
 */
public class StandardCostHelper {

    /**
     * The calc dimension fields named in the settings' text ("a,b").
     */
    public static Set<String> getCalDimensionSet(String calDimensions) {
        Set<String> set = new LinkedHashSet<>();
        for (String field : calDimensions == null ? new String[0] : calDimensions.split(",")) {
            if (!field.trim().isEmpty()) {
                set.add(field.trim());
            }
        }
        return set;
    }

    /**
     * The standard cost lines of each asked row: params by "calOrgId_costAccountId", each map
     * with uniqueID, invorg, date, material and the calc dimension values; onlyAudited keeps the
     * audited cost info alone. Columns uniqueID, element, subelement, standardprice.
     */
    public DataSet getStandardCost(Map<String, List<Map<String, Object>>> params, boolean onlyAudited) {
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> group : params.entrySet()) {
            String[] orgAccount = group.getKey().split("_");
            long calOrgId = Long.parseLong(orgAccount[0]);
            long costAccountId = Long.parseLong(orgAccount[1]);
            for (Map<String, Object> param : group.getValue()) {
                Date date = (Date) param.get("date");
                Long costType = costTypeAt(costAccountId, (Long) param.get("invorg"), date);
                costType = costType != null ? costType : costTypeAt(costAccountId, calOrgId, date);
                if (costType == null) {
                    continue;
                }
                QFilter filter = new QFilter("costtype", "=", costType);
                filter.and("material", "=", param.get("material"));
                if (onlyAudited) {
                    filter.and("status", "=", "C");
                }
                for (DynamicObject info : CommonUtils.loadWhole("cad_matcostinfo", filter.toArray())) {
                    if (!sameDimensions(info, param)) {
                        continue;
                    }
                    for (DynamicObject line : info.getDynamicObjectCollection("entryentity")) {
                        rows.add(new Object[] {param.get("uniqueID"), line.getLong("element"), line.getLong("subelement"),
                                line.getBigDecimal("standardprice")});
                    }
                }
            }
        }
        return MemDataSet.of(new String[] {"uniqueID", "element", "subelement", "standardprice"}, rows);
    }

    /**
     * The cost type assigned to the account and org that is in effect at the date; null when
     * none is.
     */
    static Long costTypeAt(long costAccountId, Long orgId, Date date) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("org", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query("cal_costtypeorg", "costtype,effectdate,invaliddate", filter.toArray())) {
            if (!row.getDate("effectdate").after(date) && row.getDate("invaliddate").after(date)) {
                return row.getLong("costtype");
            }
        }
        return null;
    }

    /**
     * Whether the cost info is kept for the row's dimensions: each dimension the info names
     * must hold the row's value.
     */
    private static boolean sameDimensions(DynamicObject info, Map<String, Object> param) {
        for (Map.Entry<String, Object> dimension : param.entrySet()) {
            String key = dimension.getKey();
            if ("uniqueID".equals(key) || "invorg".equals(key) || "date".equals(key) || "material".equals(key)
                    || !info.containsProperty(key) || info.get(key) == null) {
                continue;
            }
            Object kept = info.get(key) instanceof DynamicObject ? ((DynamicObject) info.get(key)).getPkValue() : info.get(key);
            if (!String.valueOf(kept).equals(String.valueOf(dimension.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
