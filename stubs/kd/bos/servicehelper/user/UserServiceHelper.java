// Stand-in of the platform's user service: the current user of the request context.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
