package kd.fi.cal.formplugin.summary;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.function.MatchCalRangeDataXFunction;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

/**
 * 期末余额汇报表
 */
public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);
    /**
     * These fields are always part of the grouping, whatever the divide fields are.
     */
    private static final String[] special = {"material", "ownertype"};


    /**
     * Queues the query on a background task and reports back through the page cache key "cacheId".
     * The outer catch only sees errors raised before or while the task is queued. Errors inside
     * the task go into "cacheId" instead.
     */
    private void loadBalanceDataByFilter(QFilter[] filters,Long costAccountId) {

        DynamicObject calorg = (DynamicObject) getModel().getValue("calorgfilter");
        Long orgId = calorg.getLong("id");
        String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                "10", orgId, 0L, "costsumbiztype");
        DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                "10", orgId, 0L, "costsumbilltype");

        // If either parameter is missing, both fall back together: biztype becomes "B" and
        // billtype becomes the bill type with number "im_SalOutBill_STD_BT_S", even when one of
        // them was configured.
        if (biztype == null || billtype == null) {
            getPageCache().put("biztype", "B");
            QFilter q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
            Long billtypeId = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
            getPageCache().put("billtype", String.valueOf(billtypeId));
        } else {
            getPageCache().put("biztype", biztype);
            getPageCache().put("billtype", String.valueOf(billtype.getLong("id")));
        }

        // exptype is a comma-separated string, and empty pieces are dropped. Any other value type
        // leaves the set empty, which removes the exptype_tag clause from the later filters.
        String sumType = getPageCache().get("sumType");
        Set<String> exptype = new HashSet<>();
        Object value = getModel().getValue("exptype");
        if (value instanceof String){
            String exptypeStr= (String) value;
            if (!StringUtils.isEmpty(exptypeStr)){
                for (String s : exptypeStr.split(",")) {
                    if (!StringUtils.isEmpty(s)){
                        exptype.add(s);
                    }
                }
            }
        }

        DataSet balanceDataset = null;
        DataSet balanceDataset2 = null;
        DataSet balanceCostadjustDataset = null;
        DataSet costadjustBillDataset = null;
        DataSet groupDataset = null;
        DataSet oneGroupDataset = null;
        ProgressBar bar = this.getView().getControl("progressbarap");
        JobSession session = AlgoX.createSession("cal.ExceCostSummaryBillPlugin");

        try {
            setProgress(0);
            this.getPageCache().put("processbar_key", "0");
            bar.start();
            DynamicObject costAccountInfo = (DynamicObject) getModel().getDataEntity().getDynamicObject("costaccountfilter");
            // Without a cost account nothing is queued, so no "cacheId" is written.
            if(costAccountInfo == null){
                return;
            }
            // 明细查询
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                // The current RequestContext is passed so the task runs under the caller's
                // context.
                MaccThreadHelper.execute(() -> {
                    try{
                        DataSetX detailDataSetX = getDetailDataSetX(filters, sumType, null,session,costAccountId,exptype);

                        RowMeta resultMeta = detailDataSetX.getRowMeta();
                        DataSetOutput resultSet = new DataSetOutput(resultMeta);
                        String resultId = resultSet.getId();
                        detailDataSetX.output(resultSet);
                        // The output must be registered on the session before commit, and
                        // readDataSet by its id only works after commit.
                        session.commit(10, TimeUnit.HOURS);
                        DataSet detailDataSet = session.readDataSet(resultId);
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        // The cached result expires after 3600 seconds, which is one hour.
                        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
                        CachedDataSet cache = detailDataSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();
                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);
                    } catch (Exception e1) {
                        // On failure, "cacheId" holds the exception class name followed by the
                        // stack trace instead of a cache id, so whoever reads "cacheId" has to
                        // tell the two apart.
                        this.getPageCache().put("cacheId", Exception.class.getName() +
                                ExceptionUtils.getExceptionStackTraceMessage(e1));
                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e1);
                        throw new KDBizException(e1.getMessage());
                    }
                },MaccTaskType.CAL_EXCECOSTSUMMARY,RequestContext.get());
                // 按划分依据查询
            } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
                MaccThreadHelper.execute(() -> {
                    try{
                        Set<String> allField = new HashSet<>(16);
                        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                        EntryProp entryProp = (EntryProp) entitytype.getProperty("entryentity");
                        for (IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                            // Every entry property that is not an amount, quantity or long is
                            // collected as a dimension field. balanceids is then removed, and the
                            // three numeric result fields are appended by name.
                            if (!(pro instanceof AmountProp || pro instanceof QtyProp || pro instanceof LongProp)) {
                                allField.add(pro.getName());
                            }
                        }
                        allField.remove("balanceids");
                        List<String> selectFields = new ArrayList<>(32);
                        selectFields.addAll(allField);
                        selectFields.add("periodendqty");
                        selectFields.add("periodendactualcost");
                        selectFields.add("margin");

                        List<Long> moreThanOne = new ArrayList<Long>(16);
                        List<Long> equalOne = new ArrayList<Long>(16);
                        List<Long> equalZero = new ArrayList<Long>(16);

                        Set<String> maxDimensionFields = new HashSet<>(16);
                        Set<String> maxDivideContainer = new HashSet<>(16);
                        Map<Long, String> calDimension = new HashMap<>(16);

                        Map<String, List<Long>> divideAndCalRangeId = new HashMap<>(16);
                        getDimension(maxDimensionFields,calDimension);
                        splitCalRange(costAccountInfo.getPkValue(),divideAndCalRangeId,moreThanOne,equalOne,equalZero,maxDivideContainer);
                        // An empty divide container means the cost account has no usable
                        // accounting range, so the query stops with a message saying so.
                        if (maxDivideContainer.size() == 0){
                            throw new KDBizException(ResManager.loadKDString("当前账簿没有可用的核算范围。",
                                    "ExceCostSummaryBillPlugin_50",
                                    "fi-cal-formplugin", new Object[0]));
                        }

                        List<Object> allFieldContainer = new ArrayList<>(16);
                        allFieldContainer.add(maxDivideContainer); //分组维度
                        allFieldContainer.add(maxDimensionFields);
                        DataSetX detailDataSetX = getDetailDataSetX(filters, sumType, allFieldContainer,session,costAccountId,exptype);
                        List<DataSetX> allDataSetX = new ArrayList<>(16);

                        if (detailDataSetX != null) {
                            for (Map.Entry<String, List<Long>> entry : divideAndCalRangeId.entrySet()) {
                                String divide = entry.getKey();
                                // The "calrangeid" key groups by calrangeid alone. Any other key
                                // is a comma-joined list of divide fields, split into a set. In
                                // both cases only the range ids mapped to that key pass the
                                // filter.
                                if (divide.equals("calrangeid")) {
                                    List<Long> calRangeIds = divideAndCalRangeId.get("calrangeid");
                                        Set<String> divides = new HashSet<>(16);
                                        divides.add("calrangeid");
                                        QFilter q1 = new QFilter("calrangeid", "in",calRangeIds);
                                        groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, allDataSetX,costAccountId,session,null,exptype);
                                } else {
                                    List<Long> calRangeIds = divideAndCalRangeId.get(divide);
                                        Set<String> divides = new HashSet<>();
                                        divides.addAll(Arrays.asList(divide.split(",")));
                                        QFilter q1 = new QFilter("calrangeid","in",calRangeIds);
                                        groupByDivideAndDimension(calDimension, detailDataSetX, divides, q1, allDataSetX,costAccountId,session,null,exptype);
                                }
                            }
                        }

                        List<DataSet> allResult = new ArrayList<>(16);
                        List<String> resultIds = new ArrayList<>(16);
                        for (DataSetX dataSetX : allDataSetX) {
                            RowMeta resultMeta = dataSetX.getRowMeta();
                            DataSetOutput resultSet = new DataSetOutput(resultMeta);
                            dataSetX.output(resultSet);
                            String resultId = resultSet.getId();
                            resultIds.add(resultId);
                        }
                        session.commit(10, TimeUnit.HOURS);
                        // All outputs are registered before the single commit, and each result is
                        // read back only afterwards. Each set is then padded so that every name in
                        // selectFields that it lacks becomes a NULL column. For example, a set
                        // with material,calorg and a selectFields list with margin selects
                        // "material,calorg,NULL as margin".
                        for (String curResultId : resultIds) {
                            DataSet resultDataSet = session.readDataSet(curResultId);
                            Field[] fields = resultDataSet.getRowMeta().getFields();
                            List<String> removeFields = new ArrayList<>(fields.length);
                            for (Field field : fields) {
                                removeFields.add(field.getName());
                            }

                            List<String> newAll = new ArrayList<>(16);
                            newAll.addAll(selectFields);
                            newAll.removeAll(removeFields);
                            StringBuilder sbField = new StringBuilder(String.join(",", removeFields));
                            for (String field : newAll) {
                                sbField.append(",NULL as ").append(field);
                            }
                            resultDataSet = resultDataSet.select(sbField.toString());
                            allResult.add(resultDataSet);
                        }
                        logger.info("DataSetX -> DataSet success");
                        logger.info("input dataSet is prepared");

                        selectFields.add("expsortflag");
                        selectFields.add("costadjusstbillid");
                        selectFields.add("costadjustbillno");
                        selectFields.add("costadjustbillids");
                        selectFields.add("costadjustbillids_tag");

                        DataSet totalSet = null;
                        String[] sameOrderFields = null;
                        for (DataSet dataSet : allResult) {
                            if (totalSet == null) {
                                // The first set's field order is taken as the reference, and every
                                // later set is reselected in that order before union, so the
                                // columns line up across all the sets.
                                sameOrderFields = dataSet.copy().getRowMeta().getFieldNames();
                                totalSet = dataSet;
                            } else {
                                dataSet = dataSet.select(sameOrderFields);
                                totalSet = totalSet.union(dataSet);
                            }
                        }

                        boolean isexcedata = (boolean) this.getModel().getDataEntity().getBoolean("isexcedata");
                        // The display filter runs only when isexcedata is set on the model.
                        if(isexcedata && totalSet != null){
                            totalSet = filterFinalDisplayDataSet(totalSet,exptype);
                        }

                        logger.info("input dataSet is prepared");
                        bar.setPercent(75);
                        CacheHint cacheHint = new CacheHint();
                        cacheHint.setTimeout(3600, TimeUnit.SECONDS);
                        CachedDataSet cache = totalSet.cache(cacheHint);
                        String cacheId = cache.getCacheId();
                        logger.info("input cacheId is : " + cacheId);
                        this.getPageCache().put("cacheId", cacheId);
                    } catch (Exception e1) {
                        this.getPageCache().put("cacheId", Exception.class.getName() +
                                ExceptionUtils.getExceptionStackTraceMessage(e1));
                        logger.info("exceCostSummaryBillPlugin before asynchronized1 error : ", e1);
                        throw new KDBizException(e1.getMessage());
                    }
                },MaccTaskType.CAL_EXCECOSTSUMMARY,RequestContext.get());
            }
        } catch (Exception e) {
            logger.info("exceCostSummaryBillPlugin before asynchronized error : ", e);
            String errorMsg = ResManager.loadKDString("期末余额汇报表查询异常报错。",
                    "ExceCostSummaryBillPlugin_31",
                    "fi-cal-formplugin", new Object[0]);
            String errorContent = e.getMessage();
            // Messages longer than 250 characters are cut to their first 251, so a 300-character
            // message keeps 251.
            if (!StringUtils.isEmpty(errorContent) && errorContent.length() > 250) {
                errorContent = errorContent.substring(0, 251);
            }
            setProgress(100);
            bar.stop();
            this.getView().showErrorNotification(errorMsg + errorContent);
        } finally {
            if (balanceDataset != null) {
                balanceDataset.close();
            }
            if (balanceCostadjustDataset != null) {
                balanceCostadjustDataset.close();
            }
            if (costadjustBillDataset != null) {
                costadjustBillDataset.close();
            }
            if (balanceDataset2 != null) {
                balanceDataset2.close();
            }
            if (groupDataset != null) {
                groupDataset.close();
            }
        }
    }

    /**
     * Keeps only rows where the period-end quantity and cost disagree: one is zero and the other
     * is not, or their signs are opposite. For example, qty 5 with cost -20 is kept, and qty 5
     * with cost 20 is dropped. When cost elements follow the cost account, rows where both are
     * zero are kept too. When an exptype is chosen, rows with a non-empty exptype_tag are kept
     * too.
     */
    private DataSet filterFinalDisplayDataSet(DataSet dataSet,Set<String> exptype){
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null){
                costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        if (costElementByCostAccount){
            if (!exptype.isEmpty()){
                return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR " +
                        "(periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0) OR " +
                        "(periodendqty = 0 AND periodendactualcost = 0) OR (exptype_tag != '')");
            }
            return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR " +
                    "(periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0) OR " +
                    "(periodendqty = 0 AND periodendactualcost = 0)");
        } else {
            if (!exptype.isEmpty()){
                return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR " +
                        "(periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0) OR (exptype_tag != '')");
            }
            return dataSet.filter("(periodendqty = 0 AND periodendactualcost != 0) OR (periodendqty != 0 AND periodendactualcost = 0) OR " +
                    "(periodendqty < 0 AND periodendactualcost > 0) OR (periodendqty > 0 AND periodendactualcost < 0)");
        }
    }

    /**
     * Fills calDimension with each dimension id mapped to its comma-separated field string. It
     * also fills maxDimensionFields with the union of all those fields, skipping empty pieces.
     */
    private void getDimension(Set<String> maxDimensionFields,Map<Long, String> calDimension) {
        // 查出所有的核算维度，找出组成他们的字段的并集
        String dimensionQueryFields = "id,caldimension";
        DataSet totalDimensionFields = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_caldimension", dimensionQueryFields, null, null);

        // This mirrors try-with-resources: if the loop throws, a failure while closing is attached
        // as suppressed and does not replace the original error.
        Throwable e = null;
        try{
            for (Row row : totalDimensionFields) {
                Long calDimensionId = row.getLong("id");
                String calDimensionStr = row.getString("caldimension");
                calDimension.put(calDimensionId, calDimensionStr);
                String[] calDimensions = calDimensionStr.split(",");
                for (String calDimensionField : calDimensions) {
                    if (calDimensionField == null || calDimensionField.length() == 0) {
                        continue;
                    }
                    maxDimensionFields.add(calDimensionField);
                }
            }
        }catch (Throwable queryError){
            e = queryError;
            throw queryError;
        }finally {
            if(totalDimensionFields != null){
                if (null != e) {
                    try {
                        totalDimensionFields.close();
                    } catch (Throwable ex) {
                        e.addSuppressed(ex);
                    }
                } else {
                    totalDimensionFields.close();
                }
            }
        }

        // Id 0 maps to an empty string, so a lookup for id 0 finds an empty field list.
        calDimension.put(0L,"");

    }

    /**
     * Adds to the caller's set in place and returns that same set.
     */
    private Set<String> combineCalBalanceDimension(Set<String> divide){
        divide.add("calorg");
        divide.add("costaccount");
        divide.add("material");
        divide.add("baseunit");
        return divide;
    }
    /**
     * Grouping happens in two stages. Stage one groups by the divide fields plus calorg,
     * costaccount, material, baseunit and the special fields, and reduces with calDimension. Stage
     * two also groups by caldimensionvalue, so the first reduce must emit that field. The group
     * function must emit balanceids_tag and exptype_tag as well, because the select after it names
     * them.
     */
    private void groupByDivideAndDimension(Map<Long, String> calDimension, DataSetX totalDataSetX, Set<String> dividesFields, QFilter q, List<DataSetX> allDataSetX,Long costAccountId,JobSession session,ExceCostQueryFilterParam param,Set<String> exptype) {
        dividesFields = combineCalBalanceDimension(dividesFields);

        Set<String> finalContainer = new HashSet<>(16);
        finalContainer.addAll(Arrays.asList(special));
        for (String field : dividesFields) {
            if (field != null && field.length() != 0){
                finalContainer.add(field);
            }
        }
        String[] beginGroupFields = finalContainer.toArray(new String[0]);

        RowMeta rowMeta = totalDataSetX.getRowMeta();
        DataSetX calDimensionData = totalDataSetX.filter(q.toString())
                .groupBy(beginGroupFields)
                .reduceGroup(new ExceCostSummaryReduceFunction(rowMeta, calDimension));

        // Example: six begin fields give seven final fields, with caldimensionvalue last.
        String[] finalGroupFields = new String[beginGroupFields.length + 1];
        System.arraycopy(beginGroupFields, 0, finalGroupFields, 0, beginGroupFields.length);
        finalGroupFields[beginGroupFields.length] = "caldimensionvalue";

        String[] fieldNames = calDimensionData.getRowMeta().getFieldNames();
        String[] resultFields = new String[fieldNames.length + 2];
        System.arraycopy(fieldNames, 0, resultFields, 0, fieldNames.length);
        resultFields[fieldNames.length] = "balanceids_tag";
        resultFields[fieldNames.length + 1] = "exptype_tag";

        DataSetX oneDimensionData = calDimensionData.groupBy(finalGroupFields)
                .reduceGroup(new ExceCostSummaryGroupFunction(calDimensionData.getRowMeta(),param))
                .select(resultFields);

        oneDimensionData = oneDimensionData.flatMap(new MatchCalRangeDataXFunction(oneDimensionData.getRowMeta(),
                costAccountId,new String[]{"calrangeid","caldimension","mal_group_longnumber","material"}));

        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

        // A null param means the call comes from the page, so the cost account is read from the
        // model. Otherwise it comes from param. The flag can only become true under the new
        // balance model.
        if (param == null){
            DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
            if (isNewBalance && accountDyc != null){
                    costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
            }
        } else {
            if (isNewBalance) {
                costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(param.getCostAccountId());
            }
        }

        oneDimensionData = oneDimensionData.filter(new ExceCostSummaryFilterFunction(oneDimensionData.getRowMeta(),
                costElementByCostAccount,false,exptype));
        allDataSetX.add(oneDimensionData);
    }



    /**
     * filters[0] filters the balance query and filters[1] filters the cost adjustment query, so
     * the array needs at least two elements. Only the detailed sum type reads balances. Every
     * other sum type starts from the default empty data set.
     */
    private DataSet getBalanceAndCostAdjust(QFilter[] filters, String sumType, List<Object> container, DynamicObject accountInfo,boolean fromPage,boolean costElementByCostAccount) {


        // Progress steps are written only when the call comes from the page.
        if (fromPage) {
            this.getPageCache().put("processbar_key", "15");
        }
        DataSet balanceDataset = null;
        if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
            balanceDataset = ExceCostHelper.buildBalanceData(filters[0], costElementByCostAccount);
        }
        else {
            balanceDataset = getDefaultEmptyDataSet();
        }
        if (fromPage) {
            this.getPageCache().put("processbar_key", "25");
        }

        if (fromPage) {
            this.getPageCache().put("processbar_key", "50");
        }

        QFilter.of("1 = 1");
        Set<String> balDimFields = ExceCostHelper.getBalDimFields(sumType, false);
        DataSet costAdjustDataSet = ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, balDimFields, new QFilter[]{filters[1]}, (Long) accountInfo.getPkValue(), null, fromPage);

        // A left join keeps balance rows that have no matching adjustment, leaving their
        // adjustment columns null. The rows are joined on every balance dimension field.
        JoinDataSet joinDataSet = balanceDataset.leftJoin(costAdjustDataSet);
        for (String dim : balDimFields) {
            joinDataSet.on(dim,dim);
        }
        DataSet dataSet = joinDataSet.select(balanceDataset.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"}).finish();
        // Grouping by all balance fields plus the adjustment bill and flag columns collapses
        // several matches for the same bill into one row with the margin summed.
        DataSet detailDataset = dataSet.groupBy(
                ArrayUtils.concatAll(balanceDataset.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno","exportflag","exportflagbak"}})
        ).sum("margin").finish();

        // Keeps rows with a non-zero period-end balance, or rows flagged 'C' even when their
        // balance is zero.
        detailDataset = detailDataset.where("periodendqty <> 0 or periodendactualcost <> 0 or exportflag = 'C'");

        if (fromPage) {
            this.getPageCache().put("processbar_key", "75");
        }
        String isExportBill = (String) this.getModel().getValue("isexportbill");
        // 'B' also keeps rows with a null exportflag, meaning rows with no matched adjustment. Any
        // other value applies no export filter.
        if ("B".equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = null or exportflag = 'B'");
        } else if ("C".equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = 'C'");
        } else if ("D".equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = 'D'");
        } else if ("E".equals(isExportBill)) {
            detailDataset = detailDataset.where("exportflag = 'E'");
        }
        return detailDataset;
    }
}
