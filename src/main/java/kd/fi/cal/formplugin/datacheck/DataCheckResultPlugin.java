/*
 * Form plugin for a data check result. It styles the result grid so that the link column shows
 * only where a link setting exists. It repairs erroneous objects through DataRepairExecutor and
 * saves the result, exports error and warning details to a multi-sheet Excel file, and opens the
 * pages that a check item's plugin class builds for linked viewing. Top-level "entryentity" rows
 * are check items with a status, and their "subentryentity" rows are the exception objects.
 * getCheckItemLinkConfig feeds both the grid styling and the link query, and findMethod resolves
 * the plugin method through a per-thread cache that afterBindData creates and beforeClosed clears.
 */
package kd.fi.cal.formplugin.datacheck;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.cal.business.datacheck.DataRepairExecutor;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.ResultStatus;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The plugin also listens to the check plan field's F7 detail view; accept below decides whether
 * that view may open.
 */
public class DataCheckResultPlugin extends AbstractFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {

    private static final Log logger = LogFactory.getLog(DataCheckResultPlugin.class);
    /**
     * Template id passed to the metadata service to get the export column layout, and loaded again
     * as a "bos_importtemplate" record to name the exported file.
     */
    private static final long excel_id = 2148754757991280640L;
    /**
     * Static, so every plugin instance on a thread shares one map from "class name#method name" to
     * Method. It stays null until the first afterBindData, and findMethod works without it, only
     * uncached.
     */
    private static ThreadLocal<Map<String, Method>> cache;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what ties accept to the "checkplan" field.
        BasedataEdit checkPlanEdit = getView().getControl("checkplan");
        checkPlanEdit.addBeforeF7ViewDetailListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Created once and never set back to null, so later binds reuse the same ThreadLocal.
        if (cache == null) {
            cache = ThreadLocal.withInitial(HashMap::new);
        }
        Map<Long, Set<String>> checkitemid_billid_config = getCheckItemLinkConfig();
        AbstractGrid grid = getView().getControl("entryentity");
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
        // Two styles per row: one for the status cell and one for the link operation column.
        List<CellStyle> csList = new ArrayList<>(16);
        for (DynamicObject row : entry) {
            CellStyle cs = new CellStyle();
            String status = row.getString("entrystatus");
            cs.setFieldKey("entrystatus");
            // seq is 1-based while grid rows are 0-based, so seq 3 styles grid row 2.
            cs.setRow(row.getInt("seq") - 1);
            csList.add(cs);
            CellStyle cs2 = new CellStyle();
            cs2.setFieldKey("operationcolumnap2");
            cs2.setRow(row.getInt("seq") - 1);
            // The link column is hidden with font size 0 unless the row has status A or B and its
            // check item has an entry in the link configuration. For example, a row with status
            // "B" whose check item has no link setting still gets font size 0.
            if ("B".equals(status) || "A".equals(status)) {
                long checkitem = row.getDynamicObject("checkitem").getLong("id");
                if (!checkitemid_billid_config.containsKey(checkitem)) {
                    cs2.setFontSize(0);
                }
            } else {
                cs2.setFontSize(0);
            }
            csList.add(cs2);
        }
        grid.setCellStyle(csList);
    }

    /**
     * Builds a map from check item id to the set of page ids configured for linked viewing,
     * limited to the check items of rows with status A or B. Each "cal_checkitem_linksetting"
     * record contributes the union of the comma-separated ids held in its bill entries, with empty
     * pieces dropped, so "x,,y" yields {"x","y"}. When two settings point to the same check item,
     * the one loaded later replaces the earlier set. Settings without bill entries, or whose check
     * item id is null or 0, are skipped.
     */
    private Map<Long, Set<String>> getCheckItemLinkConfig() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
        // distinct keeps the "in" filter from repeating an id when several rows share a check
        // item.
        List<Long> checkItemIds = entrys.stream().filter(entry -> "B".equals(entry.getString("entrystatus")) || "A".equals(entry.getString("entrystatus"))).map(entry -> entry.getDynamicObject("checkitem").getLong("id")).distinct().collect(Collectors.toList());
        DynamicObject[] checkItem_settings = BusinessDataServiceHelper.load("cal_checkitem_linksetting", "id,checkitem,billentity,billentity.basedataid.id,isstandard", new QFilter[]{new QFilter("checkitem", "in", checkItemIds)}, null);
        Map<Long, Set<String>> checkitemid_billid_config = new java.util.HashMap<>();
        if (checkItem_settings != null) {
            for (DynamicObject checkItem_setting : checkItem_settings) {
                Set<String> billIdContainer = new HashSet<>();
                DynamicObjectCollection billentity = checkItem_setting.getDynamicObjectCollection("billentity");
                if (billentity != null) {
                    for (DynamicObject billEntry : billentity) {
                        String billids = billEntry.getDynamicObject("fbasedataid").getString("id");
                        Set<String> billid = Stream.of(billids).map(s -> s.split(",")).flatMap(Arrays::stream).filter(s -> !StringUtils.isEmpty(s)).collect(Collectors.toSet());
                        billIdContainer.addAll(billid);
                    }
                    Long checkItemId = checkItem_setting.getDynamicObject("checkitem").getLong("id");
                    if (checkItemId != null && checkItemId != 0) {
                        checkitemid_billid_config.put(checkItemId, billIdContainer);
                    }
                }
            }
        }
        return checkitemid_billid_config;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The repair operations run here in full and are then cancelled, so the framework's own
        // operation does not also run. The two export operations only prepare or write data and
        // let the operation continue.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opName = formOperate.getOperateKey();
        if ("repair_entry".equals(opName)) {
            this.repairEntryOp();
            args.setCancel(true);
        } else if ("repair_detail".equals(opName)) {
            this.repairDetailOp();
            args.setCancel(true);
        } else if ("exportentryall".equals(opName)) {
            // Selects every detail row of the selected entry, so the export that follows covers
            // all of its details.
            this.setEntry("subentryentity");
        } else if ("export_all_error".equals(opName)) {
            this.export();
        }
    }

    /**
     * excel导出-所有错误和警告的库对象数据
     */
    private void export() {
        // Exports the detail rows of every error or warning entry, one sheet per check item, and
        // offers the file for download. It shows a tip and stops when there are no entries or when
        // none of them is an error or warning.
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entryentity == null || entryentity.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "DataCheckResultPlugin_9", "fi-cal-formplugin"));
            return;
        }

        //一级分录数据按检查项分组：检查项ID+检查项名称+检查项编号
        Map<String, DynamicObjectCollection> row_detail = new HashMap<>();
        // The key packs id, name and number with "###" so the sheet loop can split them back. A
        // later entry with the same check item key replaces the detail collection of an earlier
        // one.
        for (DynamicObject entry : entryentity) {
            if (!ResultStatus.ERROR.getValue().equals(entry.getString("entrystatus")) && !ResultStatus.WARNING.getValue().equals(entry.getString("entrystatus"))) {
                continue;
            }
            DynamicObject checkitem = entry.getDynamicObject("checkitem");
            Long checkitem_id = checkitem.getLong("id");
            String name = checkitem.getString("name");
            String number = checkitem.getString("number");
            String key = checkitem_id + "###" + name + "###" + number;
            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
            row_detail.put(key, subentryentity);
        }
        if (row_detail.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "DataCheckResultPlugin_9", "fi-cal-formplugin"));
            return;
        }

        IFormView formView = getView();
        String routeAppId = formView.getFormShowParameter().getServiceAppId();

        // SXSSF keeps only this many recent rows per sheet in memory and flushes older ones to
        // temporary files, which setCompressTempFiles compresses.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(Boolean.TRUE);
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // format, head_row and pre carry state across sheets: the first sheet gets its header from
        // ExportWriter, and every later sheet copies that header.
        ExportWriterFormat format = null;
        List<SXSSFRow> head_row = new ArrayList<>();
        SXSSFSheet pre = null;

        // Sheets are created in the map's iteration order, not in grid row order. Any failure,
        // including a sheet name the workbook rejects, is logged, shown as a tip, and ends the
        // export without a file.
        for (Map.Entry<String, DynamicObjectCollection> entry : row_detail.entrySet()) {
            try {
                String key = entry.getKey();
                String[] checkItem_info = key.split("###");
                String name = checkItem_info[1];
                String number = checkItem_info[2];
                SXSSFSheet sheet = wb.createSheet(name + "-" + number);

                // The layout is fetched again for each sheet. The service may answer with a JSON
                // array, whose first element is used, or with a single object.
                String exportJSon = (String) DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId, "MetadataService", "getExportWriter", new Object[]{ "cal_datacheck_result", excel_id, "", null});

                if (!StringUtils.isEmpty(exportJSon) && exportJSon.startsWith("[")) {
                    List<ExportWriterFormat> formatArr = JSONArray.parseArray(exportJSon, ExportWriterFormat.class);
                    if (formatArr != null && formatArr.size() > 0) {
                        format = formatArr.get(0);
                    }
                } else {
                    format = JSONObject.parseObject(exportJSon, ExportWriterFormat.class);
                }

                // Only the first sheet calls writeHeader. Each later sheet rebuilds the same
                // header rows cell by cell from head_row, copying style, value, type and comment,
                // and takes its column widths from the first sheet held in pre.
                if (head_row.isEmpty()) {
                    ExportWriter.writeHeader(wb, sheet, styles, format);
                } else {
                    for (int i = 0; i < head_row.size(); i++) {
                        SXSSFRow standard_row = head_row.get(i);
                        int lastCellNum = standard_row.getLastCellNum();
                        SXSSFRow row = sheet.createRow(i);
                        row.setCollapsed(standard_row.getCollapsed());
                        row.setHeight(standard_row.getHeight());
                        row.setRowStyle(standard_row.getRowStyle());
                        row.setZeroHeight(standard_row.getZeroHeight());
                        row.setCollapsed(false);
                        row.setHeightInPoints(standard_row.getHeightInPoints());
                        row.setHidden(standard_row.getHidden());
                        for (int j = 0; j < lastCellNum; j++) {
                            if (null != pre) {
                                sheet.setColumnWidth(j, pre.getColumnWidth(j));
                                sheet.setColumnGroupCollapsed(j, false);
                            }
                            SXSSFCell standardCell = standard_row.getCell(j);
                            if (standardCell != null) {
                                SXSSFCell cell = row.createCell(j);
                                cell.setCellStyle(standardCell.getCellStyle());
                                cell.setCellValue(standardCell.getStringCellValue());
                                cell.setCellType(standardCell.getCellType());
                                cell.setCellComment(standardCell.getCellComment());
                            }
                        }
                    }
                }
                // Once the first sheet's header is written, its rows 0 to getLastRowNum become the
                // model header and the sheet becomes pre. For example, a two-row header gives
                // lastRowNum 1 and two entries in head_row.
                if (head_row.isEmpty()) {
                    pre = sheet;
                    int lastRowNum = sheet.getLastRowNum();
                    for (int i = 0; i < lastRowNum + 1; i++) {
                        head_row.add(sheet.getRow(i));
                    }
                }

                // The name row holds, for each column, the field key that decides which value goes
                // into that column.
                SXSSFRow nameRow = styles.getNameRow();
                DynamicObjectCollection rows = row_detail.get(key);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject data_row = rows.get(i);
                    // Each detail is appended below the current last row, so data starts right
                    // after the header rows.
                    SXSSFRow excel_row = sheet.createRow(sheet.getLastRowNum() + 1);
                    int lastCellNum = nameRow.getLastCellNum();
                    // POI returns -1 for a row without cells, in which case the data rows stay
                    // empty.
                    if (lastCellNum != -1) {
                        for (int j = 0; j < lastCellNum; j++) {
                            SXSSFCell fillCell = nameRow.getCell(j);
                            SXSSFCell cell = excel_row.createCell(j);
                            String valueNumber = fillCell.getStringCellValue();
                            // Org and cost account come from the result header, check item number
                            // and name from the map key, and object type and description from the
                            // detail row. A column with any other key gets an empty cell.
                            if ("calorg".equals(valueNumber) || "costaccount".equals(valueNumber)) {
                                String value = getModel().getValue(valueNumber) == null ? "" : (String) getModel().getValue(valueNumber);
                                cell.setCellValue(value);
                            }
                            if ("checkitem.number".equals(valueNumber)) {
                                cell.setCellValue(number);
                            }
                            if ("checkitem.name".equals(valueNumber)) {
                                cell.setCellValue(name);
                            }
                            if ("objtype.number".equals(valueNumber) || "objtype.name".equals(valueNumber) || "objdes".equals(valueNumber)) {
                                cell.setCellValue(data_row.getString(valueNumber));
                            }
                        }
                    }
                }

            } catch (Exception e) {
                logger.info("datacheckresult export error :", e);
                getView().showTipNotification(ResManager.loadKDString("检查结果导出异常，请查看后台日志。", "DataCheckResultPlugin_7", "fi-cal-formplugin"));
                return;
            }
        }

        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(Long.valueOf(excel_id), "bos_importtemplate");
        LocalDate now = LocalDate.now();
        // Names the file after the template, then appends month and day joined without padding, so
        // 5 March gives "_35.xlsx" and 15 December gives "_1215.xlsx".
        String content = String.format(ResManager.loadKDString("预置_%1$s", "CalculateInCostPlugin_38", "fi-cal-formplugin"), templateData.get("name"));
        String fileName = content + "_" + now.getMonthValue() + now.getDayOfMonth() + ".xlsx";

        String url;
        try {
            // An I/O failure while writing becomes a KDBizException carrying the stack trace text.
            url = writeFile(wb, fileName);
        } catch (IOException e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // An empty URL means nothing is offered for download.
        if (StringUtils.isNotEmpty(url)) {
            getView().download(url);
            getView().sendFormAction(getView());
        }
    }

    /**
     * Serialises the whole workbook into memory, stores the bytes in the platform's temporary file
     * cache under fileName with 10000 as the cache argument, and returns the URL to download from.
     * Both streams are closed in finally, also when saving fails.
     */
    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url = "";
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
        return url;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opName = formOperate.getOperateKey();
        // Link query for the first selected entry row. It derives the book date range and cost
        // accounts from the "info" data, groups the row's exception objects by type, and asks the
        // check item's plugin class for the pages to open.
        if ("resultlink".equals(opName)) {
            IFormView view = getView();
            EntryGrid billEntryGrid = view.getControl("entryentity");
            int[] selectRows = billEntryGrid.getSelectRows();
            // Each guard returns quietly when there is no usable selected row, check item or saved
            // entry id.
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int selectRow = selectRows[0];
            if (selectRow == -1) {
                return;
            }
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if (entryentity == null) {
                return;
            }
            DynamicObject rowEntry = entryentity.get(selectRow);
            if (rowEntry == null) {
                return;
            }
            DynamicObject checkitemObject = rowEntry.getDynamicObject("checkitem");
            if (checkitemObject == null) {
                return;
            }
            long entryid = rowEntry.getLong("id");
            if (entryid == 0) {
                return;
            }
            String info = view.getModel().getValue("info") == null ? null : (String) view.getModel().getValue("info_tag");
            List<Long> costaccounts = new ArrayList<>();
            Date bookdate_start = null;
            Date bookdate_end = null;
            // info is expected as a JSON array of objects with optional "start_time" and
            // "end_time" millisecond timestamps and a "costaccount" list. The loop keeps the
            // earliest start, the latest end and all cost accounts. For example, [{start 1000, end
            // 5000}, {start 500, end 3000}] gives start 500 and end 5000.
            if (!StringUtils.isEmpty(info)) {
                try {
                    JSONArray array = JSONObject.parseArray(info);
                    if (array != null) {
                        for (Object o : array) {
                            Map<String, Object> parse = (Map<String, Object>) o;
                            if (parse.get("start_time") != null) {
                                long start_time = Long.parseLong(parse.get("start_time").toString());
                                Date cur_start = new Date(start_time);
                                if (bookdate_start == null) {
                                    bookdate_start = cur_start;
                                } else {
                                    if (bookdate_start.getTime() > cur_start.getTime()) {
                                        bookdate_start = cur_start;
                                    }
                                }
                            }
                            if (parse.get("end_time") != null) {
                                long end_time = Long.parseLong(parse.get("end_time").toString());
                                Date cur_end = new Date(end_time);
                                if (bookdate_end == null) {
                                    bookdate_end = cur_end;
                                } else {
                                    if (bookdate_end.getTime() < cur_end.getTime()) {
                                        bookdate_end = cur_end;
                                    }
                                }
                            }
                            if (parse.get("costaccount") != null) {
                                costaccounts.addAll((List<Long>) parse.get("costaccount"));
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.info("datacheckresult json parse error :", e);
                    getView().showTipNotification(ResManager.loadKDString("检查结果跳转异常，请联系管理员。", "DataCheckResultPlugin_2", "fi-cal-formplugin"));
                    return;
                }
            }
            // This is thrown outside the try below, so it reaches the user as an error rather than
            // as a tip.
            if (costaccounts.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("检查结果中成本账簿为空，无法联查。请到巡检计划设置成本账簿后重新检查。", "DataCheckResultPlugin_5", "fi-cal-formplugin"));
            }
            DynamicObjectCollection subentryentity = rowEntry.getDynamicObjectCollection("subentryentity");
            if (subentryentity == null || subentryentity.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("无检查结果。", "DataCheckResultPlugin_6", "fi-cal-formplugin"));
                return;
            }
            //按对象类型编码归集异常对象ID
            Map<String, Set<Long>> exception_entity_ids = new HashMap<>();
            // A single detail without an object type or object id stops the whole link query with
            // a tip.
            for (DynamicObject row : subentryentity) {
                Long obj_id = row.getLong("objid");
                DynamicObject objtype = row.getDynamicObject("objtype");
                if (objtype == null || obj_id == null) {
                    getView().showTipNotification(ResManager.loadKDString("无检查结果。", "DataCheckResultPlugin_6", "fi-cal-formplugin"));
                    return;
                }
                String obj_type = objtype.getString("number");
                if (!exception_entity_ids.containsKey(obj_type)) {
                    exception_entity_ids.put(obj_type, new HashSet<>());
                }
                exception_entity_ids.get(obj_type).add(obj_id);
            }

            //联查的对象类型数上限
            int pagesize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CHECKITEM_LINK_PAGESIZE);
            //每种对象类型联查的行数上限
            int page_showdatasize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CHECKITEM_LINK_PAGE_ROWSIZE);

            //检查项
            String checkItemName = checkitemObject.getString("name");
            String checkItemNumber = checkitemObject.getString("number");
            String className = checkitemObject.getString("plugin");
            long chechItemId = checkitemObject.getLong("id");

            //逐项枚举，获取具体联查信息
            Map<Long, Set<String>> checkitemid_billid_config = this.getCheckItemLinkConfig();
            // Without a link configuration for this check item nothing can be opened, so the user
            // is asked to set one up.
            Set<String> config_pages = checkitemid_billid_config.get(chechItemId);
            if (config_pages == null || config_pages.size() == 0) {
                String cur = checkItemName + "(" + checkItemNumber + ")";

                String msg = String.format(ResManager.loadKDString("%1$s未配置检查项联查对象，请设置后再联查。", "DataCheckResultPlugin_4", "fi-cal-formplugin"), cur);

                view.showTipNotification(msg);
                return;
            }
            // Every exception inside this block ends in the catch below and is only logged and
            // shown as a general tip. That includes the KDBizExceptions thrown for a missing class
            // or method.
            try {
                // Keeps at most pagesize object types and at most page_showdatasize ids per type,
                // both read from database parameters. Because the groups are hash-based, iteration
                // order decides which types and ids survive; with pagesize 2 and three types, only
                // two reach the plugin.
                Map<String, Set<Long>> top_exception_entity_ids = exception_entity_ids.entrySet().stream().limit(pagesize).filter(entry -> entry.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().limit(page_showdatasize).collect(Collectors.toSet())));

                ClassLoader classLoader = getClass().getClassLoader();
                // When the check item names no plugin class, the base DataEntityDataCheck is used.
                Class<?> superClass = classLoader.loadClass("kd.fi.cal.business.datacheck.item.DataEntityDataCheck");
                Class<?> curClass = superClass;
                if (!StringUtils.isEmpty(className)) {
                    curClass = classLoader.loadClass(className);
                }

                if (curClass == null) {
                    throw new KDBizException("class not find : none class exist");
                }

                Method method;
                try {
                    // findMethod also searches superclasses, so a plugin class can inherit
                    // desc_listShowParameter.
                    method = findMethod(curClass, "desc_listShowParameter", Set.class, Map.class, String.class, List.class, Date.class, Date.class);
                } catch (Exception e) {
                    throw new KDBizException("method not find : desc_listShowParameter");
                }

                if (method == null) {
                    throw new KDBizException("method not find : desc_listShowParameter");
                }

                // The plugin class needs an accessible no-argument constructor, since a new
                // instance is made on every link query. The returned value is expected to be a
                // list of show parameters.
                Object invoke = method.invoke(curClass.newInstance(), config_pages, top_exception_entity_ids, checkItemNumber, costaccounts, bookdate_start, bookdate_end);
                if (invoke == null) {
                    view.showTipNotification(ResManager.loadKDString("无跳转页面检查项数据，无需跳转。", "DataCheckResultPlugin_8", "fi-cal-formplugin"));
                    return;
                }
                if (!(invoke instanceof List)) {
                    return;
                }
                List<Object> result = (List<Object>) invoke;
                if (result == null) {
                    view.showTipNotification(ResManager.loadKDString("无跳转页面检查项数据，无需跳转。", "DataCheckResultPlugin_8", "fi-cal-formplugin"));
                    return;
                }
                if (result.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("无跳转页面检查项数据，无需跳转。", "DataCheckResultPlugin_8", "fi-cal-formplugin"));
                    return;
                }

                //联查中
                for (Object o : result) {
                    // Items are shown in order. A list or bill parameter that fails its check
                    // returns at once, so items after it are not opened while earlier ones already
                    // are.
                    if (o instanceof ListShowParameter) {
                        ListShowParameter param = (ListShowParameter) o;
                        if (param == null) {
                            continue;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = param.getLinkQueryPkIdCollection();
                        if (linkQueryPkIdCollection.isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("无跳转页面检查项数据，无需跳转。", "DataCheckResultPlugin_8", "fi-cal-formplugin"));
                            return;
                        }
                        // A list parameter counts only link ids that are present and not zero. An
                        // id whose text is not a number throws here and ends in the general tip.
                        // For example, ids {7, 0, null} leave a legal size of 1, and the list
                        // opens.
                        int legalSize = linkQueryPkIdCollection.size();
                        for (LinkQueryPkId linkQueryPkId : linkQueryPkIdCollection) {
                            if (linkQueryPkId == null || linkQueryPkId.getPkId() == null || Long.parseLong(linkQueryPkId.getPkId().toString()) == 0) {
                                legalSize--;
                            }
                        }
                        if (legalSize <= 0) {
                            view.showTipNotification(ResManager.loadKDString("无跳转页面检查项数据，无需跳转。", "DataCheckResultPlugin_8", "fi-cal-formplugin"));
                            return;
                        }
                        view.showForm(param);
                    }
                    // A bill parameter needs a primary key, while a report parameter is opened as
                    // it is.
                    if (o instanceof BillShowParameter) {
                        BillShowParameter param = (BillShowParameter) o;
                        if (param == null) {
                            continue;
                        }
                        Object pkId = param.getPkId();
                        if (pkId == null) {
                            view.showTipNotification(ResManager.loadKDString("无跳转页面检查项数据，无需跳转。", "DataCheckResultPlugin_8", "fi-cal-formplugin"));
                            return;
                        }
                        view.showForm(param);
                    }
                    if (o instanceof ReportShowParameter) {
                        ReportShowParameter param = (ReportShowParameter) o;
                        if (param == null) {
                            continue;
                        }
                        view.showForm(param);
                    }
                }

            } catch (Exception e) {
                logger.info("datacheckresult error :", e);
                getView().showTipNotification(ResManager.loadKDString("检查结果跳转异常，请联系管理员。", "DataCheckResultPlugin_2", "fi-cal-formplugin"));
            }
        }
    }


    /**
     * 分录级选中可以导出明细
     * @param entryName
     */
    private void setEntry(String entryName) {
        // Prepares "exportentryall". When the first selected entry row is an error or warning with
        // details, and at least one detail row is selected, the detail grid's selection is widened
        // to every row. For example, with four details and row 1 selected, selectRowsChanged gets
        // new rows [0,1,2,3] and old rows [1]. Every other case returns and leaves the selection
        // as it is.
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entryentity == null) {
            return;
        }
        IFormView view = getView();
        EntryGrid billEntryGrid = view.getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        if (selectRow == -1) {
            return;
        }
        DynamicObject entry = entryentity.get(selectRow);
        if (!ResultStatus.ERROR.getValue().equals(entry.getString("entrystatus")) && !ResultStatus.WARNING.getValue().equals(entry.getString("entrystatus"))) {
            return;
        }
        DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection(entryName);
        if (subentryentity == null || subentryentity.isEmpty()) {
            return;
        }
        EntryGrid subBillEntryGrid = view.getControl("subentryentity");
        int[] subSelectRows = subBillEntryGrid.getSelectRows();
        if (subSelectRows == null || subSelectRows.length == 0) {
            return;
        }
        List<Integer> old = Arrays.stream(subSelectRows).boxed().collect(Collectors.toList());
        List<Integer> newList = new ArrayList<>(subentryentity.size());
        for (int i = 0; i < subentryentity.size(); i++) {
            newList.add(i);
        }
        subBillEntryGrid.selectRowsChanged(newList, old);
        view.updateView("subentryentity");
    }

    /**
     * Repairs every detail of the current entry row that is not yet repaired. A non-empty status
     * other than ERROR is rejected, while an empty status is let through.
     */
    private void repairEntryOp() {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject result = model.getDataEntity(true);
        DynamicObject resultEntry = (DynamicObject)result.getDynamicObjectCollection("entryentity").get(index);
        String entryStatus = resultEntry.getString("entrystatus");
        if (StringUtils.isNotEmpty(entryStatus) && !ResultStatus.ERROR.getValue().equals(entryStatus)) {
            throw new KDBizException(ResManager.loadKDString("只有错误状态的检查项允许修复。", "DataCheckResultPlugin_0", "fi-cal-formplugin"));
        } else {
            String plugin = resultEntry.getDynamicObject("checkitem").getString("plugin");
            DynamicObjectCollection detailCol = resultEntry.getDynamicObjectCollection("subentryentity");
            List<ExceptionObj> objList = new ArrayList();

            for(int i = 0; i < detailCol.size(); ++i) {
                DynamicObject detail = (DynamicObject)detailCol.get(i);
                // Each unrepaired detail becomes an ExceptionObj and is flagged repaired in the
                // model before the executor runs. The result is saved only after repairErrorData
                // returns, so a failing repair leaves the flags changed only in the form model.
                if (!detail.getBoolean("isrepaired")) {
                    ExceptionObj obj = new ExceptionObj(detail.getLong("objid"), detail.getString("objtype"));
                    obj.setDescription(detail.getString("objdesc"));
                    obj.setExtralInfo(detail.getString("extralinfo"));
                    objList.add(obj);
                    model.setValue("isrepaired", Boolean.TRUE, i, index);
                }
            }

            DataRepairExecutor executor = new DataRepairExecutor();
            executor.repairErrorData(plugin, objList);
            // The entry is marked repaired even when every detail was already repaired and objList
            // is empty.
            model.setValue("entrystatus", ResultStatus.REPAIRED.getValue(), index);
            SaveServiceHelper.save(new DynamicObject[]{result});
        }
    }

    /**
     * Repairs only the current detail row of the current entry row, and rejects a detail already
     * flagged repaired.
     */
    private void repairDetailOp() {
        IDataModel model = this.getModel();
        int subindex = model.getEntryCurrentRowIndex("subentryentity");
        int index = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject result = model.getDataEntity(true);
        DynamicObject resultEntry = (DynamicObject)result.getDynamicObjectCollection("entryentity").get(index);
        String plugin = resultEntry.getDynamicObject("checkitem").getString("plugin");
        DynamicObject detail = (DynamicObject)resultEntry.getDynamicObjectCollection("subentryentity").get(subindex);
        if (detail.getBoolean("isrepaired")) {
            throw new KDBizException(ResManager.loadKDString("当前异常对象已修复，不允许再次修复。", "DataCheckResultPlugin_1", "fi-cal-formplugin"));
        } else {
            ExceptionObj obj = new ExceptionObj(detail.getLong("objid"), detail.getString("objtype"));
            obj.setDescription(detail.getString("objdesc"));
            obj.setExtralInfo(detail.getString("extralinfo"));
            List<ExceptionObj> objList = new ArrayList();
            objList.add(obj);
            DataRepairExecutor executor = new DataRepairExecutor();
            executor.repairErrorData(plugin, objList);
            // The flag is set before isAllExObjRepaired so that the check counts this detail. Once
            // every detail is flagged, the entry status becomes repaired as well.
            model.setValue("isrepaired", Boolean.TRUE, subindex, index);
            if (this.isAllExObjRepaired(resultEntry)) {
                model.setValue("entrystatus", ResultStatus.REPAIRED.getValue(), index);
            }

            SaveServiceHelper.save(new DynamicObject[]{result});
        }
    }

    /**
     * 判断当前检查项下的所有异常对象，是否都已经修复了
     * @param resultEntry
     * @return
     */
    private boolean isAllExObjRepaired(DynamicObject resultEntry) {
        // Returns true for an entry with no details.
        for (DynamicObject detail : resultEntry.getDynamicObjectCollection("subentryentity")) {
            if (!detail.getBoolean("isrepaired")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model unchanged, so closing does not treat repair flags and other edits as
        // unsaved.
        getModel().setDataChanged(false);
        // Removes only the calling thread's method map; maps held by other threads stay.
        if (cache != null) {
            cache.remove();
        }
    }

    /**
     * 获取反射方法（方法查找支持继承类）
     * @param clazz
     * @param methodName
     * @param parameterTypes
     * @return
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        // Looks up methodName with the exact parameter types on clazz and then on each superclass,
        // returning null once the search reaches Object or a null class. The cache key omits the
        // parameter types, so one cached Method serves every lookup of that name on that class. A
        // miss is stored as null, and a null entry is not returned but searched again.
        if (clazz != null && clazz != Object.class) {
            String key = clazz.getName() + "#" + methodName;
            if (cache != null) {
                Map<String, Method> cacheMap = cache.get();
                if (cacheMap != null && cacheMap.containsKey(key)) {
                    Method method = cacheMap.get(key);
                    if (method != null) {
                        return method;
                    }
                }
            }
            try {
                // getDeclaredMethod sees methods of any visibility, but only those declared on
                // this class, hence the recursion on NoSuchMethodException.
                Method declaredMethod = clazz.getDeclaredMethod(methodName, parameterTypes);
                if (cache != null) {
                    Map<String, Method> cacheMap = cache.get();
                    if (cacheMap != null) {
                        if (!cacheMap.containsKey(key)) {
                            cacheMap.put(key, declaredMethod);
                        }
                    }
                }
                return declaredMethod;
            } catch (NoSuchMethodException e) {
                // The method found on a superclass is also cached under the subclass key.
                Method method = findMethod(clazz.getSuperclass(), methodName, parameterTypes);
                if (cache != null) {
                    Map<String, Method> cacheMap = cache.get();
                    if (cacheMap != null) {
                        if (!cacheMap.containsKey(key)) {
                            cacheMap.put(key, method);
                        }
                    }
                }
                return method;
            }
        }
        return null;
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        // Blocks the check plan's F7 detail view when the plan type is "cal_task"; an empty or
        // missing type leaves the view alone.
        String checkplantype = getModel().getValue("checkplantype")==null?"":(String) getModel().getValue("checkplantype");
        if (StringUtils.isEmpty(checkplantype)) {
            return;
        }
        if ("cal_task".equals(checkplantype)) {
            event.setCancel(true);
        }
    }

}
