// Stand-in of the cost module's other part (calx), called by name: its group record service.
// replaceSrcBill puts, in the cached group record rows, the source bill in place of each bill that
// names one (the bill's srcbillentity and srcbillid), and caches the result.
package kd.fi.calx.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;

public class RefreshGroupRecordService {
    public String replaceSrcBill(String cacheId) {
        DataSet ds = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(getClass().getName()), true);
        String[] names = ds.getRowMeta().getFieldNames();
        List<String> fields = List.of(names);
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
            }
            DynamicObject bill = Store.load(row.getString("bizentityobject"), row.getLong("bizbillid"));
            if (bill != null && bill.getString("srcbillentity") != null && bill.getLong("srcbillid") != 0L) {
                DynamicObject src = Store.load(bill.getString("srcbillentity"), bill.getLong("srcbillid"));
                values[fields.indexOf("bizentityobject")] = bill.getString("srcbillentity");
                values[fields.indexOf("bizbillid")] = bill.getLong("srcbillid");
                if (src != null && fields.contains("billno")) {
                    values[fields.indexOf("billno")] = src.getString("billno");
                }
            }
            rows.add(values);
        }
        return new MemDataSet(ds.getRowMeta(), rows).cache(new CacheHint()).getCacheId();
    }
}
