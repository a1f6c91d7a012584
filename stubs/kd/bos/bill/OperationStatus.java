// Stand-in of the platform's bill status when shown.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
