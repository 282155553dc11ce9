// Stand-in for the platform's form status: a new record, a stored one being edited, or one only viewed.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
