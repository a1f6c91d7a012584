// Stand-in of the platform's JoinDataSet for running the module here: join keys and selected fields, run by finish.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
