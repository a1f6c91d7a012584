// Stand-in of the platform's JoinType for running the module here.
package kd.bos.algo;

public enum JoinType {
    INNER,
    LEFT
}
