// Stand-in of the write-off common application's column select strategy: which fields of an
// entity a column tree offers.
package kd.mpscmm.mscommon.writeoff.common.cols;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IColsSelectStrategy {
    boolean accept(IDataEntityProperty property);
}
