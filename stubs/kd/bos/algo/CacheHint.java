// Stand-in of the platform's CacheHint for running the module here: how long a cached DataSet is kept.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private long timeoutMillis;

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
