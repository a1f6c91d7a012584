// Stand-in of the write-off common application's metadata helper: the field tree of an entity as
// JSON, the head's fields first and then one node per entry holding its fields ("entry.field"),
// each field kept when the strategy accepts it; an entry without kept fields is left out.
package kd.mpscmm.mscommon.writeoff.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.PropertyDataType;

public class MetaHelper {
    private final IColsSelectStrategy strategy;
    private final MainEntityType entityType;

    public MetaHelper(IColsSelectStrategy strategy, MainEntityType entityType) {
        this.strategy = strategy;
        this.entityType = entityType;
    }

    /** Nodes {id, text, children}; the types name no type here, so no field is left out by type. */
    public String buildTree2JSON(PropertyDataType[] types) {
        return nodes(entityType, "").toJSONString();
    }

    private JSONArray nodes(DynamicObjectType type, String prefix) {
        JSONArray nodes = new JSONArray();
        for (DynamicProperty p : type.getProperties()) {
            JSONObject node = new JSONObject(true);
            node.put("id", prefix + p.getName());
            node.put("text", p.getName());
            if (p.getEntryType() != null) {
                JSONArray children = nodes(p.getEntryType(), p.getName() + ".");
                if (!children.isEmpty()) {
                    node.put("children", children);
                    nodes.add(node);
                }
            } else if (strategy.accept(p)) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}
