// Stand-in of the platform's job types.
package kd.bos.schedule.api;

public enum JobType {
    BIZ, REALTIME;

    public static JobType getJobType(String name) {
        for (JobType t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return REALTIME;
    }
}
