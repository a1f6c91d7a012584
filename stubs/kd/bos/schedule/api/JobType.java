// Stand-in of the platform's job type: where a dispatched job runs (here always in-process).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM;

    public static JobType getJobType(String name) {
        for (JobType t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return REALTIME;
    }
}
