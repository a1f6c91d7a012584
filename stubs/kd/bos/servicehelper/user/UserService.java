// Stand-in of the platform's user service that a filter builder reads the current user from.
package kd.bos.servicehelper.user;

public class UserService {
}
