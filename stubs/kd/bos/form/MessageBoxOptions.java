// Stand-in for the host platform (stubs/, not the real platform).
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
