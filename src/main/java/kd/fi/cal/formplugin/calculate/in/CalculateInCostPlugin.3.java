package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * Form plugin for hand-maintained inbound costs. It keeps each row's material cost, processing
 * cost, unit costs and actual cost consistent with each other, and resets dependent filters when a
 * filter field changes.
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {
    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";
    private String BASEQTY = "baseqty";
    private String UNITMATERIALCOST = "unitmaterialcost";
    private String MATERIALCOST = "materialcost";
    private String FEE = "fee";
    private String UNITPROCESSCOST = "unitprocesscost";
    private String PROCESSCOST = "processcost";
    // 成本金额精度
    private String AMT_PRECISION = "amtPrecision";
    private String CALORG = "calorgfilter";
    private String COSTACCOUNT = "costaccountfilter";
    private String LOCATUINFILTER = "locationfilter";
    private String WAREHOUSE = "warehousefilter";
    private String MATERIALFROM = "materialfrom";
    private String BIZTYPE = "biztypefilter";
    private String YEAR = "year";
    private String PERIOD_NUM = "periodnum";
    private String STORAGEORGUNITFILTER = "storageorgunitfilter";
    private String BILLTYPE = "billtypefilter";
    private String BDBIZTYPE = "bdbiztypefilter";
    private String INVSCHEME = "invschemefilter";
    private String COSTSUBELEMENT = "costsubelementfilter";
    private String[] FIX_COL = {"material", "baseunit"};
    private static String GROUP_COL_ALL = "group_key_all";
    private static String CACHE_DIFF_COL = "cache_diff_col";

    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);

    /**
     * 获取行集合的数据包
     */
    private List<Map<String, Object>> getMapFromDyObCo(DynamicObjectCollection entryRows) {
        List<Map<String, Object>> parms = new ArrayList<>(16);

        // The page cache may hold the configured group columns as a JSON string array. If the
        // value is empty, the set stays empty and only the configured extra fields are read.
        String serialVal = this.getPageCache().get(GROUP_COL_ALL);
        Set<String> allGroupKeysSet = new HashSet<>();
        if (!StringUtils.isEmpty(serialVal)) {
            String[] allGroupKeys = SerializationUtils.fromJsonString(serialVal, String[].class);
            allGroupKeysSet = new HashSet<>(Arrays.asList(allGroupKeys));
        }

        Map<String, Set<String>> diffCols = new HashMap<>();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        // rowIndex here is the position in entryRows, counted from 0. It is not the row's index in
        // the grid.
        int i = 0;
        for (DynamicObject dynamicObject : entryRows) {
            Map<String, Object> map = new HashMap<>();
            map.put("rowIndex", i++);
            // The calculation org and cost account come from the header filters and are copied
            // into every row map. Both filters must be filled in before this runs.
            map.put("calorg", ((DynamicObject) this.getModel().getValue(CALORG)).getPkValue());
            map.put("costaccount", ((DynamicObject) this.getModel().getValue(COSTACCOUNT)).getPkValue());
            // Every row must carry a material, because this field has no null check. Other empty
            // base data fields are sent as 0L, while lot is passed through as stored.
            map.put("material", ((DynamicObject) dynamicObject.get("material")).getPkValue());
            map.put("materialGroup", dynamicObject.get("material.group") == null ? 0l : ((DynamicObject) dynamicObject.get("material.group")).getPkValue());
            map.put("owner", dynamicObject.get("owner") == null ? 0l : ((DynamicObject) dynamicObject.get("owner")).getPkValue());
            map.put("storageorgunit", dynamicObject.get("storageorgunit") == null ? 0l : ((DynamicObject) dynamicObject.get("storageorgunit")).getPkValue());
            map.put("warehouse", dynamicObject.get("warehouse") == null ? 0l : ((DynamicObject) dynamicObject.get("warehouse")).getPkValue());
            map.put("location", dynamicObject.get("location") == null ? 0l : ((DynamicObject) dynamicObject.get("location")).getPkValue());
            map.put("assist", dynamicObject.get("assist") == null ? 0l : ((DynamicObject) dynamicObject.get("assist")).getPkValue());
            map.put("lot", dynamicObject.get("lot"));
            map.put("project", dynamicObject.get("project") == null ? 0l : ((DynamicObject) dynamicObject.get("project")).getPkValue());

            // The group columns that are not already fixed keys of the map are worked out once, on
            // the first row, and reused for every later row.
            if (!diffCols.containsKey(CACHE_DIFF_COL)) {
                // fixCols is taken from the map before any extra field is added, so it holds only
                // the standard keys put above.
                Set<String> fixCols = new HashSet<>(map.keySet());
                allGroupKeysSet.removeAll(fixCols);
                diffCols.put(CACHE_DIFF_COL, allGroupKeysSet);
            }
            // Adding the group columns again on each row has no effect after the first row,
            // because the target is a set.
            exFieldSet.addAll(diffCols.get(CACHE_DIFF_COL));

            if(!exFieldSet.isEmpty()){
                for (String exField : exFieldSet){
                    try {
                        Object exFieldValue = null;
                        // A base data value is sent as its primary key. Any other value is sent as
                        // stored. get throws when the row has no field by this name.
                        if(dynamicObject.get(exField) instanceof DynamicObject){
                            exFieldValue = dynamicObject.getDynamicObject(exField).getPkValue();
                        }else{
                            exFieldValue = dynamicObject.get(exField);
                        }
                        map.put(exField, exFieldValue);
                    }catch (Exception e){
                        //查找报错字段页面
                        String name = "";
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
                        if(dataEntityType != null){
                            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                            if(allFields != null){
                                IDataEntityProperty dataEntityProperty = allFields.get(exField);
                                if(dataEntityProperty != null){
                                    name = dataEntityProperty.getName();
                                }
                            }
                        }
                        String format = null;
                        if(StringUtils.isEmpty(name)){
                            format = String.format(ResManager.loadKDString(
                                    "%1$s字段页面未配置。",
                                    "CalculateInCostPlugin_40", "fi-cal-formplugin", new Object[0]), exField);
                        } else {
                            format = String.format(ResManager.loadKDString(
                                    "%1$s(%2$s)字段页面未配置。",
                                    "CalculateInCostPlugin_61", "fi-cal-formplugin", new Object[0]), exField, name);
                        }
                        logger.info("field not found : " + exField + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
                        throw new KDBizException(format);
                    }
                }
            }
            parms.add(map);
        }

        return parms;
    }

    /**
     * 获取选择的行集合的数据包
     */
    private List<Map<String, Object>> getMapSelectFromDyObCo(DynamicObjectCollection entryRows) {
        List<Map<String, Object>> parms = new ArrayList<>(16);
        // rowIndex here is the grid index of each selected row, so the results follow the
        // selection order rather than the order of entryRows.
        int[] indexs = getSelectIndexs("entryentity");
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");

        String serialVal = this.getPageCache().get(GROUP_COL_ALL);
        Set<String> allGroupKeysSet = new HashSet<>();
        if (!StringUtils.isEmpty(serialVal)) {
            String[] allGroupKeys = SerializationUtils.fromJsonString(serialVal, String[].class);
            allGroupKeysSet = new HashSet<>(Arrays.asList(allGroupKeys));
        }

        Map<String, Set<String>> diffCols = new HashMap<>();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        for (int index : indexs) {
            DynamicObject dynamicObject = (DynamicObject) entityColl.get(index);
            Map<String, Object> map = new HashMap<>(16);
            map.put("rowIndex", index);
            map.put("calorg", ((DynamicObject) this.getModel().getValue(CALORG)).getPkValue());
            map.put("costaccount", ((DynamicObject) this.getModel().getValue(COSTACCOUNT)).getPkValue());
            map.put("material", ((DynamicObject) dynamicObject.get("material")).getPkValue());
            map.put("materialGroup", dynamicObject.get("material.group") == null ? 0l : ((DynamicObject) dynamicObject.get("material.group")).getPkValue());
            map.put("owner", dynamicObject.get("owner") == null ? 0l : ((DynamicObject) dynamicObject.get("owner")).getPkValue());
            map.put("storageorgunit", dynamicObject.get("storageorgunit") == null ? 0l : ((DynamicObject) dynamicObject.get("storageorgunit")).getPkValue());
            map.put("warehouse", dynamicObject.get("warehouse") == null ? 0l : ((DynamicObject) dynamicObject.get("warehouse")).getPkValue());
            map.put("location", dynamicObject.get("location") == null ? 0l : ((DynamicObject) dynamicObject.get("location")).getPkValue());
            map.put("assist", dynamicObject.get("assist") == null ? 0l : ((DynamicObject) dynamicObject.get("assist")).getPkValue());
            map.put("lot", dynamicObject.get("lot"));
            map.put("project", dynamicObject.get("project") == null ? 0l : ((DynamicObject) dynamicObject.get("project")).getPkValue());

            if (!diffCols.containsKey(CACHE_DIFF_COL)) {
                Set<String> fixCols = new HashSet<>(map.keySet());
                allGroupKeysSet.removeAll(fixCols);
                diffCols.put(CACHE_DIFF_COL, allGroupKeysSet);
            }
            exFieldSet.addAll(diffCols.get(CACHE_DIFF_COL));
            if(!exFieldSet.isEmpty()){
                // Unlike the full-list method, this has no try/catch. A field that cannot be read
                // surfaces as the raw exception, not as a named business message.
                for (String exField : exFieldSet){
                    Object exFieldValue = null;
                    if(dynamicObject.get(exField) instanceof DynamicObject){
                        exFieldValue = dynamicObject.getDynamicObject(exField).getPkValue();
                    }else{
                        exFieldValue = dynamicObject.get(exField);
                    }
                    map.put(exField, exFieldValue);
                }
            }
            parms.add(map);
        }

        return parms;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // 获取发生变化的字段信息
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        //子成本要素
        DynamicObjectCollection costSubElements = (DynamicObjectCollection)this.getModel().getValue(COSTSUBELEMENT);
        Set<String> costSubEleNumberSet = SubEntityUtil.getSubEleFieldNumSet(costSubElements);

        // Every branch below must reach endInit. The values are set in init mode, and each branch
        // then refreshes the changed cells itself with updateView.
        this.getModel().beginInit();
        if (MATERIALCOST.equals(propertyName) || PROCESSCOST.equals(propertyName)) {
            // 材料费用或加工费发生变化，同步调整单位成本和实际总成本
            BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());
            BigDecimal newCost = (BigDecimal) changeData.getNewValue();
            String unitFileName = MATERIALCOST.equals(propertyName) ? UNITMATERIALCOST : UNITPROCESSCOST;
            this.getModel().setValue(unitFileName, calUnitCostByAct(qty, newCost), rowIndex);

            BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
            // The other cost parts stay as they are, and only the delta goes into the actual cost.
            // Example: actual 100, material cost changed from 60 to 80, so actual becomes 120 and
            // the unit actual cost is recomputed from 120 and the base quantity.
            BigDecimal newActCost = actualCost.subtract((BigDecimal) changeData.getOldValue()).add(newCost);

            this.getModel().setValue(ACTUALCOST, newActCost, rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newActCost), rowIndex);

            this.getModel().endInit();
            getView().updateView(propertyName, rowIndex);
            getView().updateView(unitFileName, rowIndex);
            getView().updateView(ACTUALCOST, rowIndex);
            getView().updateView(UNITACTUALCOST, rowIndex);
        } else if (UNITMATERIALCOST.equals(propertyName) || UNITPROCESSCOST.equals(propertyName)) {
            // 材料单位成本或加工费单位成本发生变化，同步调整对应费用和实际总成本
            BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex).toString());
            BigDecimal newUnitCost = (BigDecimal) changeData.getNewValue();
            // AMT_PRECISION must already be in the page cache. parseInt throws on a missing value.
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));

            String costFileName = UNITMATERIALCOST.equals(propertyName) ? MATERIALCOST : PROCESSCOST;
            // The old cost is read before the cost field is overwritten further down. Swapping
            // that order would subtract the new cost from the actual cost instead of the old one.
            BigDecimal oldCost = (BigDecimal) this.getModel().getValue(costFileName, rowIndex);
            // Example: unit cost 2.345 × qty 3 = 7.035, which at precision 2 with HALF_UP gives
            // 7.04.
            BigDecimal newCost = newUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);

            BigDecimal actualCost = (BigDecimal) this.getModel().getValue(ACTUALCOST, rowIndex);
            BigDecimal newActCost = actualCost.subtract(oldCost).add(newCost);
            this.getModel().setValue(ACTUALCOST, newActCost, rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newActCost), rowIndex);
            this.getModel().setValue(costFileName, newCost, rowIndex);

            this.getModel().endInit();
            getView().updateView(propertyName, rowIndex);
            getView().updateView(costFileName, rowIndex);
            getView().updateView(ACTUALCOST, rowIndex);
            getView().updateView(UNITACTUALCOST, rowIndex);
        } else if (ACTUALCOST.equals(propertyName)){
            //实际总成本变化 =》 材料费用和材料单位成本变化
            BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
            BigDecimal fee = (BigDecimal) this.getModel().getValue(FEE, rowIndex);
            BigDecimal processCost = (BigDecimal) this.getModel().getValue(PROCESSCOST, rowIndex);

            BigDecimal newCost = (BigDecimal) changeData.getNewValue();
            //实际总成本 - 其他费用 - 加工费
            BigDecimal newMatCost = newCost.subtract(fee).subtract(processCost);
            this.getModel().setValue(MATERIALCOST, newMatCost, rowIndex);
            this.getModel().setValue(UNITMATERIALCOST, calUnitCostByAct(qty, newMatCost), rowIndex);
            this.getModel().setValue(UNITACTUALCOST, calUnitCostByAct(qty, newCost), rowIndex);

            this.getModel().endInit();
            getView().updateView(propertyName, rowIndex);
            getView().updateView(UNITACTUALCOST, rowIndex);
            getView().updateView(MATERIALCOST, rowIndex);
            getView().updateView(UNITMATERIALCOST, rowIndex);
        } else if (UNITACTUALCOST.equals(propertyName)){
            //实际单位成本变化 =》 实际总成本
            BigDecimal qty = (BigDecimal) this.getModel().getValue(BASEQTY, rowIndex);
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));

            BigDecimal newUnitCost = (BigDecimal) changeData.getNewValue();
            // Example: unit actual cost 12.5 × qty 4 at precision 2 gives an actual cost of 50.00,
            // and the material cost is then derived from that as above.
            BigDecimal newCost = newUnitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
            this.getModel().setValue(ACTUALCOST, newCost, rowIndex);

            BigDecimal fee = (BigDecimal) this.getModel().getValue(FEE, rowIndex);
            BigDecimal processCost = (BigDecimal) this.getModel().getValue(PROCESSCOST, rowIndex);
            //实际总成本 - 其他费用 - 加工费
            BigDecimal newMatCost = newCost.subtract(fee).subtract(processCost);
            this.getModel().setValue(MATERIALCOST, newMatCost, rowIndex);
            this.getModel().setValue(UNITMATERIALCOST, calUnitCostByAct(qty, newMatCost), rowIndex);

            this.getModel().endInit();
            getView().updateView(propertyName, rowIndex);
            getView().updateView(ACTUALCOST, rowIndex);
            getView().updateView(MATERIALCOST, rowIndex);
            getView().updateView(UNITMATERIALCOST, rowIndex);
        } else if (costSubEleNumberSet.contains(propertyName)) {
            int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
            SubEntityUtil.subEleCostChange(propertyName, changeData, this.getModel(), precision, getView());

            this.getModel().endInit();
        } else{
            if (COSTACCOUNT.equals(propertyName)) {
                costAccountChange();
            } else if (BIZTYPE.equals(propertyName)) {
                // 业务类型改变
                bizTypeChange();
            } else if (YEAR.equals(propertyName) || PERIOD_NUM.equals(propertyName)) {
                // 成本计算期间改变
                periodChange();
            } else if (MATERIALFROM.equals(propertyName)) {
                // 物料来源
                materialFromChange();
            } else if (CALORG.equals(propertyName)) {
                calorgChange();
            } else if(WAREHOUSE.equals(propertyName)){
                // A location belongs to a warehouse, so changing the warehouse clears the chosen
                // location.
                this.getModel().setValue(LOCATUINFILTER, null);
            } else if (BILLTYPE.equals(propertyName)) {
                // The business type and inventory scheme filters depend on the bill type, so both
                // are cleared.
                this.getModel().setValue(BDBIZTYPE, null);
                this.getModel().setValue(INVSCHEME, null);
            } else if (BDBIZTYPE.equals(propertyName)) {
                this.getModel().setValue(INVSCHEME, null);
            } else if (STORAGEORGUNITFILTER.equals(propertyName)) {
                this.getModel().setValue(WAREHOUSE, null);
            } else if (COSTSUBELEMENT.equals(propertyName)) {
                costSubElementChange();
            }

            // changeGroupCol runs after endInit, because it writes mulsumtype through a normal
            // setValue.
            this.getModel().endInit();
            if ("mulsumtype".equals(propertyName)) {
                this.changeGroupCol(e);
            }
        }
    }

    private void costSubElementChange() {
        //限制子要素数量不超过参数配置的上限
        DynamicObjectCollection costSubElements = (DynamicObjectCollection) this.getModel().getValue(COSTSUBELEMENT);
        int costSubElementMaxSize = CalDbParamServiceHelper.getInteger("costsubelement_filter_max_size");
        // A null selection passes. The limit is read from a database parameter each time the
        // filter changes.
        if (costSubElements != null && costSubElements.size() > costSubElementMaxSize) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "子要素数量大于%s，请勾选需要手工维护成本的子要素。",
                    "CalculateInCostPlugin_47", "fi-cal-formplugin", new Object[0]),
                    costSubElementMaxSize));
        }
    }

    private void changeGroupCol(PropertyChangedArgs e) {
        Object groupCol = this.getModel().getValue("mulsumtype");
        // An empty grouping falls back to cal_material alone, and the method returns before any of
        // the other processing below.
        String groupColValue = (groupCol == null) ? "" : String.valueOf(groupCol);
        if (StringUtils.isEmpty(groupColValue)) {
            List<String> groupChooseValueList = new ArrayList<>();
            groupChooseValueList.add("cal_material");
            String chosenGroupCol = getGroupColJson(groupChooseValueList);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
            return;
        }

        Set<String> groupChooseValueList = new HashSet<>(16);
        // The stored value is comma separated. Blank items are dropped, and repeats collapse
        // because the target is a set.
        String[] split = groupColValue.split(",");
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                groupChooseValueList.add(s);
            }
        }

        List<String> comboItemCols = new ArrayList<>();
        String[] settingGroupCols = CommonSettingHelper.getGroupCol();
        List<String> allCols = new ArrayList<>(Arrays.asList(settingGroupCols));
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord");
        // The candidate columns are header base data or text fields of cal_costrecord, plus base
        // data, text or combo fields of its entry entity, but only those listed in the configured
        // group columns.
        for(IDataEntityProperty pro : entitytype.getProperties()){
            if(pro instanceof BasedataProp || pro instanceof TextProp) {
                String proName = pro.getName();
                if(allCols.contains(proName)) {
                    comboItemCols.add(proName);
                }
            }
        }
        EntityType entryentity = (EntityType) entitytype.getAllEntities().get("entry");
        for(IDataEntityProperty pro : entryentity.getProperties()){
            if(pro instanceof BasedataProp || pro instanceof TextProp || pro instanceof ComboProp ) {
                String proName = pro.getName();
                if(allCols.contains(proName)) {
                    comboItemCols.add(proName);
                }
            }
        }

        //排列默认的字段显示,补齐
        checkAndRefreshGroupCol(groupChooseValueList, comboItemCols);

        //去掉固定字段
        groupChooseValueList.removeAll(new ArrayList<>(Arrays.asList(FIX_COL)));
        //移除的项
        List<String> currentRemove = removeInfo(e);
        addStorageInfo(groupChooseValueList);
        if (!currentRemove.isEmpty()) {
            removeStorageInfo(currentRemove, groupChooseValueList);
        }
        addOwnerInfo(groupChooseValueList);
        if (!currentRemove.isEmpty()) {
            removeOwnerInfo(currentRemove, groupChooseValueList);
        }
        // cal_material is added after all removals, so it is always part of the saved grouping.
        groupChooseValueList.add("cal_material");
        String chosenGroupCol = getGroupColJson(groupChooseValueList);
        this.getModel().setValue("mulsumtype", chosenGroupCol);
        // The same value is written to the model and to the page cache under the mulsumtype key.
        this.getPageCache().put("mulsumtype", chosenGroupCol);
    }
}
