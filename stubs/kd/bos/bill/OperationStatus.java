// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
