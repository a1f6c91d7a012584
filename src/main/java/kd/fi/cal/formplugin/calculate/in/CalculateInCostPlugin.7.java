package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.DynamicFieldCreateHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Description 入库汇总核算
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener{

    private String GATHERDATAMAP = "gatherDataMap";

    private String BASEQTY = "baseqty";
    private String ISOMINBILLTYPE = "isominbilltype";
    private String AMT_PRECISION = "amtPrecision";
    /**
     * 缓存货主，导入时没必要反复去查询数据库
     */
    private Map<String, String> ownerIdMap = new HashMap<>();

    private String COSTACCOUNT = "costaccountfilter";
    private String COSTSUBELEMENT = "costsubelementfilter";

    private static String CALRANGE = "calrange";

    /**
     * 维度字段
     */
    private List<String> extendFields = new ArrayList<>(16);


    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);

    private Long getCostAccountId(){
        Object costAccountValue = getModel().getValue(COSTACCOUNT);
        // When no cost account is selected, 0 is returned.
        return costAccountValue == null ? 0L : ((DynamicObject)costAccountValue).getLong("id");
    }

    /**
     * 获取维度+核算范围+核算维度的字段
     * @param divStr 维度
     * @param calDimensionStr 核算维度
     * @return 合并后的字段数组
     */
    private String[] getDivRangeDims(String divStr, String calDimensionStr) {

        // Split results are joined in this order: dimension fields, then calrange, then
        // calculation dimensions. For example, "a,b" and "c" give [a, b, calrange, c].
        String[] divFields = divStr.split(",");
        // 不能破坏原值
        String[] bakDivFields = divStr.split(",");
        String[] calDims = calDimensionStr.split(",");
        String[] bakCalDims = calDimensionStr.split(",");

        System.arraycopy(divFields, 0, bakDivFields, 0, divFields.length);
        System.arraycopy(calDims, 0, bakCalDims, 0, calDims.length);

        return (String[]) ArrayUtils.concatAll(
                bakDivFields,
                new String[][]{{CALRANGE}, bakCalDims}
        );
    }

    /**
     * 得到无表体的核算范围id
     * @param costAccount 核算账户
     * @return 无表体的核算范围id集合
     */
    private Set<Long> getEmptyEntryRangeIds(Long costAccount) {

        // Only enabled ranges with status C under this cost account are considered.
        QFilter filter = new QFilter("costaccount", "=", costAccount);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");

        Set<Long> emptyEntryRangeIds  = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            // Only ranges whose entry collection is empty are collected.
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }

        return emptyEntryRangeIds;
    }


    /**
     * 加载分录数据
     * @param gatherDataset 维度，核算维度
     * @param isCostRecordDetail 是否为子系统的成本计价明细
     */
    private void loadRowData(DataSet gatherDataset, boolean isCostRecordDetail) {
        IDataModel model = getModel();
        // Existing entries are cleared so that row indexes restart and match the indexes cached
        // below.
        model.deleteEntryData("entryentity");

        Map gaterhMap = new HashMap<String, Object>();
        // Every row is loaded with a fixed price precision of 10.
        int pricePrecision = 10;
        DynamicObjectCollection costSubElements = model.getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);

        for (Row row : gatherDataset) {

            int rowIndex = model.createNewEntryRow("entryentity");
            // 加载分录数据，并返回汇总键
            String gatherKey = this.loadRowData(row,rowIndex,pricePrecision,isCostRecordDetail,costSubElements);
            // If two rows share a gather key, the later row index replaces the earlier one.
            gaterhMap.put(gatherKey, rowIndex);
        }
        // 将分录和维度，核算维度的的索引关系放到缓存，方便导入时的数据对应
        getPageCache().put(GATHERDATAMAP, SerializationUtils.toJsonString(gaterhMap));
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    /**
     * 在分录实体类型上注册动态字段
     *
     * @param e 实体类型事件参数
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Dynamic properties are registered on a clone, so the original entity type is left
            // unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new KDBizException(cloneNotSupportedException.getMessage());
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        DynamicFieldCreateHelper.getEntryElement(getPageCache(), "cal_in_calculate").registerEntryProp(entryType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 获取拓展字段的基础资料的pk
     *
     * @param cellIndex             文本字段和列数的对应关系
     * @param xssfRowValue          单Excel行的文本数据
     * @param tableNameAndCondition 表名 和 name,number字段的map
     * @param tableNameAndPk        表名 和 pk 的map
     */
    private void getExtPk(Map cellIndex, List xssfRowValue, Map<String, List<String>> tableNameAndCondition, Map<String, Long> tableNameAndPk) {
        List<OrmInput> orm = new ArrayList<>(16);
        for (Map.Entry<String,List<String>> entry :tableNameAndCondition.entrySet()){
            String tableName = null;
            String field = null;
            String markKey = entry.getKey();
            if (!StringUtils.isEmpty(markKey)){
                // The mark key has the form "baseEntityId#propertyName", as built in getInfo.
                String[] split = markKey.split("#");
                tableName = split[0];
                field = split[1];
            }

            List<String> values = entry.getValue();
            // Only the first name/number pair is used, even when getInfo appended more pairs for
            // the same key.
            String nameField = values.get(0);
            String numberField = values.get(1);
            // 辅助属性、核算范围不按名称编码查询
            if ("assist".equals(field) || CALRANGE.equals(field)) {
                continue;
            }
            QFilter nameFilter = null;
            QFilter numberFilter = null;
            // 存在名称列
            if (cellIndex.get(nameField) != null) {
                Object nameValue = xssfRowValue.get(Integer.parseInt(cellIndex.get(nameField).toString()));
                nameFilter  = new QFilter("name", "=", nameValue);
            }
            if (cellIndex.get(numberField) != null) {
                Object numberValue = xssfRowValue.get(Integer.parseInt(cellIndex.get(numberField).toString()));
                numberFilter = new QFilter("number", "=", numberValue);
            }
            // A field with neither a name column nor a number column in the sheet is left out. Its
            // key slot later falls back to 0.
            if ((nameFilter == null && numberFilter == null) || StringUtils.isEmpty(tableName) || StringUtils.isEmpty(field)) {
                continue;
            }

            // The constant tableName and markField columns come back on every result row, so each
            // id can be mapped back to its table#field key after the union.
            orm.add(new OrmInput(getClass().getName(), tableName, "id," + "'" + tableName + "'" + " as tableName " + "," + "'" + field + "'" + " as markField", new QFilter[]{
                    nameFilter,
                    numberFilter
            }));
        }
        // When there is nothing to look up, no query is run and the pk map stays empty.
        if (orm.size() != 0) {
            DataSet dataSet = Algo.create(getClass().getName()).createDataSet(orm.toArray(new OrmInput[orm.size()]));
            // If several records match a name or number, the largest id wins. This leaves exactly
            // one pk per table#field key.
            DataSet tableAndIds = dataSet.groupBy(new String[]{"tableName", "markField"})
                    .max("id")
                    .finish();
            for (Row tableAndId : tableAndIds) {
                String tableName = tableAndId.getString("tableName");
                String field = tableAndId.getString("markField");
                String markKey = tableName + "#" + field;

                Long id = tableAndId.getLong("id");
                tableNameAndPk.put(markKey, id);
            }
        }
        WriteLogHelper.writeInfoLog(logger,"calculateInCostPlugin-outPutExcel-TableNameAndPk: " ,tableNameAndPk);
    }


    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is imported.
        if (urls != null && urls.length > 0) {
            String fileUrl = urls[0].toString();
            try {
                Date curDate = new Date();
                logger.info("入库汇总核算引入外部数据-开始："+curDate);
                loadXLSXFile(fileUrl);
                long time = System.currentTimeMillis() - curDate.getTime();
                logger.info("入库汇总核算引入外部数据-结束耗时："+time);
            } catch (IOException e) {
                logger.error("上传外部文件更新失败", e);
                throw new KDException("book close Error");
            }
        }
    }


    /**
     * 获取该行的的数量合计，金额合计
     * @param field 要获取的字段
     * @param cellIndex 获取文本字段和列数的对应关系
     * @param xssfRowValue 导入数据中的行数据
     * @param rowIndex 行索引
     * @return 值
     */
    private BigDecimal getRowCostAmt(String field, Map cellIndex, List xssfRowValue, int rowIndex) {
        // The field's column must be present in the header row.
        int index = (Integer) cellIndex.get(field);
        BigDecimal value = BigDecimal.ZERO;
        try {
            // A blank quantity cannot be parsed and is reported as an error, while a blank amount
            // counts as zero.
            if (BASEQTY.equals(field)) {
                value = new BigDecimal(xssfRowValue.get(index).toString());
            } else {
                String cost =xssfRowValue.get(index).toString();

                if (!"".equals(cost)){
                    value = new BigDecimal(xssfRowValue.get(index).toString());
                }
            }
        } catch (Exception e) {
            // Any parse failure is reported together with the row index that was passed in.
            String content = String.format(ResManager.loadKDString("第%1$s行字段数据值格式错误，必须是数字型内容。", "CalculateInCostPlugin_33", "fi-cal-formplugin", new Object[0]),rowIndex);
            throw new KDBizException(content);
        }

        return value;
    }

    /**
     * 构建单行Excel数据的维度键
     *
     * @param cellIndex      导入数据中的维度对应关系
     * @param xssfRowValue   单Excel行的文本数据
     * @param traceFieldNameContainer 维度名，因为精度丢失等，导致根据Key反向分析不出来，传递
     * @return 维度值
     */
    private String buildExcelFiledKey(Map cellIndex, List xssfRowValue,String[] traceFieldNameContainer) {
        StringBuilder traceFieldBuilder = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        List gatherFieldsNew = getGatherFieldsNew();
        // 拓展维度字段
        gatherFieldsNew.addAll(exFieldSet);
        TreeSet<String> orderExt = new TreeSet<>(gatherFieldsNew);
        extendFields = new ArrayList<>(orderExt);

        List<String> groupField =getGatherFieldsNew();

        MainEntityType calCulateEntityType = MetadataServiceHelper.getDataEntityType("cal_in_calculate");

        Map<String, List<String>> tableAndNameNumber = new HashMap<>(16);
        Map<String, Long> tableNameAndPk = new HashMap<>(16);
        for (int i = 0; i < groupField.size(); i++) {

            // Only fields that are both extended fields and base data properties on
            // cal_in_calculate are looked up by name or number.
            if (extendFields.contains(groupField.get(i)) && calCulateEntityType.findProperty(groupField.get(i)) != null) {
                IDataEntityProperty property = calCulateEntityType.findProperty(groupField.get(i));
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    String name = ((BasedataProp) property).getName();
                    getInfo(groupField, tableAndNameNumber, i, baseEntityId, name);
                }
            }
        }

        getExtPk(cellIndex, xssfRowValue, tableAndNameNumber, tableNameAndPk);

        for (int i = 0; i < groupField.size(); i++) {
            String field = groupField.get(i);
            // Owner cells are read from the "ownernumber" column and turned into an org id,
            // because the gather key stores the id, not the number.
            if (field.equals("ownerid")) {
                field ="ownernumber";
            }
            String traceFieldName = field;
            Object value = null;
            Object cellValue = cellIndex.get(field);
            Long assistId = 0L;
            Long calRangeId = 0L;
            if ("assist".equals(field)) {
                cellValue = cellIndex.get("commentzh_CN");
                if (cellValue != null) {
                    Integer commentIndex = Integer.valueOf(cellValue.toString());
                    Object comment = xssfRowValue.get(commentIndex);
                    if (comment != null) {
                        String commentValue = (String) comment;
                        if (!StringUtils.isEmpty(commentValue)) {
                            String[] split = commentValue.split("_");
                            if (split != null && split.length != 0) {
                                // The comment column holds "assistId_calRangeId". For example,
                                // "12_34" gives an assist id of 12 here and a range id of 34
                                // below.
                                assistId = Long.parseLong(split[0]);
                            }
                        }
                    }
                }
            }
            if (CALRANGE.equals(field)) {
                cellValue = cellIndex.get("commentzh_CN");
                if (cellValue != null) {
                    Integer commentIndex = Integer.valueOf(cellValue.toString());
                    Object comment = xssfRowValue.get(commentIndex);
                    if (comment != null) {
                        String commentValue = (String) comment;
                        if (!StringUtils.isEmpty(commentValue)) {
                            String[] split = commentValue.split("_");
                            if (split != null && split.length != 0) {
                                calRangeId = Long.parseLong(split[1]);
                            }
                        }
                    }
                }
            }

            if (cellValue != null) {
                int index = Integer.parseInt(cellValue.toString());
                value = xssfRowValue.get(index);

                // 项目编码为空格时按空处理
                if ("projectnumber".equals(field) && " ".equals(value)) {
                    value = "";
                }
                if ("ownernumber".equals(field)) {
                    String key = value.toString();
                    String mapValue = ownerIdMap.get(key);
                    if (StringUtils.isNotBlank(mapValue)) {
                        value = mapValue;
                    } else {
                        // 编码为空，货主id为0
                        if (kd.bos.util.StringUtils.isEmpty(key)) {
                            ownerIdMap.put(key, "0");
                            value = "0";
                        } else {
                            DynamicObject orgDycs = QueryServiceHelper.queryOne("bos_org", "id,number",
                                    new QFilter("number", "=", value).toArray());
                            Object id = orgDycs.get("id");
                            ownerIdMap.put(key, id.toString());
                            value = id;
                        }
                    }
                }
            }

            // Extended base data fields replace the raw cell text with an id: the assist id, the
            // range id, or the pk found by name or number.
            if (extendFields.contains(groupField.get(i)) && calCulateEntityType.findProperty(groupField.get(i)) != null) {
                IDataEntityProperty property = calCulateEntityType.findProperty(groupField.get(i));
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    String fieldName = ((BasedataProp) property).getName();
                    traceFieldName = fieldName;
                    if ("assist".equals(fieldName)) {
                        value = assistId;
                    } else
                    if (CALRANGE.equals(field)) {
                        value = calRangeId;
                    } else {
                        // A base data value that could not be resolved still fills its slot with
                        // 0. This keeps every key at the same number of '#' separated parts as the
                        // keys in the page cache.
                        value = (tableNameAndPk.get(baseEntityId + "#" + fieldName) == null) ? (Object) Integer.valueOf(0) : tableNameAndPk.get(baseEntityId + "#" + fieldName);
                    }
                }
            }
            sb.append(value).append('#');
            traceFieldBuilder.append(traceFieldName).append("#");
        }
        traceFieldNameContainer[0] = traceFieldBuilder.toString().substring(0, traceFieldBuilder.length() - 1);
        // Values are joined with '#' and the trailing separator is cut off. For example, 1001, 0
        // and "" give "1001#0#". Key order follows getGatherFieldsNew, so it must be the same
        // order the entry rows were keyed with.
        return sb.toString().substring(0, sb.length() - 1);
    }

    private void getInfo(List<String> groupField, Map<String, List<String>> tableAndNameNumber, int i, String baseEntityId, String name) {
        String markKey = baseEntityId + "#" + name;
        String nameField = groupField.get(i).concat("name");
        String numberField = groupField.get(i).concat("number");
        List<String> fields = tableAndNameNumber.get(markKey);
        if (fields == null) {
            fields = new ArrayList<>();
            fields.add(nameField);
            fields.add(numberField);
            tableAndNameNumber.put(markKey, fields);
        } else {
            fields.add(nameField);
            fields.add(numberField);
        }
    }

    /**
     * 加载excel中的数据
     *
     * @param fileUrl 文件地址
     */
    private void loadXLSXFile(String fileUrl) throws IOException {

        InputStream inStream = null;
        Map<String, Integer> cellIndex = new HashMap<>(16);
        try {
            Date curDate = TimeServiceHelper.now();
            // 得到文件的路径，读取文件
            FileService service = FileServiceFactory.getAttachmentFileService();
            inStream = service.getInputStream(fileUrl);
            long time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile读取文件-耗时："+time);
            CalImportSheetHandler sheetHandler = new CalImportSheetHandler();
            try (TraceSpan span = Tracer.create(getClass().getName(), "loadXLSXFile");) {
                ExcelReader reader= new ExcelReader();
                reader.read(inStream, sheetHandler);
            }
            curDate = new Date();
             time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile解析-耗时："+time);

            Map<Integer,Map<Integer,String>> rowsMap = sheetHandler.getRows();
            // 获取字段名
            Map<Integer,String> colIndexFieldNameMap = rowsMap.get(2);

            if (colIndexFieldNameMap == null) {
                return;
            }
            // 字段名-列Index
            for (Map.Entry<Integer,String> colIndexFieldNameEntry : colIndexFieldNameMap.entrySet()) {
                // 去掉字段名中的点
                cellIndex.put(colIndexFieldNameEntry.getValue().replace(".",""), colIndexFieldNameEntry.getKey());
            }

            // 0索引，所以减1
            int lastRowIndex = rowsMap.size() - 1;
            StringBuilder msg = new StringBuilder();
            // Only as many columns as the header row has are read. Cells beyond the header are
            // ignored.
            int lastColIndex = colIndexFieldNameMap.size();
            // This maps each gather key to its entry row index and is written by loadRowData. Keys
            // built from the sheet must match it exactly, so the entries must have been loaded
            // first; otherwise nothing is imported.
            HashMap gatherMap = (HashMap) SerializationUtils.fromJsonString(getPageCache().get(GATHERDATAMAP), HashMap.class);
            if (gatherMap == null) {
                return;
            }
            try (TraceSpan span = Tracer.create(getClass().getName(), "updateViewValue");) {
                // 开始初始化
                getModel().beginInit();

                String ominTypeStr = getPageCache().get(ISOMINBILLTYPE);
                boolean isOminBillType = Boolean.parseBoolean(ominTypeStr);
                int precision = Integer.parseInt(getPageCache().get(AMT_PRECISION));
                // 循环读取每一行记录，从索引为4的行开始
                for (int k = 4; k <= lastRowIndex; k++) {
                    List<String> valueList = new ArrayList<>(16);
                    if (lastRowIndex > 0) {
                        Map<Integer,String> curRow = rowsMap.get(k);
                        // 循环读取单行数据
                        for (int i = 0; i < lastColIndex; i++) {
                            String curRowColValue = curRow.get(i);
                            if (curRowColValue != null && !curRowColValue.equals("")) {
                                valueList.add(curRowColValue);
                            } else {
                                valueList.add("");
                            }
                        }
                        String[] traceContainer = new String[1];
                        // 构建导入数据的维度和核算维度汇总key
                        String gatherKey = buildExcelFiledKey(cellIndex, valueList, traceContainer);
                        // Rows with no matching entry do not stop the import. They are collected
                        // and shown together, and k+1 turns the 0-based index into the sheet's row
                        // number.
                        if (gatherMap.get(gatherKey) != null) {
                            // 处理加载数值
                            verificateAssign(gatherMap, gatherKey, k, cellIndex, valueList, isOminBillType, precision);
                        } else {
                            String content = String.format(ResManager.loadKDString("第%1$s行导入数据不匹配，不能导入。", "CalculateInCostPlugin_34", "fi-cal-formplugin", new Object[0]), (k + 1));
                            msg.append(content).append("\r\n");
                            WriteLogHelper.writeInfoLog(logger, "CalculateInCostPlugin import match map : {}", gatherMap.keySet());
                            WriteLogHelper.writeInfoLog(logger, "CalculateInCostPlugin import match error : key : " + traceContainer[0] + " value : " + gatherKey);
                        }
                    }
                }
                getModel().endInit();
                if (msg.length() > 0) {
                    this.getView().showMessage(msg.toString());
                }
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error(this.getClass().getName() + "文件读取错误", e);
            throw new KDBizException(ResManager.loadKDString("文件读取错误", "CalculateInCostPlugin_14", "fi-cal-formplugin", new Object[0]));
        } finally {
            // The stream is closed on every exit path, including both early returns.
            if (inStream != null) {
                inStream.close();
            }
        }
    }
}
