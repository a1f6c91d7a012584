// Stand-in of the platform's ORM input of an Algo data set: a query of the in-memory store.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {
    private final String algoKey;
    private final String entity;
    private final String fields;
    private final QFilter[] filters;

    private RowMeta meta;

    /** An input whose rows carry the fields of the given meta, in its order. */
    public OrmInput(String algoKey, String entity, String fields, QFilter[] filters, RowMeta meta) {
        this(algoKey, entity, fields, filters);
        this.meta = meta;
    }

    public OrmInput(String algoKey, String entity, String fields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entity = entity;
        this.fields = fields;
        this.filters = filters;
    }

    public DataSet read() {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null);
        return meta == null ? ds : ds.select(meta.getFieldNames());
    }
}
