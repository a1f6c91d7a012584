// Stand-in of the platform's job kinds.
package kd.bos.schedule.api;

import java.util.Locale;

public enum JobType {
    REALTIME, BIZ, SYSTEM;

    /** The kind of a name, any case; a blank or unknown name is a real-time job. */
    public static JobType getJobType(String name) {
        for (JobType type : values()) {
            if (type.name().equals(name == null ? "" : name.trim().toUpperCase(Locale.ROOT))) {
                return type;
            }
        }
        return REALTIME;
    }
}
