// Stand-in for the host platform's permission service, from the run file's "context" (stubs/, not the real platform).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import standin.Context;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        return Context.superUser;
    }

    public static boolean isAdminUser(long userId) {
        return Context.adminUser;
    }

    /** The orgs the user may see for a bill (the same for every app and bill here). */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new ArrayList<>(Context.PERM_ORGS);
    }
}
