// Stand-in for the host platform's request context: the user and org of the run file's "context" (stubs/, not the real platform).
package kd.bos.context;

import standin.Context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Context.userId;
    }

    public long getOrgId() {
        return Context.orgId;
    }
}
