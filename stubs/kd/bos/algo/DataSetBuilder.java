// Stand-in of the platform's DataSetBuilder for running the module here: rows appended one by one, then built.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);

    DataSet build();
}
