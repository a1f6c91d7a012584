// Stand-in of the platform's algox GroupbyDataSetX for running the module here: sums or reduces the groups of rows
// sharing the key fields.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;

public class GroupbyDataSetX {
    private final DataSetX source;
    private final String[] fields;

    GroupbyDataSetX(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /** The key fields and the field's sum per group. */
    public DataSetX sum(String field) {
        return new DataSetX(source.data().groupBy(fields).sum(field).finish());
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        DataSet ds = source.data();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : DataSetX.groups(ds, fields).values()) {
            List<RowX> rows = new ArrayList<>();
            group.forEach(r -> rows.add(new RowX(r)));
            function.reduce(rows, r -> out.add(r.values()));
        }
        return new DataSetX(new MemDataSet(function.getResultRowMeta(), out));
    }
}
