// Stand-in of the platform's cache key helper: the data centre (account) this process serves.
package kd.bos.entity.cache;

public class CacheKeyUtil {
    private static final String ACCT_ID = "1";

    /**
     * A fixed account in this stub, unlike the platform, which returns the account of the current
     * request.
     */
    public static String getAcctId() {
        return ACCT_ID;
    }
}
