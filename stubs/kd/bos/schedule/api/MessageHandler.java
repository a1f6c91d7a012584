// Stand-in of the platform's handler of a task's messages.
package kd.bos.schedule.api;

public interface MessageHandler {
}
