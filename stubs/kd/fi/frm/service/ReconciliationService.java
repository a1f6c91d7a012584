// Stand-in of another application's reconciliation service (fi/frm ReconciliationService): it
// reads the reconciliation results that the store holds for the book and period
// (frm_reconciliation: bizbookid, periodid, appnumber, balanced) and, when one does not balance,
// throws a business error of code "2" whose argument is the result page's model (the param).
package kd.fi.frm.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReconciliationService {
    public Object execute(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        QFilter filter = new QFilter("bizbookid", "=", param.getLong("bizBookId"));
        filter.and("periodid", "=", param.getLong("periodId"));
        filter.and("appnumber", "=", param.getString("appNumber"));
        for (DynamicObject result : QueryServiceHelper.query("frm_reconciliation", "balanced", filter.toArray())) {
            if (!result.getBoolean("balanced")) {
                throw new KDBizException(new ErrorCode("2", "对账不平"), paramJson);
            }
        }
        return null;
    }
}
