// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.org.model;

public enum StatusEnum {
    Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
