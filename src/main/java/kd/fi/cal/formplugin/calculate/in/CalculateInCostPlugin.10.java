package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.cal.common.helper.FelxHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {
    private String QFILTER = "qfilter";
    private String ISOMINBILLTYPE = "isominbilltype";
    private String AMT_PRECISION = "amtPrecision";
    private String COSTACCOUNT = "costaccountfilter";
    private String COSTSUBELEMENT = "costsubelementfilter";
    private String[] FIX_COL = {"material", "baseunit"};
    private static String CALRANGE = "calrange";
    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);


    /**
     * 读取单据类型参数中配置的可用业务类型及默认业务类型
     *
     * @param billTypeId 单据类型
     */
    public Map<Long, JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=").append(billTypeId);
        Map<Long, JSONObject> result = new HashMap<>();
        DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString());
        for (Row row : ds) {
            String fdata = row.getString("FDATA");
            if (!StringUtils.isEmpty(fdata)) {
                Map<String, Object> map = JSON.parseObject(fdata, Map.class);
                if (map.get("entryentity") == null) {
                    result.put(billTypeId, new JSONObject());
                    // A bill type parameter without "entryentity" returns at once with an empty
                    // object and skips any later rows.
                    return result;
                }
                JSONArray arrays = JSON.parseArray(map.get("entryentity").toString());
                // A bill type is added to the result only when its entry array is non-empty;
                // otherwise it is left out of the map.
                if (map != null && arrays != null && arrays.size() > 0) {
                    JSONObject rs = new JSONObject();
                    JSONArray bizTypes = new JSONArray();
                    for (Object obj : arrays) {
                        JSONObject data = JSONObject.parseObject(obj.toString());
                        if ("true".equals(data.getString("isdefault"))) {
                            rs.put("defaultbiztypeid", data.getString("biztypenumber_id"));
                        }
                        // Rows whose business type id is missing or 0 are skipped.
                        if (!(data.getLong("biztypenumber_id") == null || data.getLong("biztypenumber_id") == 0)) {
                            bizTypes.add(data.getLong("biztypenumber_id"));
                        }

                    }
                    if (bizTypes.size() > 0) {

                        // Only enabled business types among the configured ids are loaded, so
                        // disabled ones drop out of "biztypeids".
                        Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache("bd_biztype",
                                new QFilter[]{
                                        new QFilter("enable", "=", '1'),
                                        new QFilter("id", "in", bizTypes)
                                });
                        if (bts != null && bts.size() > 0) {
                            Set<Long> ids = new HashSet<>(bts.size());
                            for (Map.Entry<Object, DynamicObject> m : bts.entrySet()) {
                                ids.add(Long.parseLong(m.getKey().toString()));
                            }
                            rs.put("biztypeids", ids);
                            // The default is dropped when it is not among the enabled types.
                            if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid")) && !ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))) {
                                rs.remove("defaultbiztypeid");
                            }
                        } else {
                            // With no enabled types, neither "biztypeids" nor a default is
                            // returned.
                            rs.remove("defaultbiztypeid");
                        }
                    }
                    result.put(billTypeId, rs);
                }
            }
        }

        return result;
    }

    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<>();
        if (locationCol == null || locationCol.size() == 0) {
            return ids;
        } else {
            for (DynamicObject locDym : locationCol) {
                // Each location row contributes the id of its "location" base data.
                ids.add(locDym.getLong("location.id"));
            }
        }
        return ids;
    }

    private List<String> extendFields = new ArrayList<>(16);

    /**
     * 导出Excel
     */
    private void exportExcel() {
        // 当前所选的成本账簿
        DynamicObject info = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        // 是否按成本子要素明细，决定使用的导出模板
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id"));
        String billFormId = "cal_costprocessinfo";
        // bos_importtemplate模板ID
        long templateId = isCostRecordDetail ? 1890644319325539328L : 1890643843850849280L;
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            String url = export(routeAppId, billFormId, templateId, isCostRecordDetail);
            // A null or empty URL, for example when the template head could not be written, means
            // nothing is downloaded.
            if (StringUtils.isNotEmpty(url)) {
                // 下载导出文件
                this.getView().download(url);
                this.getView().sendFormAction(this.getView());
            }
        } catch (IOException e) {
            // IO failures reach the user as a business exception carrying the stack trace text.
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 按模板导出当前分录数据，返回临时文件地址
     */
    public String export(String routeAppId, String formId, Long template, boolean isCostRecordDetail) throws IOException {
        // The constructor argument is the row access window: up to 50000 rows stay in memory
        // before older rows are flushed to temporary files, and those files are compressed to save
        // disk space.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(Boolean.TRUE);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId,
                formId, template, null);
        // Without a writer format nothing can be written, so the export is abandoned.
        if (format == null) {
            return null;
        }

        int rowIndex = 4;
        Object groupColVal = this.getModel().getValue("mulsumtype");
        String groupCol = groupColVal == null ? "" : (String) groupColVal;
        // 用户选择的导出列
        Set<String> chosenColList = new HashSet<>();
        boolean isGroup = false;
        if (!StringUtils.isEmpty(groupCol)) {
            String[] split = groupCol.split(",");
            for (String s : split) {
                if (!StringUtils.isEmpty(s)) {
                    // 分组方式包含核算维度时，按当前账簿添加分组及维度字段
                    if ("cal_group".equals(s)) {
                        // "cal_group" expands to the division and dimension columns of the current
                        // cost account.
                        String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
                        chosenColList.addAll(new ArrayList<String>(Arrays.asList(divAndDimensionCols)));
                        //等待最后添加
                        isGroup = true;
                    }
                    // 分组方式包含物料时，添加物料相关字段,再进行过滤逻辑
                    if ("cal_material".equals(s)) {
                        chosenColList.addAll(new ArrayList<String>(Arrays.asList(FIX_COL)));
                    }

                    // Every token is added, including the "cal_group" and "cal_material" markers,
                    // which are removed again below.
                    chosenColList.add(s);
                }
            }
            if (!chosenColList.isEmpty()) {
                // 移除不必要的字段
                removeUnnecessary(chosenColList);
                // calrange is added after removeUnnecessary, so grouped exports always contain it.
                if (isGroup) {
                    chosenColList.add(CALRANGE);
                }
                // The marker tokens are removed so the field lookup below does not treat them as
                // columns.
                chosenColList.remove("cal_group");
                chosenColList.remove("cal_material");
            }
        }
        // 获取当前页分录
        List<DynamicObject> pageDataList = (List<DynamicObject>) this.getModel().getEntryEntity("entryentity");
        // 导出数据list
        final List<DynamicObject> exportList = new ArrayList<>(pageDataList.size());
        // 导出模板对应的实体模型
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costprocessinfo");
        int index = 0;
        // 转换数据
        for (DynamicObject rowData : pageDataList) {
            // comment标识
            String commentMark = null;
            // 特殊字段处理:辅助项，计算维度
            final TreeMap<String, Object> specialKeyColMap = new TreeMap<>();
            // 单行数据
            DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("cal_costprocessinfo");
            // 导出行的分录
            DynamicObject entry = exportRow.getDynamicObjectCollection("entry").addNew();
            // 标识
            entry.set("id", index++);
            String curField = null;
            Object curValue = null;
            try {
                // HashSet order is unspecified, which is harmless because each value is set by
                // field name.
                for (String chosenCol : chosenColList) {
                    curField = chosenCol;
                    IDataEntityProperty property = costRecordEntityType.findProperty(chosenCol);
                    boolean contains = rowData.getDataEntityType().getProperties().containsKey(chosenCol);
                    // The column must exist both on cal_costprocessinfo and on the page row; if it
                    // is missing from either, the whole export stops with a notification.
                    if (property == null || !contains) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("核算成本记录或成本处理信息未扩展字段%1$s，导出失败。", "CalculateInCostPlugin_54", "fi-cal-formplugin", new Object[0]), chosenCol));
                        return null;
                    }
                    // 当前操作的字段值
                    curValue = rowData.get(chosenCol);
                    // 表头字段
                    if (!(property.getParent() instanceof EntryType)) {
                        // flex字段单独处理
                        if (property instanceof FlexProp) {
                            exportRow.set(chosenCol, rowData.get(chosenCol));
                        } else if (property instanceof BasedataProp) {
                            DynamicObject baseDynamic = (DynamicObject) rowData.getDynamicObject(chosenCol);
                            exportRow.set(chosenCol, baseDynamic);
                        } else {
                            exportRow.set(chosenCol, rowData.get(chosenCol));
                        }
                    } else {
                        // flex字段单独处理
                        if (property instanceof FlexProp) {
                            entry.set(chosenCol, rowData.get(chosenCol));
                            // assist特殊处理 comment
                            if ("assist".equals(chosenCol)) {
                                // A null assist value is recorded as 0 in the mark.
                                long assistId = rowData.get(chosenCol) == null ? 0 : ((DynamicObject) rowData.get(chosenCol)).getLong("id");
                                specialKeyColMap.put("assist", assistId);
                            }
                        } else if (property instanceof BasedataProp) {
                            // calrange特殊处理 comment
                            if (CALRANGE.equals(chosenCol)) {
                                long calRangeId = (rowData.getDynamicObject(chosenCol) == null ? 0 : ((DynamicObject) rowData.get(chosenCol)).getLong("id"));
                                specialKeyColMap.put(CALRANGE, calRangeId);
                            }
                            DynamicObject baseDynamic = (DynamicObject) rowData.getDynamicObject(chosenCol);
                            entry.set(chosenCol, baseDynamic);
                        } else {
                            entry.set(chosenCol, rowData.get(chosenCol));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("field not found : " + curField + " : " + curValue + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
                return null;
            }
            // 固定的数量及成本列
            entry.set("baseqty", rowData.get("baseqty"));
            entry.set("unitactualcost", rowData.getBigDecimal("unitactualcost"));
            entry.set("actualcost", rowData.getBigDecimal("actualcost"));
            // 按成本子要素填充单位成本及成本
            if (isCostRecordDetail) {
                DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
                for (DynamicObject costSubElement : costSubElements) {
                    DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
                    String subEleNum = info.getString("number");
                    // For a sub-element number N, both "N_unitcost" and "N_cost" must exist on the
                    // entry before either is filled.
                    if (entry.containsProperty(subEleNum + "_cost")
                            && entry.containsProperty(subEleNum + "_unitcost")
                    ) {
                        entry.set(subEleNum + "_unitcost", rowData.getBigDecimal(subEleNum + "_unitcost"));
                        entry.set(subEleNum + "_cost", rowData.getBigDecimal(subEleNum + "_cost"));
                    }
                }
            }
            // 页面缓存中的扩展字段
            String extendFields = this.getPageCache().get("extendFields");
            if (extendFields != null) {
                List<String> extendFieldsList = (List<String>) SerializationUtils.fromJsonString(extendFields, ArrayList.class);
                for (String field : extendFieldsList) {
                    IDataEntityProperty property = costRecordEntityType.findProperty(field);
                    boolean contains = rowData.getDataEntityType().getProperties().containsKey(field);
                    if (property == null || !contains) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("核算成本记录或成本处理信息未扩展字段%1$s，导出失败。", "CalculateInCostPlugin_54", "fi-cal-formplugin", new Object[0]), field));
                        return null;
                    }
                    // 表头字段
                    if (!(property.getParent() instanceof EntryType)) {
                        // Base data is rebuilt as a new object of its base entity that carries
                        // only number and name. A null source leaves both null.
                        if (property instanceof BasedataProp) {
                            BasedataProp prop = (BasedataProp) property;
                            String baseEntityId = prop.getBaseEntityId();
                            final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                            DynamicObject baseDynamic = (DynamicObject) rowData.getDynamicObject(field);
                            dynamicObject.set("number", baseDynamic != null ? baseDynamic.getString("number") : null);
                            dynamicObject.set("name", baseDynamic != null ? baseDynamic.getString("name") : null);
                            exportRow.set(field, dynamicObject);
                        } else {
                            exportRow.set(field, rowData.get(field));
                        }
                    } else {
                        if (property instanceof BasedataProp) {
                            BasedataProp prop = (BasedataProp) property;
                            String baseEntityId = prop.getBaseEntityId();
                            final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                            DynamicObject baseDynamic = (DynamicObject) rowData.getDynamicObject(field);
                            dynamicObject.set("number", baseDynamic != null ? baseDynamic.getString("number") : null);
                            dynamicObject.set("name", baseDynamic != null ? baseDynamic.getString("name") : null);
                            entry.set(field, dynamicObject);
                        } else {
                            entry.set(field, rowData.get(field));
                        }
                    }
                }
            }
            // 标记comment
            StringBuilder sb = new StringBuilder();
            // The TreeMap sorts keys, so "assist" always comes before "calrange" in the mark.
            // Assist id 12 and range id 34 give "12_34_"; a missing value gives 0 ("0_34_"), and a
            // row with neither column gives an empty mark.
            for (Map.Entry<String, Object> specialEntry : specialKeyColMap.entrySet()) {
                sb.append(specialEntry.getValue()).append("_");
            }
            commentMark = sb.toString();
            exportRow.set("comment", commentMark);
            exportList.add(exportRow);
        }

        // 生成excel名称并写入数据
        String json = SerializationUtils.toJsonString(exportList);
        final JSONArray billArr = JSONArray.parseArray(json);
        LocalDate now = LocalDate.now();
        final DynamicObject templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        String content = String.format(ResManager.loadKDString("预置_%1$s", "CalculateInCostPlugin_38", "fi-cal-formplugin", new Object[0]), templateData.get("name"));
        // Month and day are not zero-padded, so the 1st month, day 12 and the 11th month, day 2
        // both give the suffix "112".
        String fileName = content + "_" + now.getMonthValue() + now.getDayOfMonth() + ".xlsx";
        try {
            // 处理辅助属性弹性域数据并写入工作表
            FelxHelper.changeFlexDatas(billArr, "assist", wb, sheet, styles, format, fileName);
        } catch (Throwable e) {
            throw e;
        }
        return writeFile(wb, fileName);
    }

    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url = "";
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is buffered in memory before it is handed to the temporary file
            // cache. Both streams are closed even if saving fails.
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

    private void doJob() {
        if (!doCheck()) {
            return;
        }
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection selectEntryDycs = new DynamicObjectCollection();
        int[] indexs = this.getSelectIndexs("entryentity");
        // Only the selected rows of the entry grid are sent to the background task.
        for (int index : indexs) {
            selectEntryDycs.add(entityColl.get(index));
        }

        if (selectEntryDycs.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请筛选计算数据。", "CalculateInCostPlugin_2", "fi-cal-formplugin", new Object[0]));
            return;
        }
        dispatchByBatch(selectEntryDycs);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示。", "CalculateInCostPlugin_29", "fi-cal-formplugin", new Object[0]));
    }

    private void doJobAll() {
        if (!doCheck()) {
            return;
        }
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
        if (entityColl.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请筛选计算数据。", "CalculateInCostPlugin_2", "fi-cal-formplugin", new Object[0]));
            return;
        }
        dispatchByBatch(entityColl);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示。", "CalculateInCostPlugin_29", "fi-cal-formplugin", new Object[0]));
    }

    private boolean doCheck() {
        DynamicObject info = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        // A cost account with no current period has not finished initialization.
        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if (period == null) {
            this.getView().showMessage(ResManager.loadKDString("该成本账簿未结束初始化。", "CalculateInCostPlugin_31", "fi-cal-formplugin", new Object[0]));
            return false;
        }

        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        // The period is encoded as year * 100 + period number, so year 1, period 12 gives 112.
        // Comparing these integers orders periods correctly while the period number stays below
        // 100.
        int periodNumBefore = (year * 100) + number;
        int periodNumAfter = getAfterPeriod(periodNumBefore);
        // The check fails when the period from getAfterPeriod sorts before the account's current
        // period.
        if (periodNumAfter < periodNumBefore) {
            this.getView().showMessage(ResManager.loadKDString("不允许修改往期数据的成本。", "CalculateInCostPlugin_3", "fi-cal-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    private Map<String, Object> buildTaskParam(List<String> paramList) {
        Map<String, Object> jobParams = new HashMap<>(16);
        // The parameter list travels as a JSON string, alongside the page cache's filter, bill
        // type flag and amount precision.
        jobParams.put("PARAMLIST", SerializationUtils.toJsonString(paramList));
        jobParams.put("QFILTER", this.getPageCache().get(QFILTER));
        jobParams.put("ISOMINBILLTYPE", this.getPageCache().get(ISOMINBILLTYPE));
        jobParams.put("AMT_PRECISION", this.getPageCache().get(AMT_PRECISION));
        jobParams.put("SUMTYPE", this.getPageCache().get("mulsumType"));
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        jobParams.put("COSTACCOUNT", costAccount.getLong("id"));
        // Start and end times are passed as epoch milliseconds.
        jobParams.put("STARTTIME", ((Date) this.getModel().getValue("starttime")).getTime());
        jobParams.put("ENDTIME", ((Date) this.getModel().getValue("endtime")).getTime());
        // An empty year or period becomes 0, so PAGE_YEARMONTH is 0 when both are unset.
        int year = this.getModel().getValue("year") == null ? 0 : (int) this.getModel().getValue("year");
        int period = this.getModel().getValue("periodnum") == null ? 0 : (int) this.getModel().getValue("periodnum");
        jobParams.put("PAGE_YEARMONTH", (year * 100) + period);
        return jobParams;
    }
}
