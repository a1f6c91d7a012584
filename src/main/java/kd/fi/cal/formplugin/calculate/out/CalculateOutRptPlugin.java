/*
 * Backs the form of an outbound cost calculation report: it shows the report's entry rows, turns
 * packed dimension-value strings into readable text, and opens related forms from a hyperlink and
 * two toolbar buttons. beforeBindData runs first; it can replace the entry rows with rows read
 * from a stored parquet file and drops child rows when the cost account does not calculate by cost
 * element. afterBindData keeps the raw dividebasisvalue and caldimensionvalue strings in instance
 * fields and the page cache, and only then overwrites those model fields with translated text. It
 * also fills and shows the dimension fields and sets which buttons are visible. The loop button is
 * shown, and its target form filtered, by one filter that buildSortLoopInfoFilter builds from the
 * header fields and those raw strings. linkLoopForm therefore depends on the raw values cached
 * during afterBindData, not on the translated text left in the model.
 */
package kd.fi.cal.formplugin.calculate.out;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.cal.common.file.parquet.fileinfo.FileInfoQuery;
import kd.fi.cal.common.file.parquet.helper.FileHelper;
import kd.fi.cal.common.file.parquet.helper.FileInfoHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * Registered on the entry grid as a hyperlink listener so clicks on the bill number column reach
 * hyperLinkClick.
 */
public class CalculateOutRptPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(CalculateOutRptPlugin.class);

    /**
     * Header storagetype value that makes beforeBindData rebuild the entry collection from a
     * stored parquet file instead of using the rows already bound.
     */
    private static final String STORAGE_TYPE_PARQUET = "O";

    // 任务key，用于标识该任务归属于哪个功能
    private static final String TASK_KEY_CALOUTRPT = "caloutrpt";

    /**
     * 单据头成本计算范围维度值、汇总维度值的原始串（翻译前），供 linkLoopForm 跳转时使用。
     * afterBindData 里写入实例字段；字段为 null 时回落到 IPageCache 读取。
     */
    private String rawDivideBasisValue;
    private String rawCaldimensionValue;

    // PageCache 跨请求 fallback 用的 key 常量
    private static final String PAGE_CACHE_RAW_DIVIDE = "linkloop.rawDivideBasisValue";
    private static final String PAGE_CACHE_RAW_CALDIMENSION = "linkloop.rawCaldimensionValue";

    // cal_sortloop_info 是否包含 ssccn/tsccn 字段（元数据字段存在性一次性缓存）
    private Boolean calSortloopInfoSccnAvailable;

    /**
     * Does nothing when no cost account is set. Otherwise the order matters: the raw value strings
     * are cached and used for the loop-button check before translateValue replaces them in the
     * model. Once replaced, the model holds only display text, which cannot be matched against
     * cal_sortloop_info.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();

        if (model.getValue("costaccount") == null)
            return;

        // 成本计算范围维度
        String[] divideBasis = ((DynamicObject)model.getValue("dividebasis")).getString("dividebasis").split(",");

        // 汇总维度
        DynamicObject caldimensionObj = (DynamicObject) model.getValue("caldimension");
        // With no summary-dimension object, the global dimension setting from CommonSettingHelper
        // supplies the key list instead.
        String[] caldimension = getCaldimensions(caldimensionObj);

        // One map covers both key lists, so translateValue can resolve any key from either list to
        // its cal_costrecord property.
        Map<String, IDataEntityProperty> map = getPropertyTypeMap(divideBasis, caldimension);// 获取字段类型map
        String divideValues = (String)model.getValue("dividebasisvalue");
        String caldimensionValues = (String)model.getValue("caldimensionvalue");

        // 缓存原始串到实例字段 + IPageCache，供 linkLoopForm 跳转时使用
        rawDivideBasisValue = divideValues;
        rawCaldimensionValue = caldimensionValues;
        // The page cache copy lets later requests recover these strings when the instance fields
        // are null.
        cacheRawValues(divideValues, caldimensionValues);

        // 决定是否显示"无环树"按钮
        setLinkLoopVisible(divideValues, caldimensionValues);

        // A translation failure is only logged. Any field not yet set keeps its raw id string, and
        // binding continues.
        try {
            String newDivideValues = translateValue(divideBasis, map, divideValues);
            model.setValue("dividebasisvalue", newDivideValues);
            String newCaldimensionValues = translateValue(caldimension, map, caldimensionValues);
            model.setValue("caldimensionvalue", newCaldimensionValues);
        } catch(Exception translateEx) {
            logger.error(translateEx);
        }
        String accounttype = (String)model.getValue("accounttype");

        // 初始化分组维度
        Long assist = null;
        Long configuredcode = null;
        Long project = null;
        Long tracknumber = null;
        // 要根据汇总维度去设置相应分录的值
        if (caldimensionObj != null && StringUtils.isNotEmpty(caldimensionValues)) {
            String[] caldimensionStrs = caldimensionObj.getString("caldimension").split(",");
            // The separator is chosen per string: "_@," if it appears, else "_". For example,
            // "11_@,0_@,33" splits into 11, 0, 33, and "11_0" splits into 11, 0. Each part lines
            // up by position with a key in the caldimension list.
            String dimensionConnector = "_";
            if (caldimensionValues.contains("_@,")) {
                dimensionConnector = "_@,";
            }
            String[] caldimensionValue = caldimensionValues.split(dimensionConnector);
            // When there are fewer value segments than dimension keys, nothing is parsed. All four
            // ids stay null, and their fields are hidden below.
            if (caldimensionValue.length >= caldimensionStrs.length) {
                for (int i = 0; i < caldimensionStrs.length; i++) {
                    try {
                        if ("assist".equals(caldimensionStrs[i])) {
                            assist = Long.valueOf(caldimensionValue[i]);
                        } else if ("configuredcode".equals(caldimensionStrs[i])) {
                            configuredcode = Long.valueOf(caldimensionValue[i]);
                        } else if ("project".equals(caldimensionStrs[i])) {
                            project = Long.valueOf(caldimensionValue[i]);
                        } else if ("tracknumber".equals(caldimensionStrs[i])) {
                            tracknumber = Long.valueOf(caldimensionValue[i]);
                        }
                    } catch (Exception parseEx) {
                        WriteLogHelper.writeErrorLog(logger,"CalculateOutRptPlugin-afterBindData",parseEx);
                    }
                }
            }
        }
        // 先处理辅助属性
        if (assist == null || assist.compareTo(0L) == 0) {
            this.getView().setVisible(false, "assist");
        } else {
            this.getModel().setValue("assist", assist);
            this.getView().setVisible(true, "assist");
        }
        // 再处理配置代码
        if (configuredcode == null || configuredcode.compareTo(0L) == 0) {
            this.getView().setVisible(false, "configuredcode");
        } else {
            this.getModel().setValue("configuredcode", configuredcode);
            this.getView().setVisible(true, "configuredcode");
        }
        // 再处理项目
        if (project == null || project.compareTo(0L) == 0) {
            this.getView().setVisible(false, "project");
        } else {
            this.getModel().setValue("project", project);
            this.getView().setVisible(true, "project");
        }
        // 再处理跟踪号
        if (tracknumber == null || tracknumber.compareTo(0L) == 0) {
            this.getView().setVisible(false, "tracknumber");
        } else {
            this.getModel().setValue("tracknumber", tracknumber);
            this.getView().setVisible(true, "tracknumber");
        }

        // Matrix and cost-at-end-date fields stay visible only for the add-average and special
        // account types, or when accounttype is empty.
        if (StringUtils.isNotEmpty(accounttype) && !AccountTypeEnum.ADD_AVERAGE.getValue().equals(accounttype) && !AccountTypeEnum.SPECIAL_ACCT.getValue().equals(accounttype)) {
            this.getView().setVisible(Boolean.FALSE, "matrix");
            this.getView().setVisible(Boolean.FALSE, "costatenddateenable");
            this.getView().setVisible(Boolean.FALSE, "costatenddate");
        }

        setMatrixLinkVisible();

        // Clears the dirty flag raised by the setValue calls above, so viewing the report does not
        // count as an edit.
        model.setDataChanged(false);
    }

    /**
     * Listens to item clicks from both toolbars so the detail-report and loop buttons reach
     * itemClick wherever they are placed.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        this.addItemClickListeners("tbmain", "advcontoolbarap");
    }

    /**
     * Acts only on the billnumber column. It opens the source record for the clicked row in view
     * mode in a new main tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        String fieldName = hyperLinkEvent.getFieldName();
        // 字段名
        if ("billnumber".equals(fieldName)) {
            int index = hyperLinkEvent.getRowIndex();
            DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", index);
            String formId = dynamicObject.getString("billtypenum");
            Long billId = dynamicObject.getLong("bizbillid");
            Long parententryid = dynamicObject.getLong("parententryid");

            // 子分录单据类型为空时，取父分录的单据类型和单据id
            if (StringUtils.isEmpty(formId)) {
                QFilter qFilter = new QFilter("entryentity.id", "=", parententryid);
                DynamicObject parentObject = QueryServiceHelper.queryOne("cal_calculateoutrpt", "entryentity.billtypenum,entryentity.bizbillid", qFilter.toArray());
                formId = parentObject.getString("entryentity.billtypenum");
                billId = parentObject.getLong("entryentity.bizbillid");
            }
            // Still empty after the parent lookup means there is nothing to open, so the click is
            // ignored.
            if (StringUtils.isEmpty(formId)) {
                return;
            }

            // Form ids starting with cal_costadjust open cal_costadjust_subentity. cal_initbill is
            // kept as is. Any other id opens cal_costrecord_subentity.
            if (!formId.startsWith("cal_costadjust") && !"cal_initbill".equals(formId)) {
                formId = "cal_costrecord_subentity";
            }
            if (formId.startsWith("cal_costadjust")) {
                formId = "cal_costadjust_subentity";
            }

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(billId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 工具栏按钮点击：联查明细表、联查无环树
     *
     * @see AbstractFormPlugin#itemClick(ItemClickEvent)
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each link method checks the item key itself and returns for keys it does not own, so at
        // most one of the two opens a form.
        linkMatrixDtlRpt(itemKey);
        linkLoopForm(itemKey);
    }

    /**
     * Turns a packed value string into display text: groups are joined with ';' and values within
     * a group with '+'. Groups are split on "&@," whenever the string contains '&', otherwise on
     * "&". For example, divideBasis {owner, warehouse} with "100_200" becomes the org name for
     * 100, then '+', then the warehouse name for 200. A null divideValues throws at contains, and
     * afterBindData catches that.
     */
    protected String translateValue(String[] divideBasis, Map<String, IDataEntityProperty> map, String divideValues) {
        logger.info("CalculateOutRptPlugin_translateValue divideBasis==>{},divideValues==>{}",divideBasis,divideValues);
        String outConnector = "&";
        if (divideValues.contains("&")) {
            outConnector = "&@,";
        }
        String[] singleValues = divideValues.split(outConnector);
        StringBuilder sb = new StringBuilder();
        for (String singleValue : singleValues) {
            String connector = "_";
            if (singleValue.contains("_@,")) {
                connector = "_@,";
            }
            String[] values = singleValue.split(connector);
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                // When a group has more values than there are field keys, every value in that
                // group is skipped.
                if (divideBasis.length == 0 || divideBasis.length < values.length) {
                    continue;
                }
                String field = divideBasis[i];
                IDataEntityProperty property = map.get(field);
                if (property instanceof BasedataProp) {
                    String entityId = ((BasedataProp)property).getBaseEntityId();
                    // The owner key always loads from bos_org, whatever base entity its property
                    // declares.
                    if ("owner".equals(field)) {
                        entityId = "bos_org";
                    }
                    // Blank values and "#" show the localized "empty" text rather than being
                    // parsed.
                    if (value.trim().isEmpty() || "#".equals(value)) {
                        sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin", new Object[0]));
                    }else if ("assist".equals(field) || property instanceof FlexProp) {
                        Long id = Long.valueOf(value);
                        if (id.equals(0L)){
                            sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin", new Object[0]));
                        }else {
                            sb.append(value);
                        }

                    }else {
                        Long id = Long.valueOf(value);
                        if (id.equals(0L)){
                            sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin", new Object[0]));
                        }else {
                            // A cache miss shows the bare id. A loaded object shows its name, or
                            // its number when the name is empty.
                            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entityId);
                            if (obj == null) {
                                sb.append(id);
                            } else {
                                String name = obj.getString("name");
                                // 若name为空，取number显示
                                if (!StringUtils.isEmpty(name)) {
                                    sb.append(name);
                                } else {
                                    sb.append(obj.getString("number"));
                                }
                            }
                        }

                    }
                } else {
                    // Keys with no basedata property, including keys missing from the map, are
                    // shown as raw text.
                    if (value.trim().isEmpty() || "#".equals(value)) {
                        sb.append(ResManager.loadKDString("空", "CalculateOutRptPlugin_0", "fi-cal-formplugin", new Object[0]));
                    } else {
                        sb.append(value);
                    }
                }
                sb.append('+');
            }

            // Replaces the group's trailing '+' with ';'. The final ';' is removed after the loop,
            // and an empty builder returns "".
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
                sb.append(';');
            }
        }

        if (sb.length() > 0) {
            // 删掉尾部的分号
            sb = sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }

        return "";
    }

    /**
     * Uses the header's caldimension key list, or the global setting string when no object is
     * bound, split on commas in both cases.
     */
    protected String[] getCaldimensions(DynamicObject caldimensionObj) {
        String[] caldimension = null;
        if (caldimensionObj == null) {
            caldimension = CommonSettingHelper.getCalDimensionStr().split(",");
        } else {
            caldimension = caldimensionObj.getString("caldimension").split(",");
        }
        return caldimension;
    }

    /**
     * Property lookup is against cal_costrecord metadata. A key not found there maps to null, and
     * translateValue then shows its value as plain text. A key present in both lists simply maps
     * to the same property again.
     */
    protected Map<String, IDataEntityProperty> getPropertyTypeMap(String[] divideBasis, String[] caldimension) {
        Map<String, IDataEntityProperty> map = new HashMap(32);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
        for (String field : divideBasis) {
            ((BasedataProp)entityType.findProperty("owner")).getBaseEntityId();
            map.put(field, entityType.findProperty(field));
        }
        for (String field : caldimension) {
            ((BasedataProp)entityType.findProperty("owner")).getBaseEntityId();
            map.put(field, entityType.findProperty(field));
        }
        return map;
    }

    /**
     * Returns early without a cost account. The parquet reload runs before the child-row filter,
     * so rows read from the file are filtered too.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillView view = (BillView) e.getSource();

        DynamicObject costAccount = (DynamicObject) view.getModel().getValue("costaccount");
        if(costAccount == null){
            return;
        }
        // 分录数据存于parquet文件时，从文件读取分录
        String storageType = (String) view.getModel().getValue("storagetype");
        if (STORAGE_TYPE_PARQUET.equals(storageType)) {
            loadEntryFromParquetFile(view);
        }

        // 不按成本要素核算时，不显示子分录
        boolean calbycostelement = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
        DynamicObjectCollection entryCol = view.getModel().getEntryEntity("entryentity");
        Iterator<DynamicObject> it = entryCol.iterator();
        // The iterator's remove deletes rows while walking the collection without a
        // concurrent-modification failure.
        while (it.hasNext()) {
            DynamicObject entry = it.next();
            // Child rows are those with a non-zero parententryid. They are kept only when the cost
            // account calculates by cost element.
            if (!calbycostelement && entry.getLong("parententryid") != 0) {
                it.remove();
            }
        }
    }

    /**
     * Clears the dirty flag so closing the form does not prompt about the values afterBindData
     * set.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    /**
     * Requires both calnumber and costdomainkey. fileId can be null and is passed to the query as
     * is. The lookup matches the file id, the cost-domain key as bizkey, calnumber as taskkey, and
     * caltoutrpt as the description.
     */
    private void loadEntryFromParquetFile(BillView view) {
        String calNumber = (String)view.getModel().getValue("calnumber");
        String costDomainKey = (String)view.getModel().getValue("costdomainkey");
        Long fileId = (Long)view.getModel().getValue("datafileid");

        // 核算编号或成本域key为空时不读取文件
        if(calNumber == null|| calNumber.isEmpty()) {
            return;
        }
        if(costDomainKey == null || costDomainKey.isEmpty()) {
            return;
        }

        // 构建查询条件，查询该任务对应的文件信息
        FileInfoQuery query = FileInfoQuery.builder()
            .id(fileId)
            .bizkey(costDomainKey)
            .taskkey(calNumber)
            .descr(TASK_KEY_CALOUTRPT)
            .build();

        FileInfoDTO fileInfo = FileInfoHelper.getFileInfo(query);
        if(fileInfo == null || StringUtils.isEmpty(fileInfo.getFilepath())){
            logger.info("CalculateOutRptPlugin: storagetype=R 但未找到对应的parquet文件信息, calNumber={} , costDomainKey={}",calNumber,costDomainKey);
            return;
        }

        // Path and file name are joined with no separator added, so the stored path must already
        // end with one.
        String filepath = fileInfo.getFilepath()+fileInfo.getFileName();
        logger.info("CalculateOutRptPlugin: 从parquet文件读取分录数据, calNumber={} , costDomainKey={}, filepath={}", calNumber, costDomainKey, filepath);

        try (DataSet dataSet = FileHelper.readAsDataSet(filepath, null)) {
            if (dataSet == null) {
                return;
            }

            // Existing rows are cleared only after a non-null dataset is returned. A missing file
            // or a null dataset leaves the bound rows untouched.
            DynamicObjectCollection entryCol = view.getModel().getEntryEntity("entryentity");
            entryCol.clear();

            RowMeta rowMeta = dataSet.getRowMeta();
            for (Row row : dataSet) {
                DynamicObject entry = entryCol.addNew();
                fillEntryFromRow(entry, row, rowMeta);
            }

        } catch (Exception ex) {
            logger.error("CalculateOutRptPlugin: 从parquet文件读取分录数据失败, calNumber={} , costDomainKey={}, filepath={}", calNumber, costDomainKey, filepath, ex);
            throw ex;
        }
    }

    /**
     * Maps each column to a property by dropping its first character, so "fmaterial" becomes
     * "material". Null values are skipped, so those properties keep their defaults. A failed set
     * is logged with the column name and rethrown, which stops the whole load.
     */
    private void fillEntryFromRow(DynamicObject entry, Row row, RowMeta rowMeta) {
        String[] fieldNames = rowMeta.getFieldNames();
        for (String fieldName : fieldNames) {
            try {
                Object value = row.get(fieldName);
                // 过滤掉fid、fentryid字段，这是系统主键字段
                if ("fid".equals(fieldName) || "fentryid".equals(fieldName)) {
                    // 跳过系统主键字段
                    continue;
                }
                if (value == null) {
                    continue;
                }

                // 列名去掉首字母即属性名
                String propName = fieldName.substring(1, fieldName.length());
                value = convertValueIfNeeded(entry, propName, value);
                entry.set(propName, value);
            } catch (Exception ex) {
                logger.error("CalculateOutRptPlugin: 填充分录字段失败, fieldName={}", fieldName);
                throw ex;
            }
        }
    }

    /**
     * 根据实体类型自动转换值
     * 如果目标属性是日期类型且值是字符串，尝试转换
     */
    private Object convertValueIfNeeded(DynamicObject entry, String propName, Object value) {
        // Only a String is converted, and only when the target property's type name contains
        // "Date". Timestamp.valueOf is tried first (yyyy-mm-dd hh:mm:ss with optional fraction),
        // then the yyyy-MM-dd pattern. If both fail, or the property is not found, the original
        // string is returned.
        if (value instanceof String) {
            IDataEntityProperty prop = entry.getDynamicObjectType().getProperty(propName);
            if (prop != null && prop.getPropertyType() != null) {
                if(prop.getPropertyType().getName().contains("Date")){
                    String str = (String) value;
                    // 尝试标准时间戳格式
                    try {
                        return Timestamp.valueOf(str);
                    } catch (IllegalArgumentException e) {
                        // 尝试按日期格式解析
                        try {
                            return new SimpleDateFormat("yyyy-MM-dd").parse(str);
                        } catch (Exception ex2) {
                            // 转换失败，返回原值
                            return value;
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * 跳转到出库核算明细表
     */
    private void linkMatrixDtlRpt(String itemKey) {
        // Only the linkdtlbtn item is handled. The current user must pass an org permission check
        // on cal_calculateoutrpt within the report's calorg, using the fixed permission item id;
        // otherwise a KDBizException stops the link.
        if (!"linkdtlbtn".equals(itemKey)) {
            return;
        }

        // 查询权限
        Object calOrgId = ((DynamicObject)getModel().getValue("calorg")).getPkValue();
        Long userId = UserServiceHelper.getCurrentUserId();
        String entityName = "cal_calculateoutrpt";
        boolean hasPer = PermissionHelper.orgPermVerify(userId, entityName, "47150e89000000ac", (Long)calOrgId);

        if (!hasPer) {
            // 无“出库核算报告”的“查询”权限，请联系管理员。
            String msg = ResManager.loadKDString("无“出库核算报告”的“查询”权限，请联系管理员。",
                    "CalculateOutRptPlugin_1", "fi-cal-formplugin", new Object[0]);
            throw new KDBizException(msg);
        }

        FilterInfo filter = new FilterInfo();
        ReportQueryParam queryParam = new ReportQueryParam();

        Date calTime = (Date)getModel().getValue("caltime");
        FilterItemInfo startTimeItem = new FilterItemInfo();
        startTimeItem.setCompareType("=");
        startTimeItem.setPropName("starttimefilter");
        // Start and end are the first and last instant of the calculation day, so the detail
        // report covers that single day.
        startTimeItem.setValue(DateUtils.getDayStartTime(calTime));
        filter.getFilterItems().add(startTimeItem);

        FilterItemInfo endTimeItem = new FilterItemInfo();
        endTimeItem.setCompareType("=");
        endTimeItem.setPropName("endtimefilter");
        endTimeItem.setValue(DateUtils.getDayEndTime(calTime));
        filter.getFilterItems().add(endTimeItem);

        FilterItemInfo periodIdItem = new FilterItemInfo();
        periodIdItem.setCompareType("=");
        periodIdItem.setPropName("startperiodfilter");
        // The header has one period, so it is used as both start and end period.
        Object periodId = ((DynamicObject)getModel().getValue("period")).getPkValue();
        periodIdItem.setValue(periodId);
        filter.getFilterItems().add(periodIdItem);

        FilterItemInfo endPeriodIdItem = new FilterItemInfo();
        endPeriodIdItem.setCompareType("=");
        endPeriodIdItem.setPropName("endperiodfilter");
        endPeriodIdItem.setValue(periodId);
        filter.getFilterItems().add(endPeriodIdItem);

        FilterItemInfo acctItem = new FilterItemInfo();
        acctItem.setCompareType("=");
        acctItem.setPropName("mulcostaccountfilter");
        Object acctId = ((DynamicObject)getModel().getValue("costaccount")).getPkValue();
        acctItem.setValue(acctId);
        filter.getFilterItems().add(acctItem);

        FilterItemInfo calOrgtItem = new FilterItemInfo();
        calOrgtItem.setCompareType("=");
        calOrgtItem.setPropName("mulcalorgfilter");
        calOrgtItem.setValue(calOrgId);
        filter.getFilterItems().add(calOrgtItem);

        FilterItemInfo matIdItem = new FilterItemInfo();
        matIdItem.setCompareType(CompareTypeEnum.EQUAL.getId());
        matIdItem.setPropName("materialfilter");
        Object materialId = ((DynamicObject)getModel().getValue("material")).getPkValue();
        matIdItem.setValue(materialId);
        filter.getFilterItems().add(matIdItem);

        //出库核算报告id
        FilterItemInfo rptIdItem = new FilterItemInfo();
        rptIdItem.setCompareType("=");
        rptIdItem.setPropName("rptidfilter");
        rptIdItem.setValue(getModel().getValue("id"));
        filter.getFilterItems().add(rptIdItem);

        // queryParam holds this same FilterInfo object, so the showsubsum item added further down
        // still reaches the report.
        queryParam.setFilter(filter);

        // 链接查询明细表标识
        Map<String, Object> custParamsMap = new HashMap(16);
        custParamsMap.put("isLink", "TRUE");
        queryParam.setCustomParam(custParamsMap);

        //汇总分录是否显示
        FilterItemInfo showSubSumItem = new FilterItemInfo();
        showSubSumItem.setCompareType(CompareTypeEnum.EQUAL.getId());
        showSubSumItem.setPropName("showsubsum");
        // Summary rows are shown in the detail report only when the cost account calculates by
        // cost element.
        Boolean calByCostElement = ParamsHelper.getCostElementByCostAccount((Long) acctId);
        showSubSumItem.setValue(calByCostElement);
        filter.getFilterItems().add(showSubSumItem);

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_caloutrpt_dtl_rpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 根据矩阵标识和参数动态设置联查明细表按钮是否显示
     */
    private void setMatrixLinkVisible() {
        // The button is shown only when the report is a matrix report and the MATRIX_WRITE_DTLRPT
        // database parameter is true.
        boolean isMatrix = (boolean)this.getModel().getValue("matrix");
        Boolean writeDtlRpt = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.MATRIX_WRITE_DTLRPT);
        boolean showDtlBtn = false;
        if (isMatrix && writeDtlRpt) {
            showDtlBtn = true;
        }
        this.getView().setVisible(showDtlBtn,"linkdtlbtn");
    }

    /**
     * 按钮"无环树"可见性：仅当参数 cal_sort_algorithm=NEW 且 cal_sortloop_info 存在
     * 当前报告的环信息时显示。
     *
     * @param rawDivideBasisValue    成本计算范围维度值原始串
     * @param rawCaldimensionValue   汇总维度值原始串
     */
    private void setLinkLoopVisible(String rawDivideBasisValue, String rawCaldimensionValue) {
        // Any failure while reading the parameter or querying hides the button rather than
        // breaking binding.
        boolean show = false;
        try {
            String algorithmMode = CalDbParamServiceHelper.getString("cal_sort_algorithm", null);
            if ("NEW".equalsIgnoreCase(algorithmMode)) {
                show = hasLoopForCurrentReport(rawDivideBasisValue, rawCaldimensionValue);
            }
        } catch (Exception ex) {
            logger.error("setLinkLoopVisible: query cal_sortloop_info failed, hide linkloop", ex);
            show = false;
        }
        this.getView().setVisible(show, "linkloop");
    }

    /**
     * 判断 cal_sortloop_info 中是否存在当前报告的环信息；过滤条件不全时按"无环"处理。
     */
    private boolean hasLoopForCurrentReport(String rawDivideBasisValue, String rawCaldimensionValue) {
        // A null filter means the header lacks a required id, and that counts as no loop.
        QFilter filter = buildSortLoopInfoFilter(rawDivideBasisValue, rawCaldimensionValue);
        if (filter == null) {
            return false;
        }
        return QueryServiceHelper.exists("cal_sortloop_info", filter.toArray());
    }

    /**
     * 构造 cal_sortloop_info 查询过滤，每个条件匹配源端(s)或目标端(t)字段。
     * 成本账簿、期间、物料任一为空 → 返回 null。
     */
    private QFilter buildSortLoopInfoFilter(String rawDivideBasisValue, String rawCaldimensionValue) {
        // Each condition accepts a match on either the source (s) or target (t) column of
        // cal_sortloop_info. Period, cost account and material are required. Calorg, calrange or
        // dividebasisvalue, caldimension and caldimensionvalue are added only when present.
        IDataModel model = this.getModel();
        Long costAccountId = getBasedataId(model, "costaccount");
        Long periodId = getBasedataId(model, "period");
        Long materialId = getBasedataId(model, "material");
        if (costAccountId == null || periodId == null || materialId == null) {
            return null;
        }

        QFilter filter = new QFilter("period", "=", periodId);
        filter.and(new QFilter("scostaccount", "=", costAccountId)
                .or(new QFilter("tcostaccount", "=", costAccountId)));
        filter.and(new QFilter("smaterial", "=", materialId)
                .or(new QFilter("tmaterial", "=", materialId)));

        Long calOrgId = getBasedataId(model, "calorg");
        if (calOrgId != null) {
            filter.and(new QFilter("scalorg", "=", calOrgId)
                    .or(new QFilter("tcalorg", "=", calOrgId)));
        }

        // 核算范围无分录时按成本计算范围维度值原始串过滤，否则按 calrange 过滤
        Long calRangeId = getBasedataId(model, "calrange");
        String dividebasisVal = normalizeIdStr(rawDivideBasisValue);
        boolean emptyEntry = isEmptyEntryCalrange(calRangeId);
        if (emptyEntry) {
            if (dividebasisVal != null) {
                filter.and(new QFilter("sdividebasisvalue", "=", dividebasisVal)
                        .or(new QFilter("tdividebasisvalue", "=", dividebasisVal)));
            }
        } else if (calRangeId != null) {
            filter.and(new QFilter("scalrange", "=", calRangeId)
                    .or(new QFilter("tcalrange", "=", calRangeId)));
        }

        Long caldimensionId = getBasedataId(model, "caldimension");
        if (caldimensionId != null) {
            filter.and(new QFilter("scaldimension", "=", caldimensionId)
                    .or(new QFilter("tcaldimension", "=", caldimensionId)));
        }

        // 汇总维度值：直接匹配当前报告字段原始串
        String caldimensionVal = normalizeIdStr(rawCaldimensionValue);
        if (caldimensionVal != null) {
            filter.and(new QFilter("scaldimensionvalue", "=", caldimensionVal)
                    .or(new QFilter("tcaldimensionvalue", "=", caldimensionVal)));
        }
        return filter;
    }

    /**
     * 判断核算范围 calrange 是否没有分录；id 为空或查询失败时按"非空"处理。
     */
    private boolean isEmptyEntryCalrange(Long calRangeId) {
        // An id that is null or not above zero, or a failed query, returns false, so the caller
        // falls back to matching by calrange id. A calrange with no entry id above 0 counts as
        // empty.
        if (calRangeId == null || calRangeId <= 0) {
            return false;
        }
        try {
            QFilter f = new QFilter("id", "=", calRangeId);
            f.and(new QFilter("entry.id", ">", 0L));
            boolean hasEntry = QueryServiceHelper.exists("cal_bd_calrange", f.toArray());
            // 有分录才是"非空"
            return !hasEntry;
        } catch (Exception ex) {
            logger.warn("isEmptyEntryCalrange: probe calrange entry failed, treat as non-empty. calRangeId=" + calRangeId, ex);
            return false;
        }
    }

    /**
     * 将原始串写入 IPageCache，供实例字段为空时回落读取。
     */
    private void cacheRawValues(String divide, String caldimension) {
        // Null is stored as "", and the getters below read "" back as null. A cache write failure
        // is only logged, leaving the instance fields as the sole copy.
        try {
            this.getPageCache().put(PAGE_CACHE_RAW_DIVIDE, divide == null ? "" : divide);
            this.getPageCache().put(PAGE_CACHE_RAW_CALDIMENSION, caldimension == null ? "" : caldimension);
        } catch (Exception ex) {
            logger.warn("cacheRawValues: write to PageCache failed, fallback to instance field only", ex);
        }
    }

    /**
     * 取成本计算范围维度值原始串。优先读实例字段，为空时回落到 IPageCache。
     * 都拿不到返回 null。
     */
    private String getRawDivideBasisValue() {
        // An instance field set to "" is returned as is; only a null field falls through to the
        // page cache.
        if (rawDivideBasisValue != null) {
            return rawDivideBasisValue;
        }
        String cached;
        try {
            cached = this.getPageCache().get(PAGE_CACHE_RAW_DIVIDE);
        } catch (Exception ex) {
            logger.warn("getRawDivideBasisValue: read PageCache failed", ex);
            return null;
        }
        return (cached == null || cached.isEmpty()) ? null : cached;
    }

    /**
     * 取汇总维度值原始串——规则同 {@link #getRawDivideBasisValue()}。
     */
    private String getRawCaldimensionValue() {
        // An empty cached string is treated as missing, which matches how cacheRawValues stores
        // null.
        if (rawCaldimensionValue != null) {
            return rawCaldimensionValue;
        }
        String cached;
        try {
            cached = this.getPageCache().get(PAGE_CACHE_RAW_CALDIMENSION);
        } catch (Exception ex) {
            logger.warn("getRawCaldimensionValue: read PageCache failed", ex);
            return null;
        }
        return (cached == null || cached.isEmpty()) ? null : cached;
    }

    /** 取 basedata 字段 id，非 DynamicObject 或 id 不大于 0 时返回 null */
    private Long getBasedataId(IDataModel model, String key) {
        // A getValue failure, a value that is not a DynamicObject, or an id of 0 or less all
        // return null. Callers use null to mean the field is absent.
        Object v;
        try {
            v = model.getValue(key);
        } catch (Exception ex) {
            return null;
        }
        if (!(v instanceof DynamicObject)) {
            return null;
        }
        long id = ((DynamicObject) v).getLong("id");
        return id > 0 ? id : null;
    }

    /**
     * Trims the string and returns null for null or whitespace-only input, so callers can skip a
     * filter condition.
     */
    private String normalizeIdStr(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * 按钮 linkloop 点击后，把单据头当前参数作为 customParams 传给 cal_sortloop_result。
     * 单据头 period 仅一个字段，起止期间填同一个值。
     * 另从 cal_sortloop_info 反查当前报告命中的 ssccn/tsccn 集合（逗号分隔）一并传入。
     */
    private void linkLoopForm(String itemKey) {
        // Only the linkloop item is handled. Header fields are passed by primary key, the single
        // period is sent as both start and end, and raw value strings that are missing or empty
        // are left out.
        if (!"linkloop".equals(itemKey)) {
            return;
        }
        IDataModel model = this.getModel();
        Map<String, Object> customParams = new HashMap<>(16);
        putBasedataId(customParams, "calorgfilter", model.getValue("calorg"));
        putBasedataId(customParams, "costaccountfilter", model.getValue("costaccount"));
        putBasedataId(customParams, "startperiod", model.getValue("period"));
        putBasedataId(customParams, "endperiod", model.getValue("period"));
        putBasedataId(customParams, "materialfiter", model.getValue("material"));
        putBasedataId(customParams, "dividebasisfilter", model.getValue("dividebasis"));
        putBasedataId(customParams, "caldimensionfilter", model.getValue("caldimension"));

        // 维度值原始串——优先实例字段，缺失时回落到 IPageCache
        putString(customParams, "dividebasisvaluefilter", getRawDivideBasisValue());
        putString(customParams, "caldimensionvaluefilter", getRawCaldimensionValue());

        // A failure while collecting ssccn or tsccn is logged, and the form still opens with the
        // other parameters.
        try {
            collectSccnsForCurrentReport(customParams);
        } catch (Exception ex) {
            // 反查失败不影响打开联查页面
            logger.error("linkLoopForm: collect ssccn/tsccn failed, fallback to sortlistid-only filter", ex);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cal_sortloop_result");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 反查 cal_sortloop_info 中与当前报告匹配的所有行的 ssccn/tsccn，
     * 去重后写入 customParams（多值逗号分隔）。元数据未含 ssccn/tsccn 时跳过。
     */
    private void collectSccnsForCurrentReport(Map<String, Object> customParams) {
        // Uses the same filter as the visibility check, so the rows loaded are the ones that made
        // the button visible. Nothing is added when the filter is null or the entity lacks either
        // field.
        QFilter filter = buildSortLoopInfoFilter(getRawDivideBasisValue(), getRawCaldimensionValue());
        if (filter == null) {
            return;
        }
        if (!isCalSortloopInfoSccnAvailable()) {
            logger.info("collectSccnsForCurrentReport: cal_sortloop_info 元数据未包含 ssccn/tsccn，跳过反查");
            return;
        }
        Set<Long> ssccnSet = new HashSet<>();
        Set<Long> tsccnSet = new HashSet<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load(
                "cal_sortloop_info", "ssccn,tsccn", filter.toArray());
        for (DynamicObject row : rows) {
            long ssccn = row.getLong("ssccn");
            long tsccn = row.getLong("tsccn");
            // Values of 0 or less are ignored, and the sets remove duplicates. A side with no
            // positive values adds no parameter key at all.
            if (ssccn > 0) {
                ssccnSet.add(ssccn);
            }
            if (tsccn > 0) {
                tsccnSet.add(tsccn);
            }
        }
        if (!ssccnSet.isEmpty()) {
            customParams.put("ssccn", joinLongs(ssccnSet));
        }
        if (!tsccnSet.isEmpty()) {
            customParams.put("tsccn", joinLongs(tsccnSet));
        }
    }

    /**
     * 探测 cal_sortloop_info 元数据上 ssccn/tsccn 是否都在，结果缓存在实例字段中。
     */
    private boolean isCalSortloopInfoSccnAvailable() {
        // The probe result, false on failure, is stored per plugin instance, so metadata is
        // checked once and a failed probe is not retried.
        if (calSortloopInfoSccnAvailable != null) {
            return calSortloopInfoSccnAvailable;
        }
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_sortloop_info");
            boolean has = entityType.getAllFields().containsKey("ssccn")
                    && entityType.getAllFields().containsKey("tsccn");
            calSortloopInfoSccnAvailable = has;
        } catch (Exception ex) {
            logger.warn("isCalSortloopInfoSccnAvailable: 探测失败，按未包含处理", ex);
            calSortloopInfoSccnAvailable = Boolean.FALSE;
        }
        return calSortloopInfoSccnAvailable;
    }

    /**
     * Joins values with commas, so {5, 9} gives "5,9" in the set's iteration order. An empty set
     * gives "".
     */
    private String joinLongs(Set<Long> values) {
        StringBuilder sb = new StringBuilder();
        for (Long v : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /** basedata 字段——取主键 id，null 或主键为空时跳过 */
    private void putBasedataId(Map<String, Object> params, String key, Object value) {
        // A DynamicObject with a null primary key adds nothing. A value of any other type is put
        // unchanged.
        if (value == null) {
            return;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            if (pk != null) {
                params.put(key, pk);
            }
        } else {
            params.put(key, value);
        }
    }

    /** 字符串字段——null/空 跳过；非空原样 put */
    private void putString(Map<String, Object> params, String key, Object value) {
        // Uses toString, so any non-null object is accepted. An empty result is skipped, just like
        // null.
        if (value == null) {
            return;
        }
        String s = value.toString();
        if (s.isEmpty()) {
            return;
        }
        params.put(key, s);
    }
}
