/*
 * The constructor loads the rule once into field pairs. matchRules then compares every main entry
 * row with every other-side entry row, so the work grows with the product of their row counts. Two
 * rows match when each pair's values agree after key() turns them into comparable strings. The
 * entry names given to the constructor choose which collection each side's rows come from.
 */
package kd.fi.cal.business.matchrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Matches the entry rows of main bills with the entry rows of other bills by a match rule
 * (cal_matchrule): each row of its entry "entryentity" names a field of the main entry (mainfield)
 * and a field of the other entry (asstfield) that must hold the same value. A rule without rows
 * matches nothing.
 */
public class MatchRuleAlgorithm {
    private final List<String[]> fieldPairs = new ArrayList<>();
    private final String mainEntry;
    private final String asstEntry;

    public MatchRuleAlgorithm(Object ruleId, String mainEntry, String asstEntry) {
        this.mainEntry = mainEntry;
        this.asstEntry = asstEntry;
        // A null id skips loading and leaves no pairs, so nothing matches.
        DynamicObject rule = ruleId == null ? null : BusinessDataServiceHelper.loadSingle(ruleId, "cal_matchrule");
        if (rule != null) {
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                fieldPairs.add(new String[] {row.getString("mainfield"), row.getString("asstfield")});
            }
        }
    }

    public MatchResult matchRules(Collection<DynamicObject> mainBills, List<DynamicObject> asstBills) {
        MatchResult result = new MatchResult();
        for (DynamicObject main : mainBills) {
            for (DynamicObject mainRow : rows(main, mainEntry)) {
                List<DynamicObject> matched = new ArrayList<>();
                for (DynamicObject asst : asstBills) {
                    for (DynamicObject asstRow : rows(asst, asstEntry)) {
                        // With no pairs, matches would return true for every row; the isEmpty
                        // check keeps such a rule from matching everything.
                        if (!fieldPairs.isEmpty() && matches(mainRow, asstRow)) {
                            matched.add(asstRow);
                        }
                    }
                }
                // Main rows without any match get no map entry.
                if (!matched.isEmpty()) {
                    result.getResultmap().put(mainRow, matched);
                }
            }
        }
        return result;
    }

    private boolean matches(DynamicObject mainRow, DynamicObject asstRow) {
        for (String[] pair : fieldPairs) {
            if (!Objects.equals(key(mainRow.get(pair[0])), key(asstRow.get(pair[1])))) {
                return false;
            }
        }
        return true;
    }

    private static Object key(Object value) {
        // Referenced objects compare by primary key and other values by their string form, so a
        // Long 5 and a String "5" match. Two nulls also match, because Objects.equals treats them
        // as equal.
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value == null ? null : String.valueOf(value);
    }

    private static List<DynamicObject> rows(DynamicObject bill, String entry) {
        DynamicObjectCollection rows = bill.containsProperty(entry) ? bill.getDynamicObjectCollection(entry) : null;
        // A bill that lacks the entry, or whose entry is null, stands as its own single row, so
        // the rule's field names then refer to the head.
        return rows == null ? List.of(bill) : rows;
    }
}
