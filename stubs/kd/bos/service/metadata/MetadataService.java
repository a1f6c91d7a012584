// Stand-in of the platform's metadata service: the export formats of an import template, as JSON
// (one format whose fields are the template's comma-separated "fields", stored in bos_importtemplate).
package kd.bos.service.metadata;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface MetadataService {
    default String getExportWriter(String formId, Long templateId, String appId, String extend) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        JSONObject format = new JSONObject();
        format.put("entityNumber", formId);
        String fields = template == null ? null : template.getString("fields");
        format.put("fields", fields == null ? Collections.emptyList() : Arrays.asList(fields.split(",")));
        return JSON.toJSONString(Collections.singletonList(format));
    }
}
