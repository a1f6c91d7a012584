package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class ExpBillCostPlugin extends SchemeSettingPlugin implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {


    private String  UNITACTUALCOST = "unitactualcost";
    private String BASEQTY = "baseqty";
    private String ENTRYENTITY = "entryentity";
    private Map<String, DynamicObject> ownerMap = new HashMap<>();
    private String COSTACCOUNT = "costaccount";  //成本核算维度
    private String BILLSTATUS = "billstatus";    //单据状态
    private String ACCOUNTTYPE = "accounttype";  //核算类型
    private String COSTSUBELEMENT = "costsubelementfilter";//成本子要素
    private String GATHERDATAMAP = "gatherDataMap";
    private boolean falseValue = false;

    /**
     * 将汇总数据集加载到单据体，并缓存单据体分录ID与行位置的对应关系
     */
    private void loadRowData(DataSet gatherDataset) {
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // Change events are held back while the entry is rebuilt in bulk. endInit must run before
        // updateView.
        this.getModel().beginInit();
        DataEntityPropertyCollection dataEntity = model.getEntryEntity("entryentity").getDynamicObjectType().getProperties();
        model.deleteEntryData(ENTRYENTITY);
        TableValueSetter vs = getTableValueSetter();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        //来自于成本核算维度cal_bd_costaccount
        DynamicObject info = this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(info.getPkValue(), "cal_bd_costaccount");
        // 核算维度和现在的多维度
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();

        // Joins the divide basis with the multi-dimension string, splits on commas, drops blanks
        // and removes duplicates. For example "a,b" and "b,c" give {a,b,c}.
        Set<String> costRecordDim = Stream.of((divStr + "," + calDimensionStr).split(","))
                .filter(s -> !kd.bos.util.StringUtils.isEmpty(s)).collect(Collectors.toSet());
        Map<String, Integer> ext = new HashMap<>();
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        for (String allField : costRecordDim) {
            // A dimension is added only when cal_costrecord has it, the setter does not already
            // hold it, and the entry has that property. Its index is its position at the moment it
            // is added.
            if (costRecordEntityType.findProperty(allField) != null
                    && !vs.getFields().contains(allField)) {
                if (dataEntity.get(allField) != null) {
                    vs.addField(allField);
                    ext.put(allField, vs.getFields().size() - 1);
                }


            }
        }
        for (String name : exFieldSet) {
            if (costRecordEntityType.findProperty(name) != null
                    && !vs.getFields().contains(name)) {
                if (dataEntity.get(name) != null) {
                    vs.addField(name);
                    ext.put(name, vs.getFields().size() - 1);
                }
            }
        }

        // 查询不合法的bizbillid
        Set<Long> illegalBizBillIds = new HashSet<>(16);
        boolean isMoveOrFIFO = false;
        Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
        String[] accountTypes = (String[]) map.get(ACCOUNTTYPE);
        String estimateSettingStr = this.getView().getPageCache().get("estimateSetting");
        // When no estimateSetting value is cached, this is false.
        Boolean estimateSetting = Boolean.valueOf(estimateSettingStr);
        if (accountTypes != null) {
            Set<String> accountTypeValues = new HashSet<>(Arrays.asList(accountTypes));
            if (accountTypeValues.contains(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue())
                    || accountTypeValues.contains(AccountTypeEnum.FIN_FOUT.getValue())) {
                isMoveOrFIFO = true;
                Set<Long> bizBillIds = new HashSet<>(16);
                Map<String, Set<Long>> form2BizbillIdMap = new HashMap<>(16);
                // Reads a copy, so gatherDataset itself is still unread for the row loop below.
                for (Row row : gatherDataset.copy()) {
                    // A missing bizbillid is collected as 0.
                    Long bizbillId = row.getLong("bizbillid") == null ? 0L : Long.parseLong(row.getLong("bizbillid").toString());
                    String bizentityobject = row.getString("bizentityobject");
                    bizBillIds.add(bizbillId);
                    if (StringUtils.isNotEmpty(bizentityobject)) {
                        Set<Long> bizbillids = form2BizbillIdMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(16));
                        bizbillids.add(bizbillId);
                    }
                }
                boolean newGroupModel = AcctGroupModelHelper.isNewGroupModel();
                String selectField;
                if (newGroupModel){
                    selectField = "entryentity.calentryid";
                } else{
                    selectField = "entryentity.billentryid";
                }
                DataSet dataSet = null;
                // 业务分组模式
                if (AcctGroupModelHelper.isBizGroupModel()){
                    dataSet = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(form2BizbillIdMap);
                    // Only type '1' records are kept, and the column is renamed to
                    // entryentity.calentryid so it can be read by that name below.
                    dataSet = dataSet.filter("type = '1'").select("calentryid as entryentity.calentryid");
                } else {
                    String tableName = newGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";
                    QFilter[] q = {new QFilter("entryentity.bizbillid", "in", bizBillIds), new QFilter("entryentity.type", "=", "1")};
                    dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), tableName, selectField, q, null);
                }
                for (Row row : dataSet) {
                        illegalBizBillIds.add(row.getLong(selectField));
                }
            }
        }



        Map<String,Integer> gaterhMap = new HashMap<>(50);
        Row row = null;
        int rowIndex=0;
        RowMeta costRecordRowMeta = gatherDataset.getRowMeta();
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT).getLong("id"));

        while (gatherDataset.hasNext()) {
            row = gatherDataset.next();
            // Skipping is tested before the row reaches the setter, so excluded rows get neither
            // an entry row nor a map position.
            if (isMoveOrFIFO && illegalBizBillIds.contains(row.getLong("entry.calentryid"))) {
                // 跳过非法的情况
                continue;
            }
            // Zero-quantity rows are still added to the entry here. The quantity check below only
            // keeps them out of gaterhMap and leaves rowIndex unchanged.
            loadRowData(row, vs, estimateSetting, ext, costRecordRowMeta, dataEntity, isCostRecordDetail);
            int rowCount = vs.getCount();
            // Every 1000 accumulated rows are written to the entry in one batch, and a fresh
            // setter is started.
            if (rowCount >= 1000) {
                //来批量表体添加
                model.batchCreateNewEntryRow(ENTRYENTITY, vs);
                // The setter is rebuilt after each flush. The extra fields are re-added from the
                // same two sets in the same order, so the positions saved in ext stay valid for
                // later batches.
                vs = getTableValueSetter();
                for (String allField : costRecordDim) {
                    if (costRecordEntityType.findProperty(allField) != null
                            && !vs.getFields().contains(allField)) {
                        if (dataEntity.get(allField) != null) {
                            vs.addField(allField);
                        }
                    }
                }
                for (String name : exFieldSet) {
                    if (costRecordEntityType.findProperty(name) != null
                            && !vs.getFields().contains(name)) {
                        if (dataEntity.get(name) != null) {
                            vs.addField(name);
                        }
                    }
                }
            }
            BigDecimal baseqty = row.getBigDecimal("entry.baseqty");
            //数量为零的数据不记录行位置
            if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            //单据体EntityID 与行所在位置集合
            String gatherKey = row.getString("entry.id");
            gaterhMap.put(gatherKey,rowIndex);
            rowIndex++;
        }
        int rowCount=vs.getCount();
        if(rowCount>0){
            model.batchCreateNewEntryRow(ENTRYENTITY,vs);
        }
        this.getModel().endInit();

        // Saves the entry id to row position map under gatherDataMap. Only rows with non-zero
        // quantity are keys.
        this.getPageCache().put(GATHERDATAMAP, SerializationUtils.toJsonString(gaterhMap));

        this.getView().updateView("entryentity");
    }



    private TableValueSetter getTableValueSetter() {
        // 定义表格设置器，指定要导入的单据体字段
        TableValueSetter vs = new TableValueSetter();
        vs.addField("billtype");//单据类型
        vs.addField("billno");//单据编号
        vs.addField("biztype");//业务类型
        vs.addField("bizdate");//交易日期
        vs.addField("bookdate");//会计日期
        vs.addField("isinitbill");//是否初始化数据
        vs.addField("storageorgunit");//核算组织
        vs.addField("material");//物料
        vs.addField("materialentry");//物料基础资料
        vs.addField("materialid");//物料基础资料ID
        vs.addField("materialname");//物料名称
        vs.addField("ownertype");//货主类型
        vs.addField("owner");//货主
        vs.addField("auxproperty");//辅助属性
        vs.addField("lot");//批号
        vs.addField("project");//项目
        vs.addField("ispresent");//是否赠品
        vs.addField("warehouse");//仓库
        vs.addField("location");//库位
        vs.addField("baseunit");//基本单位
        vs.addField(BASEQTY);//数量
        Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
        String billStatus = (String) map.get(BILLSTATUS);
        String[] accountType = (String[]) map.get(ACCOUNTTYPE);
        vs.addField("actualcost");//金额
        //如果存在标准成本方案，则标准成本显示
        List<String> container = new ArrayList<>(16);
        // Standard cost columns appear only when STANDARDCOST is among the chosen account types.
        // loadRowData applies the same test so the columns stay aligned.
        if (getChosenAccountType(container).contains(AccountTypeEnum.STANDARDCOST.getValue())) {
            vs.addField("unitstandardcost");//标准成本
            vs.addField("standardcost");//标准成本金额
        }
        // This condition must match the one in loadRowData, or every later column shifts.
        if (billStatus != null || (accountType != null && accountType.length != 0)) {
            vs.addField("calaccounttype");//核算类型
        }
        vs.addField(UNITACTUALCOST);//单位成本
        vs.addField("unitmaterialcost");//单位材料成本
        vs.addField("materialcost");//材料成本
        vs.addField("unitfee");//单位费用
        vs.addField("fee");//费用
        vs.addField("unitprocesscost");//单位加工费
        vs.addField("processcost");//加工费

        //成本子要素
        DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        // Each sub-element adds a unit cost column and a cost column, named by its number.
        for(DynamicObject costSubElement:costSubElements){
            DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
            String subEleNum = info.getString("number");
            vs.addField(subEleNum+"_unitcost");
            vs.addField(subEleNum+"_cost");
        }
        //隐藏字段
        vs.addField("entryid");//单据分录ID
        vs.addField("costrecordid");//成本核算单ID
        vs.addField("costaccountid");//核算维度ID
        vs.addField("bizentryid");//业务单据分录ID
        vs.addField("ownernumber");//货主编码
        vs.addField("warehousenumber");//仓库编码
        vs.addField("locationnumber");//库位编码
        vs.addField("storageorgunitnumber");//核算组织编码
        vs.addField("calbillstatus");//核算单状态
        vs.addField("bizentityobject");// 单据标识
        vs.addField("bizbillid");// 业务单据ID
        vs.addField("costrecordhead");// 成本记录单头
        vs.addField("costrecordentry");// 成本记录分录
        vs.addField("isclwf");// 在途控制
        vs.addField("isfpwf");
        vs.addField("wbs");// WBS
        vs.addField("profitcenter");// 利润中心

        return vs;
    }

    /**
     * Returns a new list of the chosen account types. When none are set, the list passed in is
     * returned unchanged.
     */
    private List<String> getChosenAccountType(List<String> container){
        // 获取已选的核算类型，未选时返回传入的容器
        Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
        String[] accountType = (String[]) map.get(ACCOUNTTYPE);
        if (accountType != null){
            container = new ArrayList<>(Arrays.asList(accountType));
        }
        return container;
    }

    /**
     * Fills one row in exactly the field order built by getTableValueSetter: the fixed columns
     * first, then the optional standard cost and calaccounttype columns, then sub-element pairs,
     * hidden fields, and finally the extra dimension fields at the positions held in ext. Any
     * field added, removed or reordered there must change here in step, or values land in the
     * wrong columns.
     */
    private void loadRowData(Row row, TableValueSetter vs, Boolean estimateSetting, Map<String, Integer> ext, RowMeta costRecordRowMeta, DataEntityPropertyCollection dataEntity, boolean isCostRecordDetail) {
        String biztype = getBizType(row);
        List<String> fields = vs.getFields();
        Object[] container = new Object[fields.size()];
        int index=0;
        container[index++] = row.get("billtype");//单据类型
        container[index++] = row.get("billno");//单据编号
        container[index++] = biztype;//业务类型
        container[index++] = row.get("bizdate");//交易日期
        container[index++] = row.get("bookdate");//会计日期
        container[index++] = row.get("isinitbill");//是否初始化数据
        container[index++] = row.get("storageorgunit.id");//组织
        container[index++] = row.get("materialnumber");//物料
        container[index++] = row.get("entry.material.id");//物料 ID
        container[index++] = row.get("entry.material.id");//物料基础资料ID
        container[index++] = row.get("entry.material.name");//物料名称
        container[index++] = row.get("entry.ownertype");//货主类型
        container[index++] = getOwnerByCache(row.getLong("ownerid"), "name");//货主
        container[index++] = row.get("entry.assist");//辅助属性
        container[index++] = row.get("lot");//批号
        container[index++] = row.get("entry.project");//项目
        container[index++] = row.get("entry.ispresent");//是否赠品
        container[index++] = row.get("entry.warehouse.id");//仓库
        container[index++] = row.get("entry.location.id");//库位
        container[index++] = row.get("entry.baseunit.id");//基本单位
        BigDecimal qty = row.getBigDecimal("entry.baseqty");
        container[index++] = qty;//数量
        Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
        String billStatus = (String) map.get(BILLSTATUS);
        String[] accountType = (String[]) map.get(ACCOUNTTYPE);
        container[index++] = row.getBigDecimal("entry.actualcost");//金额
        List<String> chosenAccountType = new ArrayList<>(16);
        if (getChosenAccountType(chosenAccountType).contains(AccountTypeEnum.STANDARDCOST.getValue())) {
            container[index++] = row.getBigDecimal("unitstandardcost");//单位标准成本
            container[index++] = row.getBigDecimal("standardcost");//标准成本金额
        }
        if (billStatus != null || (accountType != null && accountType.length != 0)) {
            container[index++] = row.get("calaccounttype");//核算类型
        }
        BigDecimal unitActualCost = row.getBigDecimal("entry.unitactualcost");
        // 单位成本
        container[index++] = unitActualCost;
        BigDecimal materialCost = row.getBigDecimal("entry.materialcost");
        BigDecimal fee = row.getBigDecimal("entry.fee");
        BigDecimal processCost = row.getBigDecimal("entry.processcost");
        BigDecimal unitMatCost = BigDecimal.ZERO;
        BigDecimal unitFee = BigDecimal.ZERO;
        BigDecimal unitProcessCost = BigDecimal.ZERO;
        // Unit costs are derived only for non-zero quantity, rounded to 10 places half-up. For
        // example, a material cost of 10 and a quantity of 3 give 3.3333333333. When quantity is
        // zero they stay 0.
        if(qty.compareTo(BigDecimal.ZERO) != 0){
            unitMatCost = materialCost.divide(qty,10, RoundingMode.HALF_UP);
            unitFee = fee.divide(qty,10, RoundingMode.HALF_UP);
            unitProcessCost = processCost.divide(qty,10, RoundingMode.HALF_UP);
        }
        // 非成本构成明细时直接取分录上的单位成本
        if (!isCostRecordDetail){
            unitMatCost = row.getBigDecimal("entry.unitmaterialcost");
            unitFee = row.getBigDecimal("entry.unitfee");
            unitProcessCost = row.getBigDecimal("entry.unitprocesscost");
        }
        container[index++] = unitMatCost;//单位材料成本
        container[index++] = materialCost;
        container[index++] = unitFee;//单位费用金额
        container[index++] = fee;
        container[index++] = unitProcessCost;//单位加工费
        container[index++] = processCost;

        //成本子要素
        DynamicObjectCollection costSubElements = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
        for(DynamicObject costSubElement:costSubElements){
            DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
            String subEleNum = info.getString("number");
            // The row is expected to carry columns named by the sub-element number and by
            // number_unitcost.
            BigDecimal subCost = row.getBigDecimal(subEleNum);
            BigDecimal unitSubCost = row.getBigDecimal(subEleNum+"_unitcost");
            container[index++] = unitSubCost;
            container[index++] = subCost;
        }
        // 隐藏字段
        container[index++] = row.get("entry.id");//单据体 ID
        container[index++] = row.get("id");//成本核算单 ID
        container[index++] = row.get("costaccount.id");//核算维度 ID
        container[index++] = row.get("entry.bizbillentryid");//业务单据体 ID
        container[index++] = getOwnerByCache(row.getLong("ownerid"), "number");//货主编码
        container[index++] = row.get("warehousenumber");//仓库编码
        container[index++] = row.get("locationnumber");//库位编码
        container[index++] = row.get("storageorgunitnumber");//核算组织编码
        container[index++] = row.get("calbillstatus");//核算单状态
        container[index++] = row.get("bizentityobject");// 单据标识
        container[index++] = row.get("bizbillid");// 业务单据ID
        container[index++] = row.get("id");// 成本记录单头
        container[index++] = row.get("entry.id");// 成本记录分录
        // 是否在途
        Object wfbizbillentryid = row.get("wfbizbillentryid");
        // isclwf is true whenever the row has a wfbizbillentryid.
        if (wfbizbillentryid != null) {
            container[index++] = true;
        } else{
            container[index++] = false;
        }
        // 有暂估设置时为否，否则按是否存在源头分录判断
        if (estimateSetting){
            container[index++] = false;
        } else{
            Object ancestorentryid = row.get("entry.ancestorentryid");
            if (ancestorentryid != null) {
                container[index++] = true;
            } else{
                container[index++] = false;
            }
        }
        container[index++] = row.get("wbs");// WBS
        container[index++] = row.get("profitcenter");// 利润中心

        for(Map.Entry<String, Integer> entry:ext.entrySet()){
            Integer curIndex = entry.getValue();
            String key = entry.getKey();
            List<String> fieldNames = Arrays.stream(costRecordRowMeta.getFieldNames()).collect(Collectors.toList());
            // An extra field is filled only when the gathered row has that column and the entry
            // has the property. Otherwise its slot stays null.
            if (vs.getFields().contains(key) && fieldNames.contains(key)) {
                // 仅填充单据体中存在的字段
                if (dataEntity.get(key) != null){
                    container[curIndex]=  row.get(key);
                }
            }
        }
        vs.addRow(container);
    }

    private String getBizType(Row row) {
        //单据类型
        String biztype = row.get("calbilltype").toString();
        // IN and OUT become localized labels. Any other value is shown as it is.
        biztype = biztype.equals("IN") ? ResManager.loadKDString("入库" , "ExpBillCostPlugin_8" , "fi-cal-formplugin" , new Object[0])
                : (biztype.equals("OUT") ? ResManager.loadKDString( "出库" , "ExpBillCostPlugin_9" , "fi-cal-formplugin" , new Object[0]) : biztype);
        return biztype;
    }

    /**
     * 根据缓存获取对应的货主id值<br>
     * 避免多次调用{@link BusinessDataServiceHelper#loadSingle}影响性能
     */
    private long getOwnerByCache(Long ownerid, String colName) {
        if (null == ownerid || ownerid == 0) {
            return 0;
        } else {
            final String ownerkey = ownerid.toString();
            DynamicObject owner = ownerMap.get(ownerkey);
            if (null == owner) {
                owner = BusinessDataServiceHelper.loadSingle(ownerid, "bos_org", "id,name,number");
                ownerMap.put(ownerkey, owner);
            }
            return owner.getLong("id");
        }
    }

    /**
     * 传进f7 名称 添加监听
     * @param form 表单插件
     * @param f7Name f7 名称
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        for (String name : f7Name) {
            BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(name);
            // Names with no control on the view are skipped.
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取核算组织和核算维度默认值
        this.initCalorgAndCostAccount();
        setCommonFs();
        // 默认展开过滤面板
        ((Container)this.getControl("filterpanel")).setCollapse(this.falseValue);
        this.getModel().setValue("islessprice", '1');
    }
}
