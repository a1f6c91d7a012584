// Stand-in of the platform's org service: the orgs under an org, from the store's org tree
// (bos_org: parent); one tree serves every view here.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The orgs below the org (and the org itself when included). */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> found = new ArrayList<>();
        List<Long> level = new ArrayList<>(List.of(orgId));
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null)) {
                if (level.contains(org.getLong("parent")) && !found.contains(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                    found.add(org.getLong("id"));
                }
            }
            level = next;
        }
        if (includeSelf) {
            found.add(0, orgId);
        }
        return found;
    }
}
