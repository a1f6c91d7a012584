package kd.fi.cal.formplugin.calculate.in;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {
    //组合键
    private String GATHERKEY = "gatherid";
    private String sumType = null;
    private String UNITACTUALCOST = "unitactualcost";// 单位实际成本
    private String ACTUALCOST = "actualcost"; // 实际成本
    private String BASEQTY = "baseqty"; // 基本单位数量
    private String UNITMATERIALCOST = "unitmaterialcost";// 单位材料
    private String MATERIALCOST = "materialcost";// 材料成本
    private String UNITFEE = "unitfee";// 单位费用
    private String FEE = "fee";// 费用
    private String UNITPROCESSCOST = "unitprocesscost";// 单位加工费
    private String PROCESSCOST = "processcost";// 加工费

    private String ISOMINBILLTYPE = "isominbilltype";
    private String BILLTYPE = "billtypefilter";
    private String COSTSUBELEMENT = "costsubelementfilter";
    //固定钉住列
    private String[] FIX_COL = {"material", "baseunit"};
    private static String REAL_COLS = "realCols";
    private static String CALRANGE = "calrange";
    private static String GROUP_COL_ALL = "group_key_all";

    private List<String> extendFields = new ArrayList<>(16);

    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);


    /**
     * 查询以后，加载gridPanl对象
     **/
    private String loadRowData(Row row, int rowIndex, int pricePrecision, boolean isCostRecordDetail, DynamicObjectCollection costSubElements) {

        // The summary type comes from the page cache here, while the other builders read
        // mulsumtype from the model. The two must agree or the written columns differ from the
        // grouping columns.
        sumType = this.getPageCache().get("mulsumType");

        // This is a List, unlike the Set used in getGatherFieldsNew, so a column that arrives
        // twice is written twice.
        List<String> chosenGroupCol = new ArrayList<String>();

        boolean isGroup = false;
        //当汇总方式选择了‘成本对象组’
        if (!StringUtils.isEmpty(sumType)) {
            String[] split = sumType.split(",");
            for (String s : split) {
                if (!StringUtils.isEmpty(s)) {
                    if ("cal_group".equals(s)) {
                        //获取成本对象组合字段
                        String[] divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                        chosenGroupCol.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                        isGroup = true;
                    }
                    if ("cal_material".equals(s)) {
                        chosenGroupCol.addAll(new ArrayList(Arrays.asList(FIX_COL)));
                    }
                    chosenGroupCol.add(s);
                }
            }
            if (!chosenGroupCol.isEmpty()) {
                // removeUnnecessary runs before calrange is added, so calrange is never filtered
                // by it. The cal_material and cal_group tokens are only markers and are removed
                // afterwards.
                this.removeUnnecessary(chosenGroupCol);
                if (isGroup) {
                    chosenGroupCol.add(CALRANGE);
                }
                chosenGroupCol.remove("cal_material");
                chosenGroupCol.remove("cal_group");
            }

        }
        if (!chosenGroupCol.isEmpty()) {
            String curField = null;
            Object curValue = null;
            //为行列数据赋值
            try {
                for (String s : chosenGroupCol) {
                    curField = s;
                    curValue = row.get(s);
                    // The owner type column is written before owner itself, so the owner value is
                    // assigned after its type is already on the row.
                    if ("owner".equals(s)) {
                        getModel().setValue("ownertype", row.get("ownertype"), rowIndex);
                    }
                    this.getModel().setValue(s, row.get(s), rowIndex);
                }
            } catch (Exception e) {
                String name = "";
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
                if (dataEntityType != null) {
                    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                    if (allFields != null) {
                        IDataEntityProperty dataEntityProperty = allFields.get(curField);
                        if (dataEntityProperty != null) {
                            name = dataEntityProperty.getDisplayName() == null ? "" : dataEntityProperty.getDisplayName().getLocaleValue();
                        }
                    }
                }
                String format;
                if (StringUtils.isEmpty(name)) {
                    format = String.format(ResManager.loadKDString("%1$s字段页面未配置。", "CalculateInCostPlugin_40", "fi-cal-formplugin"), curField);
                } else {
                    format = String.format(ResManager.loadKDString("%1$s(%2$s)字段页面未配置。", "CalculateInCostPlugin_61", "fi-cal-formplugin"), curField, name);
                }
                logger.info("field not found : " + curField + " : " + curValue + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDBizException(format);
            }
        }
        BigDecimal baseQty = row.getBigDecimal("entry.baseqty");
        this.getModel().setValue(BASEQTY, baseQty, rowIndex);
        // In detail mode the actual cost is read from entry.actualcost instead of being summed
        // from the parts.
        if (isCostRecordDetail) {
            setSubElementCost(row, rowIndex, costSubElements, baseQty, pricePrecision);
        } else {
            BigDecimal materialCost = row.getBigDecimal("entry.materialcost");
            BigDecimal fee = row.getBigDecimal("entry.fee");
            BigDecimal processCost = row.getBigDecimal("entry.processcost");
            this.getModel().setValue(MATERIALCOST, materialCost, rowIndex);
            this.getModel().setValue(FEE, fee, rowIndex);
            this.getModel().setValue(PROCESSCOST, processCost, rowIndex);
            BigDecimal manufactureCost = row.getBigDecimal("entry.manufacturecost");
            BigDecimal resource = row.getBigDecimal("entry.resource");
            // Actual cost is the sum of five parts. For example, material 100, fee 20, process 30,
            // manufacture 0 and resource 0 give 150.
            BigDecimal actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
            this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);

            BigDecimal unitMaterialCost = BigDecimal.ZERO;
            BigDecimal unitFee = BigDecimal.ZERO;
            BigDecimal unitProcessCost = BigDecimal.ZERO;
            BigDecimal unitCost = BigDecimal.ZERO;
            // A zero base quantity leaves every unit cost at zero instead of dividing by zero.
            if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
                // Unit values are rounded half-up to the price precision. For example, 150 / 4 at
                // precision 2 is 37.50, and 10 / 3 is 3.33.
                unitMaterialCost = materialCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
                unitFee = fee.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
                unitProcessCost = processCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
                unitCost = actualCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
            }
            this.getModel().setValue(UNITMATERIALCOST, unitMaterialCost, rowIndex);
            this.getModel().setValue(UNITFEE, unitFee, rowIndex);
            this.getModel().setValue(UNITPROCESSCOST, unitProcessCost, rowIndex);
            this.getModel().setValue(UNITACTUALCOST, unitCost, rowIndex);
        }
        this.getModel().setValue(GATHERKEY, row.get("gatherid"), rowIndex);
        // gatherid must be non-null. Its string form is returned as the row's gather key.
        return row.get("gatherid").toString();
    }

    /**
     * 设置成本要素成本
     * @param row
     * @param rowIndex
     * @param costSubElements
     * @param baseQty
     * @param pricePrecision
     */
    private void setSubElementCost(Row row,int rowIndex,DynamicObjectCollection costSubElements,BigDecimal baseQty,int pricePrecision){
        // 从table中获取成本要素值
        for (DynamicObject costSubElement : costSubElements) {
            DynamicObject info = costSubElement.getDynamicObject("fbasedataid");
            String subEleNum = info.getString("number");
            // Each sub-element number names a column produced by the row-to-column step in
            // buildGatherDataNew.
            BigDecimal subEleCost = row.getBigDecimal(subEleNum);
            BigDecimal unitSubEleCost = BigDecimal.ZERO;
            if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
                unitSubEleCost = subEleCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
            }
            // The page must define number + "_cost" and number + "_unitcost" fields for every
            // selected sub-element.
            this.getModel().setValue(subEleNum + "_cost", subEleCost, rowIndex);
            this.getModel().setValue(subEleNum + "_unitcost", unitSubEleCost, rowIndex);
        }
        BigDecimal actualCost = row.getBigDecimal("entry.actualcost");
        this.getModel().setValue(ACTUALCOST, actualCost, rowIndex);
        BigDecimal unitActualCost = BigDecimal.ZERO;
        if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
            unitActualCost = actualCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
        }
        this.getModel().setValue(UNITACTUALCOST, unitActualCost, rowIndex);
    }

    private String getConcatStr() {
        StringBuilder retValue = new StringBuilder();
        List<String> gatherFields = this.getGatherFieldsNew();

        for (int i = 0; i < gatherFields.size(); ++i) {
            if (i != 0) {
                retValue.append(",'#',");
            }

            // For fields [a, b] this builds "Cast(a as String),'#',Cast(b as String)". The field
            // order follows the Set iteration in getGatherFieldsNew.
            retValue.append("Cast(").append(gatherFields.get(i)).append(" as String)");
        }

        return retValue.toString();
    }


    private List getGatherFieldsNew() {
        Object groupColVal = this.getModel().getValue("mulsumtype");
        String groupCol = groupColVal == null ? "" : (String) groupColVal;

        //用Set存储防止重复值
        Set<String> gatherKeyList = new HashSet<String>();

        boolean isGroup = false;
        //当汇总方式选择了‘成本对象组’
        if (!StringUtils.isEmpty(groupCol)) {
            String[] split = groupCol.split(",");
            for (String col : split) {
                if (!StringUtils.isEmpty(col)) {
                    if ("cal_group".equals(col)) {
                        //获取成本对象组合字段
                        String[] divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                        gatherKeyList.addAll(new ArrayList<String>(Arrays.asList(divAndDimensionCols)));
                        isGroup = true;
                    }
                    if ("cal_material".equals(col)) {
                        gatherKeyList.addAll(new ArrayList<String>(Arrays.asList(FIX_COL)));
                    }
                    gatherKeyList.add(col);
                }
            }
            if (!gatherKeyList.isEmpty()) {
                this.removeUnnecessary(gatherKeyList);
                if (isGroup) {
                    gatherKeyList.add(CALRANGE);
                }
                gatherKeyList.remove("cal_group");
                gatherKeyList.remove("cal_material");
                // ownertype is dropped from the gather key, although loadRowData still writes it
                // alongside owner.
                gatherKeyList.remove("ownertype");
            }
        }
        return new ArrayList<String>(gatherKeyList);
    }


    /**
     * 设置列是否可见
     */
    private void setCloumnVisible(boolean isCostRecordDetail) {
        boolean isGroup = false;
        //初始化实体类型
        MainEntityType metaInfo = (MainEntityType) EntityMetadataCache.getDataEntityType("cal_in_calculate");
        EntityType entryInfo = (EntityType) metaInfo.getAllEntities().get("entryentity");

        List<String> visibleColList = new ArrayList<>(16);
        Object groupCol = this.getModel().getValue("mulsumtype");
        String chosenGroupCol = groupCol == null ? "" : String.valueOf(groupCol);
        String[] split = chosenGroupCol.split(",");
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                if ("cal_group".equals(s)) {
                    //获取成本对象组合字段
                    String[] divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                    visibleColList.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                    isGroup = true;
                }
                if ("cal_material".equals(s)) {
                    visibleColList.addAll(new ArrayList(Arrays.asList(FIX_COL)));
                }
                visibleColList.add(s);
            }
        }

        // When cal_group is chosen, the visible list is rebuilt from the fixed columns plus the
        // key columns cached under REAL_COLS, and the tokens collected above are discarded.
        // REAL_COLS must already be in the page cache.
        if (isGroup) {
            visibleColList.clear();
            visibleColList.addAll(new ArrayList(Arrays.asList(FIX_COL)));
            String realKeyCols = this.getPageCache().get(REAL_COLS);
            List<String> realKeyColsList = SerializationUtils.fromJsonStringToList(realKeyCols, String.class);
            visibleColList.addAll(realKeyColsList);
        }

        // 为了字段显示出name以及number，要往visibleColList中添加元素
        List<String> curVisibleColList = new ArrayList<>(visibleColList);
        // 是basedataProp属性的名称以及编码添加到visibleColList中
        for (String s : visibleColList) {
            // Base data columns show companion name and number columns, and item-class columns
            // show a companion type column.
            if (entryInfo.findProperty(s) instanceof BasedataProp) {
                curVisibleColList.add(s.concat("name"));
                curVisibleColList.add(s.concat("number"));
            }
            if (entryInfo.findProperty(s) instanceof ItemClassProp) {
                curVisibleColList.add(s.concat("type"));
            }
        }

        curVisibleColList.add(UNITACTUALCOST);
        curVisibleColList.add(UNITMATERIALCOST);
        curVisibleColList.add(MATERIALCOST);
        curVisibleColList.add(UNITFEE);
        curVisibleColList.add(FEE);
        curVisibleColList.add(UNITPROCESSCOST);
        curVisibleColList.add(PROCESSCOST);

        String[] visibleCols = curVisibleColList.toArray(new String[0]);
        // Columns are shown first and the unmatched ones are hidden last, so hiding wins when a
        // column is in both lists.
        this.getView().setVisible(Boolean.TRUE, visibleCols);

        String extendField = this.getPageCache().get("setVisibleFields");
        // This local list hides the extendFields member. The visible extend columns come only from
        // the setVisibleFields cache entry.
        List<String> extendFields = new ArrayList<>(16);
        if (extendField != null) {
            extendFields = (List<String>) SerializationUtils.fromJsonString(extendField, ArrayList.class);
        }
        if (!extendFields.isEmpty()) {
            String[] extendCloumn = new String[extendFields.size()];
            for (int i = 0; i < extendFields.size(); i++) {
                extendCloumn[i] = extendFields.get(i);
            }
            this.getView().setVisible(Boolean.TRUE, extendCloumn);
        }

        //获得不符合的汇总项
        List fields = this.getUnEnableColumnBySumTypeNew(visibleColList, isCostRecordDetail);
        //遍历不符合的汇总项，设置列不可见
        String[] f = new String[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            f[i] = fields.get(i).toString();
        }
        this.getView().setVisible(Boolean.FALSE, f);
    }



    /**
     * 根据汇总项，遍历实体
     * 获得除去汇总项以外的实体SID，用于控制列的是否显示
     *
     * @param chosenGroups 已选择的汇总项
     * @return List
     */
    private List<String> getUnEnableColumnBySumTypeNew(List<String> chosenGroups, boolean isCostRecordDetail) {
        List<String> chosenGroupColList = new ArrayList<>(chosenGroups);
        List<String> unMatchList = new ArrayList<String>();
        List<String> matchReferenceList = new ArrayList<String>();

        // 因为在groupCol中没有原本在实体中存在的字段
        chosenGroupColList.add("baseqty");
        chosenGroupColList.add("unitactualcost");
        chosenGroupColList.add("actualcost");

        //初始化实体类型
        MainEntityType metaInfo = (MainEntityType) EntityMetadataCache.getDataEntityType("cal_in_calculate");
        EntityType entryInfo = (EntityType) metaInfo.getAllEntities().get("entryentity");

        for (IDataEntityProperty property : entryInfo.getProperties()) {
            // 不符合的汇总项
            if (!chosenGroupColList.contains(property.getName())) {
                // Only base data, flex, text and item-class properties are hidden. Other property
                // types, such as the numeric cost columns, keep their current visibility.
                if (entryInfo.findProperty(property.getName()) instanceof BasedataProp || entryInfo.findProperty(property.getName()) instanceof FlexProp || entryInfo.findProperty(property.getName()) instanceof TextProp || entryInfo.findProperty(property.getName()) instanceof ItemClassProp) {
                    //如果是基础资料，还需要设置名称和编码字段不可见
                    unMatchList.add(property.getName());
                    if (entryInfo.findProperty(property.getName()) instanceof BasedataProp) {
                        unMatchList.add(property.getName().concat("name"));
                        unMatchList.add(property.getName().concat("number"));
                    }
                    if (entryInfo.findProperty(property.getName()) instanceof ItemClassProp) {
                        unMatchList.add(property.getName().concat("type"));
                    }
                }
            }
            if (chosenGroupColList.contains(property.getName()) && entryInfo.findProperty(property.getName()) instanceof BasedataProp) {

                // 需要设置可见的字段
                matchReferenceList.add(property.getName().concat("name"));
                matchReferenceList.add(property.getName().concat("number"));
            }
        }
        //可见性处理：当case字段属于不可见集合，case对应的name与number字段需从不可见集合中移除
        if (!unMatchList.isEmpty() && !matchReferenceList.isEmpty()) {
            unMatchList.removeAll(matchReferenceList);
        }
        // Besides building the hide list, this step also changes row editability for every current
        // entry row. It therefore has to run after the rows are loaded.
        if (isCostRecordDetail) {
            unMatchList.add(UNITMATERIALCOST);
            unMatchList.add(MATERIALCOST);
            unMatchList.add(UNITFEE);
            unMatchList.add(FEE);
            unMatchList.add(UNITPROCESSCOST);
            unMatchList.add(PROCESSCOST);
            //成本明细情况下单位实际成本、实际成本不能编辑
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                this.getView().setEnable(Boolean.FALSE, i, UNITACTUALCOST, ACTUALCOST);
            }
        } else {
            String ominTypeStr = this.getPageCache().get(ISOMINBILLTYPE);
            boolean isOminBillType = Boolean.parseBoolean(ominTypeStr);
            //可以修改加工费分录行下，单位加工费和加工费是否可编辑设置为true。不可编辑设置成false
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                // Process cost stays editable only when the cached flag is the string "true". A
                // missing flag parses as false.
                this.getView().setEnable(isOminBillType, i, UNITPROCESSCOST, PROCESSCOST);
            }
        }
        return unMatchList;
    }

    /**
     * This returns false when no omin business types are configured. Otherwise it returns true
     * only when every selected bill type's form number is in that set, so an empty bill type
     * selection gives true.
     */
    private boolean checkOminBillType() {
        boolean isOminBillType = Boolean.TRUE;
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection ominBizObjects = setting.getDynamicObjectCollection("ominbiztype");
        if (ominBizObjects != null && !ominBizObjects.isEmpty()) {
            Set<String> ominBizObjectSet = new HashSet<>(ominBizObjects.size());
            for (DynamicObject ominBizObject : ominBizObjects) {
                // The primary key of each configured business object is cast to String, so those
                // keys must be string-typed.
                ominBizObjectSet.add((String) ominBizObject.getDynamicObject("fbasedataid").getPkValue());
            }
            DynamicObjectCollection billTypeDyo = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
            for (DynamicObject billType : billTypeDyo) {
                if (!ominBizObjectSet.contains(billType.getDynamicObject("fbasedataid").getString("billformid.number"))) {
                    isOminBillType = Boolean.FALSE;
                }
            }
            return isOminBillType;
        }
        return Boolean.FALSE;
    }

    private DataSet buildGatherDataNew(DataSet detailDataSet, boolean isCostRecordDetail) {
        Object groupColValue = this.getModel().getValue("mulsumtype");
        String groupCol = groupColValue == null ? "" : (String) groupColValue;
        String[] split = groupCol.split(",");
        Set<String> groupKeyList = new HashSet<String>();
        boolean isGroup = false;
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                groupKeyList.add(s);
                // This tests the accumulated set, not the current token. Once cal_group is in the
                // set, the division and dimension columns are fetched again for every later token,
                // and the Set absorbs the repeats.
                if (groupKeyList.contains("cal_group")) {
                    String[] divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                    groupKeyList.addAll(new ArrayList<String>(Arrays.asList(divAndDimensionCols)));
                    isGroup = true;
                }
                if (groupKeyList.contains("cal_material")) {
                    groupKeyList.addAll(new ArrayList<String>(Arrays.asList(FIX_COL)));
                }
            }
        }

        if (!groupKeyList.isEmpty()) {
            this.removeUnnecessary(groupKeyList);
            if (isGroup) {
                groupKeyList.add(CALRANGE);
            }
            groupKeyList.remove("cal_material");
            groupKeyList.remove("cal_group");
            groupKeyList.add(GATHERKEY);
        }
        // This snapshot is taken before costsubelement is added, and gatherid is removed from it.
        // The key list cached under GROUP_COL_ALL therefore holds only the business grouping
        // columns.
        Set<String> groupKeysForCostPrice = new HashSet<String>(groupKeyList);
        groupKeysForCostPrice.remove(GATHERKEY);
        // In cost-detail mode each cost sub-element is summed as its own row. The regroup by
        // gatherid below then turns those rows into one row per gather key, with one column per
        // element number.
        if (isCostRecordDetail) {
            groupKeyList.add("costsubelement");
        }
        String[] groupKey = groupKeyList.toArray(new String[0]);
        GroupbyDataSet groupbyDataSet;
        String groupKeyAll;
        // This applies when no summary type is chosen. Rows are grouped by material, base unit and
        // gatherid, and only material and base unit are cached as the key columns.
        if (groupKey.length == 0) {
            String[] specialKey = (String[]) ArrayUtils.concatAll(FIX_COL, new String[][]{{this.GATHERKEY}});
            logger.info("calculateInCostPlugin gather key field : {}", (Object) specialKey);
            groupbyDataSet = detailDataSet.groupBy(specialKey);
            groupKeyAll = SerializationUtils.toJsonString(FIX_COL);
        } else {
            logger.info("calculateInCostPlugin gather key field : {}", (Object) groupKey);
            groupbyDataSet = detailDataSet.groupBy(groupKey);
            groupKeyAll = SerializationUtils.toJsonString(groupKeysForCostPrice);
        }
        GroupbyDataSet entrySum = groupbyDataSet.sum("entry.baseqty")
                .sum("entry.actualcost").sum("entry.materialcost")
                .sum("entry.fee").sum("entry.processcost").sum("entry.manufacturecost")
                .sum("entry.resource");

        //成本明细需要把成本要素的行专列
        if (isCostRecordDetail) {
            DynamicObjectCollection costSubElement = this.getModel().getDataEntity().getDynamicObjectCollection(COSTSUBELEMENT);
            Set<String> elementNumSet = this.getElementNumSet(costSubElement);
            // sub_actualcost is summed only here, so it exists only in the detail data set that
            // feeds SubElementRowToColFunction.
            detailDataSet = entrySum.sum("sub_actualcost").finish();
            detailDataSet = detailDataSet.groupBy(new String[]{"gatherid"}).reduceGroup(new SubElementRowToColFunction(detailDataSet.getRowMeta(), elementNumSet));
        } else {
            detailDataSet = entrySum.finish();
        }
        this.getPageCache().put(GROUP_COL_ALL, groupKeyAll);
        return detailDataSet;
    }

    /**
     * This adds every non-empty comma-separated token of dividebasis to keyCols. Null or empty
     * input adds nothing.
     */
    private void getNoneEmpty(Set<String> keyCols, String dividebasis) {
        if (!StringUtils.isEmpty(dividebasis)) {
            String[] split = dividebasis.split(",");
            for (String s : split) {
                if (!StringUtils.isEmpty(s)) {
                    keyCols.add(s);
                }
            }
        }
    }


}
