// Stand-in of the platform's user service that a filter builder uses for current-user conditions.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {
    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
