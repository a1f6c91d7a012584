// Stand-in of the write-off common application's parameters of the column tree select form.
package kd.mpscmm.mscommon.writeoff.common.consts;

import java.util.HashMap;
import java.util.Map;

public class SelectParams {
    private String jsonTree;

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    /** The custom params of the select form: the tree under "jsonTree". */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("jsonTree", jsonTree);
        return map;
    }
}
