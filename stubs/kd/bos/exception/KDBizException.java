// Stand-in for the host platform's business exception (stubs/, not the real platform).
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
