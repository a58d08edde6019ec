// Stand-in for the host platform's multi-language field value (stubs/, not the real platform).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String text) {
        super(text);
    }
}
