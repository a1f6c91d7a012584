/*
 * Unrelated static helpers with no shared state; each method stands alone, and only loadWhole
 * reaches the database, by querying ids first and then loading the full objects.
 */
package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtils {

    /**
     * The text without its leading and trailing commas (",a,b," gives "a,b").
     */
    public static String trimComma(String text) {
        // Anchored at both ends, so commas inside stay; a text of only commas gives the empty
        // string and null passes through as null.
        return text == null ? null : text.replaceAll("^,+|,+$", "");
    }

    /**
     * The database route of the module's tables.
     */
    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }

    /**
     * The id of a base data field of the object; 0 when it is empty.
     */
    public static Long getBaseId(DynamicObject obj, String field) {
        return obj.getLong(field);
    }

    /** The message of an exception to show a user: its own message, else its type. */
    public static String getLogMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    /**
     * Whether an item of the comma-separated select list, by its alias or else its whole path,
     * equals the field name ("entry.lot as lot" holds lot, but not lotnumber).
     */
    public static boolean isFieldSelected(String fields, String field) {
        for (String item : fields.split(",")) {
            // Only a lower-case " as " marks an alias, and the last one wins; an item without it
            // is compared whole after trimming, so "entry.lot" does not match lot.
            int asIndex = item.lastIndexOf(" as ");
            String name = asIndex >= 0 ? item.substring(asIndex + 4).trim() : item.trim();
            if (name.equals(field)) {
                return true;
            }
        }
        return false;
    }

    /** Whole objects of the entity that pass the filters, every field loaded. */
    public static DynamicObject[] loadWhole(String entity, QFilter[] filters) {
        // The query returns only the id column, so a second step loads every field of those ids
        // through the entity's metadata.
        Object[] ids = QueryServiceHelper.query(entity, "id", filters).stream().map(r -> r.get("id")).toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }
}
