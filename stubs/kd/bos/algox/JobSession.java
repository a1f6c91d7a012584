// Stand-in of the platform's algox JobSession for running the module here: the data sets run at once in memory, so
// commit has nothing left to run; an output's rows are read back by its id.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
    public DataSetX fromInput(Input... inputs) {
        return new DataSetX(Algo.create(getClass().getName()).createDataSet(inputs));
    }

    public void commit(long timeout, TimeUnit unit) {
    }

    public DataSet readDataSet(String outputId) {
        return DataSetOutput.read(outputId);
    }
}
