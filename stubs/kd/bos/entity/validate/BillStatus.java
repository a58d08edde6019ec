// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
