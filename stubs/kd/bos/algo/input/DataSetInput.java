// Stand-in of the platform's DataSetInput for running the module here: an input that reads a DataSet.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public DataSet read() {
        return dataSet;
    }
}
