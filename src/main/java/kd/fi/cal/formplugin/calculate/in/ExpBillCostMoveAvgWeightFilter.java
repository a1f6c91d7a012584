/*
 * Wraps a dataset in a filter that drops the rows of one account type, finding the account type
 * column under either of two names.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * Leaves out of the abnormal cost review the records whose entries are costed by moving weighted
 * average: their cost is set in time when they are booked, not by review.
 */
public class ExpBillCostMoveAvgWeightFilter {
    private final IDataModel model;

    public ExpBillCostMoveAvgWeightFilter(IDataModel model) {
        this.model = model;
    }

    public DataSet inTimeCalFilter(DataSet data) {
        List<String> fields = Arrays.asList(data.getRowMeta().getFieldNames());
        // The entry-prefixed name wins when both exist; with neither, the data is returned
        // unfiltered.
        String field = fields.contains("entry.accounttype") ? "entry.accounttype" : fields.contains("accounttype") ? "accounttype" : null;
        if (field == null) {
            return data;
        }
        return data.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // Compared as text against the enum's value, so a row with a null account type is
                // kept.
                return !AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(row.getString(field));
            }
        });
    }
}
