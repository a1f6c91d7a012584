package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin that reads an uploaded spreadsheet and writes the imported cost columns back into
 * the "entryentity" rows shown on the page.
 */
public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {


    private String AMT_PRECISION = "amtPrecision";

    /**
     * 关键字段标识
     */
    private String UNITACTUALCOST = "unitactualcost";     //单位实际成本
    private String ACTUALCOST = "actualcost";         //实际成本
    private String BASEQTY = "baseqty";            //基本单位数量
    private String COSTACCOUNT = "costaccount";        //成本账户
    private String COSTSUBELEMENT = "costsubelementfilter";//成本要素

    private String GATHERDATAMAP = "gatherDataMap";
    private static final Log logger = LogFactory.getLog(ExpBillCostPlugin.class);

    private String[] ENTRY_COST_FIELDS = {"materialcost", "processcost"};


    /**
     * Builds the object to set into setProp on exportRow. A row with an empty key value always
     * gets a new uncached object. Rows sharing a non-empty key value share one cached object,
     * whose name comes from the first row that created it.
     */
    private void setEntryDynamicObjValue(DynamicObject rowData, DynamicObject exportRow, String rowProp, String rowNameProp, String entityName, String setProp, Map<String, DynamicObject> cacheMap){
        String rowPropValue = rowData.getString(rowProp);
        if(StringUtils.isEmpty(rowPropValue)) {
            DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            if(rowNameProp != null){
                String rowPropNameValue = rowData.getString(rowNameProp);
                entityObj.set("name", rowPropNameValue);
            }
            exportRow.set(setProp, entityObj);
            return;
        }

        DynamicObject cacheMapValue;
        if((cacheMapValue = cacheMap.get(rowPropValue)) != null){
            exportRow.set(setProp, cacheMapValue);
        }else {
            DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject(entityName);
            entityObj.set("number", rowPropValue);
            if(rowNameProp != null){
                String rowPropNameValue = rowData.getString(rowNameProp);
                entityObj.set("name", rowPropNameValue);
            }
            exportRow.set(setProp, entityObj);
            cacheMap.put(rowPropValue, entityObj);
        }
    }



    /**
     * 上传文件监听
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
    }

    /**
     * 上传文件监听
     */
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // With no uploaded URL nothing is read. Only the first URL is used when several are given.
        if (urls == null || urls.length <= 0) {
            return;
        }
        String fileUrl = urls[0].toString();
        try {
            Date curDate = TimeServiceHelper.now();
            logger.info("异常成本处理引入外部数据-开始：" + curDate);
            loadXLSXFile(fileUrl);
            long time = System.currentTimeMillis() - curDate.getTime();
            logger.info("异常成本处理引入外部数据-结束耗时：" + time);
        } catch (IOException e) {
            logger.error("异常成本处理上传外部文件更新失败", e);
            // Any IOException reaches the caller as a KDException; the original cause is only in
            // the log.
            throw new KDException("book close Error");
        }
    }

    /**
     * 读取外部数据
     *
     * @param fileUrl 文件URL
     */
    private void loadXLSXFile(String fileUrl) throws IOException {
        InputStream inStream;
        Map<String, Integer> cellIndex = new HashMap<>(16);
        //标准成本法数据不支持导入
        final boolean standardCostNotSupported = doCheckStandardCostAccount();
        // The check runs before the file is opened, so nothing is read or changed when it fails.
        if (standardCostNotSupported) {
            getView().showErrorNotification(ResManager.loadKDString("不支持导入标准成本法数据，请在“管理会计云>标准成本核算>基础数据”中维护物料标准成本后重新执行更新操作。", "ExpBillCostPlugin_39", "fi-cal-formplugin"));
            return;
        }
        try {
            //读取文件
            Date curDate = new Date();
            final FileService service = FileServiceFactory.getAttachmentFileService();
            inStream = service.getInputStream(fileUrl);
            long time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile读取文件-耗时：" + time);
            CalImportSheetHandler sheetHandler = new CalImportSheetHandler();
            curDate = new Date();
            /*begin Trace*/
            try (final TraceSpan ignored = Tracer.create(this.getClass().getName(), "loadXLSXFile")) {
                ExcelReader reader = new ExcelReader();
                reader.read(inStream, sheetHandler);
            }
            /*end Trace*/

            time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile解析-耗时：" + time);
            Map<Integer, Map<Integer, String>> rowsMap = sheetHandler.getRows();
            //下标为2的行是字段标识行
            Map<Integer, String> colIndexFieldNameMap = rowsMap.get(2);
            // Without the field identifier row the import ends with no message.
            if (colIndexFieldNameMap == null) {
                return;
            }
            //保存每个字段所在的列
            for (Map.Entry<Integer, String> colIndexFieldNameEntry : colIndexFieldNameMap.entrySet()) {
                // Dots are stripped from field identifiers, so a header cell "a.b" is looked up as
                // "ab".
                cellIndex.put(colIndexFieldNameEntry.getValue().replace(".", ""), colIndexFieldNameEntry.getKey());
            }

            // This is the last row index only when row keys run without gaps from 0.
            int lastRowIndex = rowsMap.size() - 1;
            List valueList;

            StringBuilder msg = new StringBuilder();

            //获取最后列的下标作为最大列的下标
            int lastColIndex = colIndexFieldNameMap.size();
            //分录行id与分录行下标的映射
            HashMap gatherMap = (HashMap) SerializationUtils.fromJsonString(getPageCache().get(GATHERDATAMAP), HashMap.class);
            if (gatherMap == null) {
                return;
            }
            //begin更新视图值
            try (final TraceSpan ignored = Tracer.create(this.getClass().getName(), "updateViewValue")) {
                // Values set before endInit are written in init mode, so per-field change handling
                // does not run for each imported cell.
                this.getModel().beginInit();
                //委外类业务对象集合
                Set<String> ominBizObjectSet = SubEntityUtil.getOminBizObjectSet();
                // Amount precision comes from the page cache and must be present and numeric, or
                // the import fails as a file read error.
                int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
                // 依次遍历每行数据
                for (int k = 4; k <= lastRowIndex; k++) {
                    // Rows 0 to 3 are header rows and data starts at index 4. Columns beyond the
                    // width of the field identifier row are ignored.
                    valueList = new ArrayList<>(16);
                    if (lastRowIndex > 0) {
                        Map<Integer, String> curRow = rowsMap.get(k);
                        // 依次遍历每列数据
                        for (int i = 0; i < lastColIndex; i++) {
                            // Missing or blank cells become "", so a list position always equals
                            // the column index.
                            String curRowColValue = curRow.get(i);
                            if (curRowColValue == null || curRowColValue.equals("")) {
                                valueList.add("");
                            } else {
                                valueList.add(curRowColValue);
                            }
                        }
                        // The file must have an "entry_id" column; the row id in it selects the
                        // entry row to update.
                        int index = Integer.parseInt(cellIndex.get("entry_id").toString());
                        String gatherKey = valueList.get(index).toString();   //提取entry_id的行id
                        if (gatherMap.get(gatherKey) != null) {
                            //校验行数据，回填实际成本和单位实际成本数据
                            verificateAssign(gatherMap, gatherKey, k, cellIndex, valueList, ominBizObjectSet, precision);
                        } else {
                            // Unmatched rows are skipped and reported with a 1-based number, so k
                            // = 4 is shown as row 5.
                            msg.append(ResManager.loadKDString("第", "ExpBillCostPlugin_22", "fi-cal-formplugin"))
                                    .append(k + 1).append(ResManager.loadKDString("行导入数据不匹配，不能导入。", "ExpBillCostPlugin_23", "fi-cal-formplugin"))
                                    .append("\r\n");
                        }
                    }
                }
                this.getModel().endInit();
                if (msg.length() > 0) {
                    getView().showMessage(msg.toString());
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("导入外部数据完成。", "ExpBillCostPlugin_32", "fi-cal-formplugin"));
                }
            }
            /*end Trace*/
        } catch (KDBizException e) {
            // A validation failure on any row stops the whole import. The page is refreshed before
            // the error is rethrown. Every other exception is logged and reported as a file read
            // error.
            refreshPage();
            throw e;
        } catch (Exception e) {
            logger.error("异常成本处理引入外部数据报错", e);
            throw new KDBizException(ResManager.loadKDString("文件读取错误", "ExpBillCostPlugin_21", "fi-cal-formplugin"));
        }
    }

    /**
     * 校验行数据，回填实际成本和单位实际成本
     *
     * @param gatherMap   分录行id与分录行下标的映射
     * @param gatherKey   分录行id
     * @param k           导入行的下标
     * @param cellIndex   字段标识与字段对应的列
     * @param valueList   导入文件中每一行数据的集合
     * @param ominBizObjectSet 委外类业务对象集合
     * @param precision 精度
     */
    private void verificateAssign(HashMap gatherMap, String gatherKey, int k, Map<String, Integer> cellIndex, List valueList, Set<String> ominBizObjectSet, int precision) {
        // A gatherKey that is in the map always gives a valid row index, because the caller only
        // passes keys found in it.
        int rowIndex = (Integer) gatherMap.get(gatherKey);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject row = (DynamicObject) entryEntity.get(rowIndex);
        //基本数量
        BigDecimal qty = row.getBigDecimal(BASEQTY);
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(info.getLong("id")); // 是否启用成本项

        // 获取实际成本
        BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
        // Without cost elements, a file that has neither "materialcost" nor "processcost" is taken
        // to hold only the actual cost. Material cost is then derived as actual cost minus fee
        // minus processing cost, e.g. 100 − 10 − 20 = 70.
        if (!isCostRecordDetail) {
            //不启用成本项
            if (!cellIndex.containsKey("materialcost") && !cellIndex.containsKey("processcost")) {
                //只有实际成本字段表
                BigDecimal newActCost = importEntryCost(ACTUALCOST, cellIndex, valueList, k, qty, rowIndex, Boolean.FALSE, precision);
                BigDecimal fee = (BigDecimal) this.getModel().getValue("fee", rowIndex);
                BigDecimal processCost = (BigDecimal) this.getModel().getValue("processcost", rowIndex);
                BigDecimal newMatCost = newActCost.subtract(fee).subtract(processCost);
                //计算单位直接材料单位费用
                this.getModel().setValue("unitmaterialcost", calUnitCostByAct(qty, newMatCost), rowIndex);
                this.getModel().setValue("materialcost", newMatCost, rowIndex);
                this.getView().updateView("unitmaterialcost", rowIndex);
                this.getView().updateView("materialcost", rowIndex);
            } else {
                //查看加工费是否被修改
                if (cellIndex.containsKey("processcost")) {
                    // Processing cost may only change on outsourcing bills that are not
                    // invoice-verified. In every other case the imported total and unit processing
                    // cost must equal the current values, or the import is rejected. A null
                    // ominBizObjectSet skips the outsourcing test, leaving only the
                    // invoice-verified check.
                    DynamicObject billType = row.getDynamicObject("billtype");
                    boolean isfpwf = row.getBoolean("isfpwf"); //是否已发票核销
                    //非委外类单据不能导入加工费
                    if (ominBizObjectSet != null && !ominBizObjectSet.contains((billType.getString("billformid.number")))) {
                        BigDecimal processCost = row.getBigDecimal("processcost");
                        BigDecimal unitProcessCost = row.getBigDecimal("unitprocesscost");
                        if (processCost.compareTo(getRowCostAmt("processcost", cellIndex, valueList, k)) != 0) {
                            String content = String.format(ResManager.loadKDString("非委外类单据不能导入加工费，第%1$s行导入数据加工费不匹配，不能导入。", "ExpBillCostPlugin_45",
                                    "fi-cal-formplugin"), k + 1);
                            throw new KDBizException(content);
                        } else if (unitProcessCost.compareTo(getRowCostAmt("unitprocesscost", cellIndex, valueList, k)) != 0) {
                            String content = String.format(ResManager.loadKDString("非委外类单据不能导入单位加工费，第%1$s行导入数据单位加工费不匹配，不能导入。", "ExpBillCostPlugin_46",
                                    "fi-cal-formplugin"), k + 1);
                            throw new KDBizException(content);
                        }
                    } else if (isfpwf) {
                        //是委外类单据，但是不能修改已发票核销的单据的加工费
                        BigDecimal processCost = row.getBigDecimal("processcost");
                        BigDecimal unitProcessCost = row.getBigDecimal("unitprocesscost");
                        if (processCost.compareTo(getRowCostAmt("processcost", cellIndex, valueList, k)) != 0) {
                            String content = String.format(ResManager.loadKDString("已发票核销的委外单据不能导入加工费，第%1$s行导入数据加工费不匹配，不能导入。", "ExpBillCostPlugin_47",
                                    "fi-cal-formplugin"), k + 1);
                            throw new KDBizException(content);
                        } else if (unitProcessCost.compareTo(getRowCostAmt("unitprocesscost", cellIndex, valueList, k)) != 0) {
                            String content = String.format(ResManager.loadKDString("已发票核销的委外单据不能导入单位加工费，第%1$s行导入数据单位加工费不匹配，不能导入。", "ExpBillCostPlugin_48",
                                    "fi-cal-formplugin"), k + 1);
                            throw new KDBizException(content);
                        }
                    }
                }

                // Actual cost is updated by difference, not recomputed. Each cost column in the
                // file replaces its old amount, e.g. 100 − 60 + 75 = 115. Cost parts missing from
                // the file keep their share.
                for (String entryCostField : ENTRY_COST_FIELDS) {
                    if (cellIndex.containsKey(entryCostField)) {
                        BigDecimal entryCost = (BigDecimal) this.getModel().getValue(entryCostField, rowIndex);
                        actualCost = actualCost.subtract(entryCost);  //减去原本的
                        BigDecimal newEntryCost = importEntryCost(entryCostField, cellIndex, valueList, k, qty, rowIndex, Boolean.FALSE, precision);
                        actualCost = actualCost.add(newEntryCost);
                    }

                }

                //回填单位实际成本和实际成本
                this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), rowIndex);
                this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
                this.getView().updateView(UNITACTUALCOST, rowIndex);
                this.getView().updateView(ACTUALCOST, rowIndex);
            }
        } else {
            //启用了成本项，查询成本要素编码
            DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
            for (DynamicObject costSubElement : costSubElements) {
                DynamicObject costSubElementInfo = costSubElement.getDynamicObject("fbasedataid");
                //获取成本要素的code
                String subEleNum = costSubElementInfo.getString("number").toLowerCase();

                //加工费类成本要素（类型005）单独校验，校验的方式同上
                DynamicObject subEleInfo = costSubElement.getDynamicObject("fbasedataid");
                String subType = subEleInfo.getString("type");
                boolean isfpwf = row.getBoolean("isfpwf");
                //如果单据已核销 不能修改
                if (isfpwf && "005".equals(subType)) {
                    // For an invoice-verified bill, a file without these columns is compared as
                    // getRowCostAmt returns for a missing column, so the check still runs.
                    String costFieldName = subEleNum + "_cost";
                    String unitCostFieldName = subEleNum + "_unitcost";
                    BigDecimal processCost = row.getBigDecimal(costFieldName);
                    BigDecimal unitProcessCost = row.getBigDecimal(unitCostFieldName);
                    BigDecimal processCost_import = getRowCostAmt(costFieldName, cellIndex, valueList, k);
                    BigDecimal unitProcessCost_import = getRowCostAmt(unitCostFieldName, cellIndex, valueList, k);
                    if (processCost.compareTo(processCost_import) !=0) {
                        String content = String.format(ResManager.loadKDString("已发票核销的委外单据不能导入加工费，第%1$s行导入数据加工费不匹配，不能导入。", "ExpBillCostPlugin_47",
                                "fi-cal-formplugin"), k + 1);
                        throw new KDBizException(content);
                    }
                    if (unitProcessCost.compareTo(unitProcessCost_import) !=0) {
                        String content = String.format(ResManager.loadKDString("已发票核销的委外单据不能导入单位加工费，第%1$s行导入数据单位加工费不匹配，不能导入。", "ExpBillCostPlugin_48",
                                "fi-cal-formplugin"), k + 1);
                        throw new KDBizException(content);
                    }
                }

                //判断导入的文件是否有编码为subEleNum的成本要素 如果有更新一下 原本的数据 更新到实际成本
                if (cellIndex.containsKey(subEleNum + "_cost") && cellIndex.containsKey(subEleNum + "_unitcost")) {
                    BigDecimal subEleCost = (BigDecimal) this.getModel().getValue(subEleNum + "_cost", rowIndex);
                    actualCost = actualCost.subtract(subEleCost);  //减去原本的
                    // The element number is passed here, not the "_cost" field name used in the
                    // non-element branch.
                    BigDecimal newSubEleCost = importEntryCost(subEleNum, cellIndex, valueList, k, qty, rowIndex, Boolean.TRUE, precision);
                    actualCost = actualCost.add(newSubEleCost);
                }
            }
            //回填单位实际成本和实际成本
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, actualCost), rowIndex);
            this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
            this.getView().updateView(UNITACTUALCOST, rowIndex);
            this.getView().updateView(ACTUALCOST, rowIndex);
        }
    }

}
