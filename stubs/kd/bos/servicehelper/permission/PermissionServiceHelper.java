// Stand-in for the host platform's permission service, from the run file's "context" (stubs/, not the real platform).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

public class PermissionServiceHelper {
    public static boolean superUser;
    public static boolean adminUser;
    public static final List<Long> PERM_ORGS = new ArrayList<>();

    public static boolean isSuperUser(long userId) {
        return superUser;
    }

    public static boolean isAdminUser(long userId) {
        return adminUser;
    }

    /** The orgs the user may see for a bill (the same for every app and bill here). */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new ArrayList<>(PERM_ORGS);
    }
}
