// Stand-in of the platform's algox JoinDataSetX for running the module here: a left join on the key pairs given,
// run when its rows are used.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

public class JoinDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSetX(DataSetX left, DataSetX right) {
        super(null);
        this.left = left;
        this.right = right;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSetX select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    @Override
    protected DataSet data() {
        DataSet l = left.data();
        DataSet r = right.data();
        JoinDataSet join = l.join(r, JoinType.LEFT);
        for (String[] k : keys) {
            join.on(k[0], k[1]);
        }
        return join.select(leftFields != null ? leftFields : l.getRowMeta().getFieldNames(),
                rightFields != null ? rightFields : r.getRowMeta().getFieldNames()).finish();
    }
}
