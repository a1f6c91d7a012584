/*
 * Builds the filter that limits base data choices to audited rows, status C.
 */
package kd.fi.cal.common.helper;

import kd.bos.orm.query.QFilter;

public class MulSelectBasisHelper {

    /**
     * Base data that may be picked: audited (status C).
     */
    public static QFilter auditFilter() {
        return new QFilter("status", "=", "C");
    }
}
