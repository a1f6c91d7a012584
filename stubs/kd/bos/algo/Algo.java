// Stand-in of the platform's Algo for running the module here: makes in-memory DataSets and finds cached ones.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.impl.MemCachedDataSet;
import kd.bos.algo.impl.MemDataSet;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return () -> {
        };
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return MemCachedDataSet.get(cacheId);
    }

    /** The inputs' rows one after another, under the first input's fields. */
    public DataSet createDataSet(Input[] inputs) {
        DataSet first = inputs[0].read();
        DataSet[] rest = new DataSet[inputs.length - 1];
        for (int i = 1; i < inputs.length; i++) {
            rest[i - 1] = inputs[i].read();
        }
        return first.union(rest);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta meta) {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] values) {
                rows.add(values.clone());
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(meta, new ArrayList<>(rows));
            }
        };
    }
}
