// Stand-in of the platform's loader of the conversion functions: the function groups and
// functions that /metadata.json declares under "functionTypes" ({groups: [], functions: []}).
package kd.bos.entity.botp.runtime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;

public class ConvertFuncLoader {
    public static FunctionTypes loadBizCloudFuncTypes() {
        JSONObject declared = EntityMetadataCache.metadata("functionTypes");
        FunctionTypes types = new FunctionTypes();
        JSONArray groups = declared.getJSONArray("groups");
        JSONArray functions = declared.getJSONArray("functions");
        for (int i = 0; groups != null && i < groups.size(); i++) {
            types.getFunctionGroups().add(groups.getObject(i, FunctionGroup.class));
        }
        for (int i = 0; functions != null && i < functions.size(); i++) {
            types.getFunctionTypes().add(functions.getObject(i, FunctionType.class));
        }
        return types;
    }
}
