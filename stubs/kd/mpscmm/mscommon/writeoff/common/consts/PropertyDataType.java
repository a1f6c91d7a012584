// Stand-in of the write-off common application's field data types that a column tree may be
// limited to; its callers pass none, which keeps every type.
package kd.mpscmm.mscommon.writeoff.common.consts;

public enum PropertyDataType {
}
