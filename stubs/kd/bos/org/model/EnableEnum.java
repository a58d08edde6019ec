// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.org.model;

public enum EnableEnum {
    Enable("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
