/*
 * Asks the metadata service for the template's export formats as JSON, takes the first one, and
 * writes the head rows from its field list before returning the format for the data rows. Column c
 * of the captions and keys rows is the c-th field of that format, so data written with the same
 * format lines up under them.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * The head of an export by import template: the template's first export format and the four rows
 * above the data, which an import reads back: the entity, the field captions, the field keys and
 * an empty row.
 */
public class ExportUtil {

    /** Writes the head rows and returns the format; null when the template has no format. */
    public static ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
            String routeAppId, String formId, Long templateId, String extend) {
        String json = ServiceFactory.getService(MetadataService.class).getExportWriter(formId, templateId, routeAppId, extend);
        List<ExportWriterFormat> formats = JSONObject.parseArray(json, ExportWriterFormat.class);
        // With no format, or a first format without fields, nothing is written and null is
        // returned.
        if (formats == null || formats.isEmpty() || formats.get(0).getFields().isEmpty()) {
            return null;
        }
        ExportWriterFormat format = formats.get(0);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(formId);
        Row entity = sheet.createRow(0);
        entity.createCell(0).setCellValue(formId);
        Row captions = sheet.createRow(1);
        Row keys = sheet.createRow(2);
        // Row 3 is created empty, so rows 0 to 3 all belong to the head.
        sheet.createRow(3);
        for (int c = 0; c < format.getFields().size(); c++) {
            String field = format.getFields().get(c);
            // Only the part before the first dot is looked up, so "material.number" takes the
            // caption of material; an unknown name falls back to the key itself.
            IDataEntityProperty property = type.findProperty(field.split("\\.")[0]);
            Cell caption = captions.createCell(c);
            caption.setCellStyle(styles.getHeadStyle());
            caption.setCellValue(property == null ? field : property.getDisplayName().getLocaleValue());
            keys.createCell(c).setCellValue(field);
        }
        return format;
    }
}
