// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);
}
