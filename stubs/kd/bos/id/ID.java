// Stand-in of the platform's id generator.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    /** The ids made on the day of the date: from the first made at its start to the last before the next day. */
    public static IDRange getIDRangeOfDay(java.util.Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        c.add(java.util.Calendar.DATE, 1);
        return new IDRange(DB.firstIdFrom(start), DB.firstIdFrom(c.getTimeInMillis()) - 1);
    }

    public static long genLongId() {
        return DB.genLongId("id");
    }
}
