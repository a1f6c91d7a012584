// Stand-in of another application's inventory balance service (scmc/im InvBalanceService), called
// by name: whether inventory keeps its period balances in the new table (im_cal_periodbalance),
// as the inventory parameter isnewperiodbal (t_im_invdbparam) says; false when it is not set.
package kd.scmc.im.service;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class InvBalanceService {
    public Boolean isNewPeriodBal() {
        try (DataSet ds = DB.queryDataSet(InvBalanceService.class.getName(), DBRoute.of("scm"),
                "select fvalue from t_im_invdbparam where fkey = ?", new Object[] {"isnewperiodbal"})) {
            return ds.hasNext() && Boolean.parseBoolean(ds.next().getString("fvalue"));
        }
    }
}
