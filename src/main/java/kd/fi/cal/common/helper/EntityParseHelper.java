/*
 * Flattens an entity type's fields into a one-level tree under a root node, with the primary key
 * placed first when it is requested.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.tree.TreeNode;

/**
 * Builds the field tree of an entity for condition editors.
 */
public class EntityParseHelper {

    /**
     * A root node named after the entity with one child per field (id: field name, text: its
     * display name); the primary key "id" only when the parameter asks for it.
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        TreeNode root = new TreeNode(parameter.getEntityType().getName(), parameter.getEntityType().getName());
        if (parameter.isIncludePKField()) {
            root.getChildren().add(new TreeNode("id", "id"));
        }
        for (IDataEntityProperty field : parameter.getEntityType().getAllFields().values()) {
            // A field named id, in any letter case, is skipped here, so the key appears at most
            // once and only through the flag.
            if (!"id".equalsIgnoreCase(field.getName())) {
                root.getChildren().add(new TreeNode(field.getName(), field.getDisplayName().toString()));
            }
        }
        return root;
    }
}
