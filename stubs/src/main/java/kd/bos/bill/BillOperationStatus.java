// Stand-in for the platform's bill status: a new bill, or a stored one edited, viewed, submitted or audited.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
