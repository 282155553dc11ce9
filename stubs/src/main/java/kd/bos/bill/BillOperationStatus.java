// Stand-in for the platform's bill status: a new bill, or a stored one edited or viewed.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
