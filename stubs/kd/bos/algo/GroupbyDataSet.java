// Stand-in of the platform's GroupbyDataSet for running the module here: group keys and aggregates, run by finish.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String expression, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    GroupbyDataSet maxP(String field, String... pickFields);

    DataSet finish();

    DataSet reduceGroup(GroupReduceFunction function);
}
