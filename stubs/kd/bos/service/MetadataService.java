// Stand-in of the platform's metadata service: the export format of an export template, read
// from the template (bos_importtemplate) in the store: its "columns" entry rows give each
// column's field key and caption.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Store;
import kd.bos.web.actions.export.ExportWriterFormat;

public class MetadataService {
    /** The template's format as JSON; null when the store holds no such template. */
    public String getExportWriter(String entityNumber, Object templateId, String filter, Object option) {
        DynamicObject template = Store.load("bos_importtemplate", templateId);
        if (template == null) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        for (DynamicObject column : template.getDynamicObjectCollection("columns")) {
            keys.add(column.getString("key"));
            captions.add(column.getString("caption"));
        }
        ExportWriterFormat format = new ExportWriterFormat();
        format.setKeys(keys);
        format.setCaptions(captions);
        return JSON.toJSONString(format);
    }
}
