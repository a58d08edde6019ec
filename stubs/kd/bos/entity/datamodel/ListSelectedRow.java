// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String billStatus;
    private final String number;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, String billStatus, String number, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.billStatus = billStatus;
        this.number = number;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
