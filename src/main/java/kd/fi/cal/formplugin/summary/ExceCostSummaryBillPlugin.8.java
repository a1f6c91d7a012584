package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceUncompressHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.calculate.in.MatFromToFilter;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

/**
 * Form plugin that loads calculation-balance rows with their matching cost-adjustment amounts into
 * entryentity and can keep only rows whose period-end quantity and cost disagree.
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener,
    ClickListener, HyperLinkClickListener, ProgresssListener {

    /**
     * Columns taken from the cost-adjustment side of the detail join; getBalCostAdjustFields
     * aliases adjustamt to margin so it lines up with this list.
     */
    private static final String[] fields2 = new String[]{"balanceid","costadjustbillid","costadjustbillno","exportflag","margin"};

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);

    /**
     * 按物料分批构建余额表取数输入；新余额模型且余额数据压缩存储时改为从解压后的明细取数
     */
    private Input[] createBalanceData(Map<Integer, Set<Long>> materialIdMap, List<Object> container,
        QFilter[] filters, String sumType, String balName, boolean costElementByCostAccount, boolean isNewBalance) {
        // One ORM input per material batch, each limited by filters[0] plus that batch's material
        // ids; filters must hold at least one element.
        ArrayList<Input> inputList = new ArrayList<>();
        ArrayList<Input> inputList_compression = new ArrayList<>();

        logger.info("ExceCostSummaryBillPlugin：核算余额表开始并行取数,共"+ materialIdMap.size() + "批");
        for (Map.Entry<Integer, Set<Long>> entry : materialIdMap.entrySet()) {
            QFilter filter = new QFilter("material", "in", entry.getValue());
            inputList.add(new OrmInput(this.getClass().getName(), balName,
                getBalSelectFields(container,sumType,costElementByCostAccount)+",period",
                new QFilter[]{filters[0],filter}));
        }
        // 判断余额数据是否压缩存储
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // Under the new balance model with compressed storage, the per-batch inputs built above
        // are discarded and a single input over the uncompressed detail is returned instead,
        // filtered only by filters[0].
        if (balCompress && isNewBalance) {
            Set<String> otherFields = new HashSet<>();
            otherFields.add("material.group.longnumber");
            otherFields.add("caldimension");
            otherFields.add("calrange");

            List<QFilter> q = new ArrayList<>();
            q.add(filters[0]);
            DataSet balancDataSetDetail = BalanceUncompressHelper.getBalancDataSetDetail(false,false,false, otherFields,q)
                    .select(getBalSelectFields(container,sumType,costElementByCostAccount)+",period");
            // Only detailed summaries apply filters[2], and only when the array is long enough and
            // that slot is set; it is applied as a string expression on the dataset.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType) && filters.length > 2 && filters[2]!= null){
                balancDataSetDetail = balancDataSetDetail.filter(filters[2].toString());
            }
            inputList_compression.add(new DataSetInput(balancDataSetDetail));
            return inputList_compression.toArray(new Input[0]);
        }

        return inputList.toArray(new Input[0]);
    }

    /**
     * 核算调整单
     */
    private Input[] createBalCostAdjustDataNew(boolean costElementByCostAccount, Set<String> dims, QFilter[] qFilter, ExceCostQueryFilterParam param) {
        ArrayList<Input> inputList = new ArrayList<>();
        Long costAccountId;
        Long periodId;
        // Without a param the ids come from the form, so costaccountfilter and periodfilter must
        // both be set or the getPkValue call throws.
        if (param == null){
            costAccountId = (Long)((DynamicObject)this.getModel().getValue("costaccountfilter")).getPkValue();
            periodId = (Long)((DynamicObject)this.getModel().getValue("periodfilter")).getPkValue();
        }else {
            costAccountId = param.getCostAccountId();
            periodId = param.getPeriodId();
        }

        // Only qFilter[1] is passed on, so the array needs at least two elements.
        DataSet costAdjustBill = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount,dims,
            new QFilter[]{qFilter[1]}, costAccountId,periodId,true);
        inputList.add(new DataSetInput(costAdjustBill));
        return inputList.toArray(new Input[0]);
    }

    /**
     * 当期调整单查询条件
     */
    private QFilter getCurPeriodAdjFilter() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject calOrgFilter = dataEntity.getDynamicObject("calorgfilter");
        DynamicObject costAccountFilter = dataEntity.getDynamicObject("costaccountfilter");
        DynamicObject periodFilter = dataEntity.getDynamicObject("periodfilter");
        DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection("storageorgunitfilter");
        DynamicObjectCollection warehouseFilter = dataEntity.getDynamicObjectCollection("warehousefilter");
        DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection("locationfilter");
        String lotFilter = dataEntity.getString("lotfilter");
        DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
        DynamicObjectCollection configuredcodeFilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
        // calorgfilter and costaccountfilter must be set; every other filter below is optional and
        // added only when present.
        QFilter filter = getBaseFilter(calOrgFilter.getLong("id"),costAccountFilter.getLong("id"));
        if (null != storageorgunitFilter && storageorgunitFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
            filter.and(new QFilter("entryentity.storageorgunit", "in", pkSet));
        }
        if (null != warehouseFilter && warehouseFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(warehouseFilter);
            filter.and(new QFilter("entryentity.warehouse", "in", pkSet));
        }
        if (null != locationFilter && locationFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(locationFilter);
            filter.and(new QFilter("entryentity.location", "in", pkSet));
        }
        if (null != periodFilter) {
            filter.and("period", "=", periodFilter.getPkValue());
        }
        // Lots are entered as one string separated by ';', e.g. "L1;L2" becomes an in-filter on
        // {L1, L2}.
        if (StringUtils.isNotEmpty(lotFilter)) {
            String[] split = lotFilter.split(";");
            Set<String> lotSet = new HashSet<>(split.length);
            lotSet.addAll(Arrays.asList(split));
            filter.and("entryentity.lot", "in", lotSet);
        }
        if (null != projectFilter && projectFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(projectFilter);
            filter.and("entryentity.project", "in", pkSet);
        }
        if (null != configuredcodeFilter && configuredcodeFilter.size() >0) {
            Set<Object> pkSet = getMulDataPK(configuredcodeFilter);
            filter.and("entryentity.configuredcode", "in", pkSet);
        }
        DynamicObjectCollection materialFrom =getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        DynamicObject materialTo =getModel().getDataEntity().getDynamicObject("materialto");
        String matProp = "entryentity.material";
        // The material from/to filter is always added, whether or not a material range was
        // entered.
        QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
        filter.and(matFilter);
        return filter;
    }

    private String getBalSelectFields(List<Object> container, String sumType, boolean costElementByCostAccount) {
        String fields = ExceCostHelper.getBalanceFields(false,true,costElementByCostAccount);
        // Detailed summary selects every balance field except currency, e.g. "a,currency,b"
        // becomes "a,b", plus the material group long number and the balance id.
        if (SumTypeEnum.DETAILED.getValue().equals(sumType)){
            StringBuilder sb = new StringBuilder();
            String[] f1 = fields.split(",");
            for (int i = 0; i < f1.length; i++) {
                if(!"currency".equals(f1[i])){
                    if (i != f1.length-1){
                        sb.append(f1[i]).append(",");
                    }else {
                        sb.append(f1[i]);
                    }
                }
            }
            fields = sb.toString();
            return fields+",material.group.longnumber as mal_group_longnumber,id as balanceid";
        }else{
            // container must hold the divide-basis field set at index 0 and the dimension field
            // set at index 1; the dimension set must not be null.
            Set<String> divideContainer = (Set<String>)container.get(0);
            Set<String> dimension = (Set<String>)container.get(1);
            Set<String> divide = new HashSet<>(16);
            if (divideContainer != null && divideContainer.size() > 0){
                divide.addAll(divideContainer);
            }

            String[] calBalanceDimensionFields = fields.split(",");
            Set<String> calBalanceDimension = new HashSet<>(16);
            calBalanceDimension.addAll(Arrays.asList(calBalanceDimensionFields));
            calBalanceDimension.removeAll(divide);
            calBalanceDimension.removeAll(dimension);

            // 移除币别字段
            calBalanceDimension.remove("currency");

            StringBuilder calBalBuilder = new StringBuilder();
            for (String calBalDimension: calBalanceDimension) {
                calBalBuilder.append(calBalDimension).append(",");
            }
            // Drops the trailing comma; this needs at least one balance field left after removing
            // divide, dimension and currency fields, otherwise substring gets a negative end and
            // throws.
            String calBalFields = calBalBuilder.toString().substring(0,calBalBuilder.length()-1);

            // Column order in the divide branch follows HashSet iteration, so callers must address
            // columns by name, not position.
            String selectFields;
            List<String> divideArray = new ArrayList<>(divide);
            List<String> dimensionArray = new ArrayList<>(dimension);
            // With no divide basis, the full field list is selected and calrangeid and
            // caldimension are not added.
            if (divideArray.size() == 0) {
                selectFields = fields+",material.group.longnumber as mal_group_longnumber,id as balanceid";
            }else{
                // Order is divide fields, then dimension fields, then remaining balance fields,
                // then the fixed aliased fields.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < divideArray.size(); i++) {
                    if (i != divide.size()-1){
                        sb.append(divideArray.get(i)).append(",");
                    }else {
                        sb.append(divideArray.get(i));
                    }
                }
                if (!divideArray.isEmpty()){
                    sb.append(",");
                }
                for (int i = 0; i < dimensionArray.size(); i++) {
                    if (i != dimensionArray.size()-1){
                        sb.append(dimensionArray.get(i)).append(",");
                    }else {
                        sb.append(dimensionArray.get(i));
                    }
                }
                // 追加其余余额字段及必要字段
                sb.append(",").append(calBalFields).append(",");
                sb.append("material.group.longnumber as mal_group_longnumber,calrange as calrangeid,caldimension,id as balanceid");
                selectFields = sb.toString();
            }
            return selectFields;
        }
    }

    private String getBalCostAdjustFields() {
        StringBuilder fields = new StringBuilder();
        fields.append("balanceid,");
        fields.append("costadjustbillid,");
        fields.append("costadjustbillno,");
        fields.append("adjustamt as margin");
        return fields.toString();
    }

    /**
     * Returns a dataset with only the id column, read from cal_bal under the new balance model and
     * from cal_balance otherwise.
     */
    private DataSet getDefaultEmptyDataSet() {
        String balName ="cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance){
            balName ="cal_bal";
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(),
            balName, "id",
            new QFilter[]{new QFilter("id", "=", 0)}, null);
    }

    /**
     * Sorts the audited ("C"), enabled calculation ranges of the cost account. Results are
     * appended to the passed-in collections, which are not cleared first.
     */
    private void splitCalRange(Object costAccountId, Map<String, List<Long>> divideAndCalRangeId,
                               List<Long> moreThanOne, List<Long> equalOne, List<Long> entryEqualZero, Set<String> maxDivideContainer){
        Map<Long, List<Long>> calRangeIdAndEntryId = new HashMap<>(16);
        QFilter qCalRange = new QFilter("costaccount","=", costAccountId);
        qCalRange.and("status", "=", "C");
        qCalRange.and("enable", "=", true);
        String calRangeSelectFields = "id,dividebasis.dividebasis,entry.id,entry.calorg,entry.owner,entry.location,entry.storageorgunit,entry.warehouse";
        DataSet calRangeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_calrange",
            calRangeSelectFields, new QFilter[]{qCalRange}, null);

        Set<Long> equalZero = new HashSet<>(16);
        // The query returns one row per range entry, so a range id can appear several times.
        for(Row row : calRangeDataSet) {
            String divide = row.getString("dividebasis.dividebasis");
            Long calRangeId = row.getLong("id");
            Long entryId = row.getLong("entry.id");
            if (calRangeId == null) {
                continue;
            }
            // dividebasis must not be null; its comma-separated fields are merged into
            // maxDivideContainer.
            maxDivideContainer.addAll(Arrays.asList(divide.split(",")));
            // entryId is unboxed here, so a null entry id throws. Ranges with entry id 0 are
            // grouped by their divide-basis string; all others go under the single key
            // "calrangeid".
            if (entryId == 0) {
                equalZero.add(calRangeId);
                if (!divideAndCalRangeId.containsKey(divide)) {
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put(divide, calIds);
                }else{
                    List<Long> calIds = divideAndCalRangeId.get(divide);
                    calIds.add(calRangeId);
                }

            }else {
                if (!divideAndCalRangeId.containsKey("calrangeid")){
                    List<Long> calIds = new ArrayList<>(16);
                    calIds.add(calRangeId);
                    divideAndCalRangeId.put("calrangeid", calIds);
                }else {
                    List<Long> calIds = divideAndCalRangeId.get("calrangeid");
                    calIds.add(calRangeId);
                }
            }
            if (!calRangeIdAndEntryId.containsKey(calRangeId)){
                List<Long> entryIds = new ArrayList<>(16);
                entryIds.add(entryId);
                calRangeIdAndEntryId.put(calRangeId, entryIds);
            }else{
                List<Long> entryIds = calRangeIdAndEntryId.get(calRangeId);
                entryIds.add(entryId);
            }
        }

        // equalOne gets ranges with exactly one entry row whose entry id is not 0. moreThanOne
        // gets every range whose entry id is not 0, including those with one entry. entryEqualZero
        // gets the rest.
        Set<Long> entryEqualOne = new HashSet<>(16);
        for (Map.Entry<Long, List<Long>> entry : calRangeIdAndEntryId.entrySet()) {
            if (entry.getValue().size() > 0){
                if (entry.getValue().size() == 1) {
                    Long calRangeId = entry.getKey();
                    if (!equalZero.contains(calRangeId)){
                        entryEqualOne.add(calRangeId);
                    }
                }
                if (!equalZero.contains(entry.getKey())){
                    moreThanOne.add(entry.getKey());
                }
            }
        }
        entryEqualZero.addAll(equalZero);

        if (entryEqualOne.size() != 0){
            equalOne.addAll(entryEqualOne);
        }
    }

    /**
     * Left join keeps balance rows with no adjustment; their adjustment columns are null. Grouping
     * by all balance fields plus bill id, number and flags collapses several adjustment lines of
     * one bill on one balance into a single row with summed margin.
     */
    private DataSet doDetailJoinOperation(DataSet balanceDataset, DataSet balanceCostadjustDataset) {

        DataSet dataSet = balanceDataset.join(balanceCostadjustDataset, JoinType.LEFT)
            .on("id", "balanceid")
            .select(balanceDataset.getRowMeta().getFieldNames(), (String[])ArrayUtils.concatAll(fields2, new String[][]{{"exportflagbak"}}))
            .finish()
            .groupBy((String[])ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[][]{{"balanceid","costadjustbillid", "costadjustbillno", "exportflag","exportflagbak"}}))
            .sum("margin").finish();
        return dataSet;

    }

    private void loadDetailRowData(DataSet resultDataset) {
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

        DynamicObject accountDyc = (DynamicObject)this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null){
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long)accountDyc.getPkValue());
        }

        // Existing rows are cleared first, so every load fully replaces the entry grid.
        this.getModel().deleteEntryData("entryentity");
        BigDecimal qtyFrom = (BigDecimal)this.getModel().getValue("qtyfrom");
        BigDecimal qtyTo = (BigDecimal)this.getModel().getValue("qtyto");
        BigDecimal amtFrom = (BigDecimal)this.getModel().getValue("amtfrom");
        BigDecimal amtTo = (BigDecimal)this.getModel().getValue("amtto");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        // The set removes duplicate field names before the two adjustment columns are added.
        String[] fields = ExceCostHelper.getBalanceFields(true,false,costElementByCostAccount).split(",");
        Set<String> cur = Stream.of(fields).collect(Collectors.toSet());
        cur.add("costadjustbillids");
        cur.add("costadjustbillids_tag");
        fields = cur.toArray(new String[0]);

        // fieldsList controls which values are written per row and leaves out id, mversion and
        // currency, plus costelement and costsubelement when cost elements follow the cost
        // account. fields, used for the value setter, still holds them.
        List<String> fieldsList = new ArrayList<>(16);
        for (String string : fields) {
            if (costElementByCostAccount) {
                if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string) && !"costelement".equals(string) && !"costsubelement".equals(string)) {
                    fieldsList.add(string);
                }
            }else {
                if (!"id".equals(string) && !"mversion".equals(string) && !"currency".equals(string)){
                    fieldsList.add(string);
                }
            }
        }
        if (!fieldsList.contains("costadjustbillids")) {
            fieldsList.add("costadjustbillids");
        }
        if (!fieldsList.contains("costadjustbillids_tag")) {
            fieldsList.add("costadjustbillids_tag");
        }
        if (costElementByCostAccount){
            fieldsList.add("balanceids_tag");
            List<String> collect = Arrays.stream(fields).collect(Collectors.toList());
            collect.add("balanceids_tag");
            fields = collect.toArray(new String[0]);
        }

        model.beginInit();
        TableValueSetter vs = this.getDetailTableValueSetter(fields);
        boolean isexcedata = this.getModel().getDataEntity().getBoolean("isexcedata");
        for (Row row : resultDataset) {
            // periodendqty and periodendactualcost must be non-null in every row or the
            // comparisons below throw.
            BigDecimal quantity = (BigDecimal)row.get("periodendqty");
            BigDecimal amount = (BigDecimal)row.get("periodendactualcost");
            boolean isQuantityZERO = quantity.compareTo(BigDecimal.ZERO) == 0;
            boolean isAmountZERO = amount.compareTo(BigDecimal.ZERO) == 0;
            boolean isQuantityLargeZERO = quantity.compareTo(BigDecimal.ZERO) > 0;
            boolean isAmountLargeZERO = amount.compareTo(BigDecimal.ZERO) > 0;
            boolean isQuantityLessZERO = quantity.compareTo(BigDecimal.ZERO) < 0;
            boolean isAmountLessZERO = amount.compareTo(BigDecimal.ZERO) < 0;
            boolean isQuantityNotZERO = (quantity.compareTo(BigDecimal.ZERO) != 0);
            boolean isAmountNotZERO = (amount.compareTo(BigDecimal.ZERO) != 0);
            // Exceptions: quantity 0 with non-zero cost, non-zero quantity with zero cost,
            // negative quantity with positive cost, or positive quantity with negative cost.
            boolean isExce1 = isQuantityZERO && isAmountNotZERO;
            boolean isExce2 = isQuantityNotZERO && isAmountZERO;
            boolean isExce3 = isQuantityLessZERO && isAmountLargeZERO;
            boolean isExce4 = isQuantityLargeZERO && isAmountLessZERO;
            boolean isExce5 = false;
            if (costElementByCostAccount){
                boolean hasSubElementAmtLargeZero = false;
                // balanceids_tag_tmp is a JSON array of '#'-separated strings whose fifth part
                // (index 4) is the sub-element amount.
                String balanceids_tag = (String)row.get("balanceids_tag_tmp");
                List<String> balId_eid_sid_qty_amts = (List<String>)JSONObject.parseObject(balanceids_tag, List.class);
                for (String s : balId_eid_sid_qty_amts) {
                    String[] balId_eid_sid_qty_amt = s.split("#");
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(balId_eid_sid_qty_amt[4])) > 0){
                        hasSubElementAmtLargeZero = true; //存在子要素金额<0
                        break;
                    }
                }
                // Fifth exception: quantity and cost both 0 but some sub-element amount is
                // negative, e.g. "...#-5" against another "...#5".
                isExce5 = isQuantityZERO && isAmountZERO && hasSubElementAmtLargeZero;
            }
            String quantityFilter = this.getModel().getDataEntity().getString("quantityfilter");
            String amountFilter = this.getModel().getDataEntity().getString("amountfilter");
            boolean flag1 = false;
            boolean flag2 = false;
            // Filter codes: A or empty keeps all, B zero, C non-zero, D positive, E negative, F an
            // inclusive range where either bound may be empty; an unknown code drops the row.
            if (("A".equals(quantityFilter) || StringUtils.isEmpty(quantityFilter))) {
                flag1 = true;
            } else if ("B".equals(quantityFilter) && isQuantityZERO) {
                flag1 = true;
            } else if ("C".equals(quantityFilter) && isQuantityNotZERO) {
                flag1 = true;
            } else if ("D".equals(quantityFilter) && isQuantityLargeZERO) {
                flag1 = true;
            } else if ("E".equals(quantityFilter) && isQuantityLessZERO) {
                flag1 = true;
            } else if ("F".equals(quantityFilter)) {
                flag1 = true;
                // E.g. qtyFrom 10 with qtyTo empty keeps quantities of 10 and above.
                if (qtyFrom != null) {
                    flag1 = quantity.compareTo(qtyFrom) >= 0;
                }
                if (qtyTo != null) {
                    flag1 = flag1 && quantity.compareTo(qtyTo) <= 0;
                }
            }
            if (("A".equals(amountFilter) || StringUtils.isEmpty(amountFilter))) {
                flag2 = true;
            } else if ("B".equals(amountFilter) && isAmountZERO) {
                flag2 = true;
            } else if ("C".equals(amountFilter) && isAmountNotZERO) {
                flag2 = true;
            } else if ("D".equals(amountFilter) && isAmountLargeZERO) {
                flag2 = true;
            } else if ("E".equals(amountFilter) && isAmountLessZERO) {
                flag2 = true;
            } else if ("F".equals(amountFilter)) {
                flag2 = true;
                if (amtFrom != null) {
                    flag2 = (amount.compareTo(amtFrom) >= 0);
                }
                if (amtTo != null) {
                    flag2 = (flag2 && amount.compareTo(amtTo) <= 0);
                }
            }
            if (flag1 && flag2){
                // When isexcedata is set, only rows matching an exception condition are kept;
                // otherwise every row that passes both filters is kept.
                if (isexcedata){
                    if (costElementByCostAccount){
                        if (isExce1 || isExce2 || isExce3 || isExce4 || isExce5) {
                            vs.addRow(this.getDetailVsRowArray(row, fieldsList));
                        }
                    }else {
                        if (isExce1 || isExce2 || isExce3 || isExce4) {
                            vs.addRow(this.getDetailVsRowArray(row, fieldsList));
                        }
                    }
                }else {
                    vs.addRow(this.getDetailVsRowArray(row, fieldsList));
                }
            }
            int rowCount = vs.getCount();
            // Rows are flushed to the grid every 1000 and a new setter is started, so one setter
            // never holds the whole result.
            if (rowCount >= 1000) {
                model.batchCreateNewEntryRow("entryentity", vs);
                vs = this.getDetailTableValueSetter(fields);
            }
        }
        // Writes the last partial batch, which the loop leaves behind when the row count is not a
        // multiple of 1000.
        int rowCount = vs.getCount();
        if (rowCount != 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        // Closes the beginInit block before the grid is refreshed so the view shows the batched
        // rows.
        model.endInit();
        this.getView().updateView("entryentity");
    }

}
