// Stand-in for the platform's join types: the stand-in joins inner only.
package kd.bos.algo;

public enum JoinType {
    INNER
}
