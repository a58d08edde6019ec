// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.entity.validate;

public class ValidateResultCollection {
    private final boolean success;

    public ValidateResultCollection(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
