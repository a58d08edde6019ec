// Stand-in host: the run file's "context" (current user and org, super/admin flags, the orgs the user may see).
package standin;

import java.util.ArrayList;
import java.util.List;

public class Context {
    public static long userId;
    public static long orgId;
    public static boolean superUser;
    public static boolean adminUser;
    public static final List<Long> PERM_ORGS = new ArrayList<>();
}
