// Stand-in for the platform's data set field types: the stand-in keeps values as they come, so a type only names them.
package kd.bos.algo;

public enum DataType {
    /** A value of a query's column, of whatever type the store holds. */
    AnyType,
    BigDecimalType
}
