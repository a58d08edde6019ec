// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public ValidateResultCollection getValidateResult() {
        return new ValidateResultCollection(success);
    }
}
