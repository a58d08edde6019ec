// Stand-in for the host platform's resource manager: gives back the default (Chinese) text (stubs/, not the real platform).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
