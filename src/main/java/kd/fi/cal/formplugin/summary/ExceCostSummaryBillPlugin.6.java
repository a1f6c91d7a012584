package kd.fi.cal.formplugin.summary;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.DynamicObjectUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);
    /**
     * 期末余额表
     */
    public static final String CAL_BALANCE = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";

    /**
     * 获取批次等基础资料维表字段的id
     */
    private Object getBaseDataValue(DynamicObject entryentity, String fieldKey) {
        // A base-data object or numeric string becomes a Long id, and null becomes 0. A
        // non-numeric string throws NumberFormatException.
        Object baseDataId = entryentity.get(fieldKey);
        if (baseDataId instanceof DynamicObject) {
            baseDataId = ((DynamicObject) baseDataId).getLong("id");
        }
        if (baseDataId instanceof String) {
            baseDataId = Long.parseLong(baseDataId.toString());
        }
        if (baseDataId == null) {
            baseDataId = 0L;
        }
        return baseDataId;
    }

    /**
     * Sends the given bills and balance ids to the export task in the background. Rows listed in
     * errorIndex_detail are only reported back to the user in the message.
     */
    private void doExportBillJob(Set<Object> balanceids, Collection<DynamicObject> collection, List<DynamicObject> balanceCostAdjustBillList, Long userId, Long calorgId, Set<Integer> errorIndex_detail,
                                 boolean costElementByCostAccount) {
        // 提示明细数量不为0的行号
        String msg_detail = null;
        if (!errorIndex_detail.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer index : errorIndex_detail) {
                // Grid indexes are zero-based, while the message shows one-based row numbers.
                sb.append(index + 1).append("、");
            }
            // Drops the trailing separator, so indexes {0, 2} are shown as "1、3".
            String errIndex = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb.toString();
            msg_detail = String.format(ResManager.loadKDString("第%1$s行存在余额明细数量不等于0，不允许出单。", "ExceCostSummaryBillPlugin_37", "fi-cal-formplugin"), errIndex);
        }
        Map<String, Object> jobParams = new HashMap<>();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        List<Object> balanceids_arr = new ArrayList<>(balanceids);
        jobParams.put("balanceids", balanceids_arr);
        String costAdj;
        String[] costAdj_entry_detail;
        // Cost-account mode produces sub-entity cost adjustment bills with subentryentity as
        // detail entry; otherwise ordinary cost adjustment bills with entryentity.
        if (costElementByCostAccount) {
            costAdj = "cal_costadjust_subentity";
            costAdj_entry_detail = new String[]{"subentryentity"};
        } else {
            costAdj = "cal_costadjustbill";
            costAdj_entry_detail = new String[]{"entryentity"};
        }
        // Only fields the target bill entity declares are copied into the maps, and the bills
        // reach the job as one JSON string.
        Set<String> costAdjustHeadField = new HashSet<>(EntityMetadataCache.getDataEntityType(costAdj).getAllFields().keySet());
        List<Map<String, Object>> billFieldValueMaps = DynamicObjectUtils.dycsToMaps(collection.toArray(new DynamicObject[0]),
                costAdjustHeadField, costAdj_entry_detail);
        String collectionStr = SerializationUtils.toJsonString(billFieldValueMaps);
        jobParams.put("costAdjustBillList", collectionStr);
        jobParams.put("sumType", this.getPageCache().get("sumType"));
        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgId);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        DynamicObject periodFilter = (DynamicObject) this.getModel().getValue("periodfilter");
        // Period is encoded as year * 100 + period number, so year 1234 period 11 gives 123411. A
        // period number of 100 or more would spill into the year digits.
        int period = periodFilter.getInt("periodyear") * 100 + periodFilter.getInt("periodnumber");
        jobParams.put("period", period);
        JobInfo job = new JobInfo();
        String content = String.format(ResManager.loadKDString("期末余额出单-出单:%1$s", "ExceCostSummaryBillPlugin_33",
                "fi-cal-formplugin"), "11110000");
        String OpName = content;
        job.setName(OpName);
        job.setTaskDefineId("2TEEVQD2PH05");
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null)
                .toUpperCase()));
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceExportBillTask");
        JobClient.dispatch(job);
        // The job is dispatched even when rows were rejected above; the rejected row numbers are
        // then reported together with the submission notice.
        if (!StringUtils.isEmpty(msg_detail)) {
            String msg_error = String.format(ResManager.loadKDString("%1$s，其余已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_53",
                    "fi-cal-formplugin"), msg_detail);
            this.getView().showMessage(msg_error);
        } else {
            this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_60",
                    "fi-cal-formplugin"));
        }
    }

    private List<Map<String, Object>> addMapRow(DataSet balanceDataSet, List<Map<String, Object>> list,
                                                boolean costElementByCostAccount) {
        // 从balanceDataSet中取值，然后放入list中
        Map<String, Object> mapRow = new HashMap<>(16);
        // Consumes exactly one row, so the caller must check that the data set has another row
        // first. The same list is returned with the new map appended.
        Row row = balanceDataSet.next();
        mapRow.put("id", row.get("id"));
        mapRow.put("storageorgunit", row.get("storageorgunit"));
        mapRow.put("material", row.get("material"));
        mapRow.put("assist", row.get("assist"));
        mapRow.put("lot", row.get("lot"));
        mapRow.put("warehouse", row.get("warehouse"));
        mapRow.put("location", row.get("location"));
        mapRow.put("ownertype", row.get("ownertype"));
        mapRow.put("owner", row.get("owner"));
        mapRow.put("baseunit", row.get("baseunit"));
        mapRow.put("project", row.get("project"));
        mapRow.put("invtype", row.get("invtype"));
        mapRow.put("invstatus", row.get("invstatus"));
        mapRow.put("configuredcode", row.get("configuredcode"));
        mapRow.put("tracknumber", row.get("tracknumber"));
        mapRow.put("wbs", row.get("wbs"));
        mapRow.put("profitcenter", row.get("profitcenter"));
        // cprofitcenter is filled from the profitcenter column, so both keys carry the same value.
        mapRow.put("cprofitcenter", row.get("profitcenter"));
        mapRow.put("periodendqty", row.get("periodendqty"));
        mapRow.put("periodendactualcost", row.get("periodendactualcost"));
        // 按成本账户的核算维度出单，需要记录balanceIds
        if (costElementByCostAccount) {
            mapRow.put("balanceids", row.get("balanceids"));
        }
        // Extension fields are read only when the balance entity (cal_bal or cal_balance,
        // depending on the balance model) declares them.
        MainEntityType balanceEntityType = MetadataServiceHelper.getDataEntityType(CAL_BALANCE);
        // 余额表中存在的扩展字段一并取值
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        exFields.retainAll(balanceEntityType.getAllFields().keySet());
        for (String item : exFields) {
            mapRow.put(item, row.get(item));
        }
        list.add(mapRow);
        return list;
    }

    private void doDeleteBillOperation() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("calorgfilter");
        Long orgId = (Long) org.getPkValue();
        Long userId = Long.valueOf(this.getPageCache().get("userId"));
        // Permission is checked before the selection is looked at, so a user without the right is
        // stopped even with rows selected.
        chkExportBillPermission(orgId, userId, "08Q=4ALTPZ/E", ResManager.loadKDString("删单", "ExceCostSummaryBillPlugin_15",
                "fi-cal-formplugin"));
        EntryGrid billEntryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = billEntryGrid.getSelectRows();
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一行进行操作。", "ExceCostSummaryBillPlugin_3",
                    "fi-cal-formplugin"));
        }
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        // Cost-account mode applies only under the new balance model with a cost account chosen;
        // otherwise balanceids_tag is read as a comma list.
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        checkCalingBill();
        List<Long> costadjustbillids = new ArrayList<>(16);
        List<Long> balanceids = new ArrayList<>(16);
        String sumType = (String) this.getPageCache().get("sumType");
        for (int i : selectRows) {
            DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            DynamicObject entryentity = entryentitys.get(i);
            // Detailed rows hold a single balance id, while summarized rows hold their ids in
            // balanceids_tag.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                balanceids.add(entryentity.getLong("balanceid"));
            } else {
                costadjustbillids.add(entryentity.getLong("costadjustbillid"));
                if (costElementByCostAccount) {
                    // 标记格式为 balId#eid#sid#qty#amt，取第一段作为余额内码
                    Set<Long> balIds = new HashSet<>();
                    List<Object> balanceids_tags =
                            JSONObject.parseObject(entryentity.getString("balanceids_tag"), List.class);
                    for (Object balanceids_tag : balanceids_tags) {
                        List<String> balanceids_tag_list = JSONObject.parseObject(balanceids_tag.toString(), List.class);
                        for (String tag : balanceids_tag_list) {
                            Stream.of(tag).filter(s -> !StringUtils.isEmpty(s)).forEach(s -> {
                                String[] balId_eid_sid_qty_amt = s.split("#");
                                // A first segment that is not a number throws
                                // NumberFormatException, which aborts the whole delete before any
                                // job is sent.
                                balIds.add(Long.parseLong(balId_eid_sid_qty_amt[0]));
                            });
                        }
                    }
                    balanceids.addAll(balIds);
                } else {
                    // 余额内码以逗号分隔
                    String[] rowBalanceIds = entryentity.getString("balanceids_tag").split(",");
                    for (String string : rowBalanceIds) {
                        if (StringUtils.isNotEmpty(string)) {
                            balanceids.add(Long.valueOf(string));
                        }
                    }
                }
            }
        }

        doDeleteBillJob(balanceids, costadjustbillids, userId);

    }

    private void doDeleteBillJob(List<Long> balanceids, List<Long> costadjustbillids, Long userId) {
        DynamicObject calorg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
        long calorgid = calorg.getLong("id");
        Map<String, Object> jobParams = new HashMap<>();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        jobParams.put("balanceids", balanceids);
        jobParams.put("costadjustbillids", costadjustbillids);
        // The summary type goes under SUMTYPE here but under sumType in the export job; each key
        // must match what its own task reads.
        jobParams.put("SUMTYPE", this.getPageCache().get("sumType"));
        jobParams.put("userId", userId);
        jobParams.put("calorgId", calorgid);
        jobParams.put("costaccountId", costAccount.getLong("id"));
        JobInfo job = new JobInfo();
        String content = String.format(ResManager.loadKDString("期末余额出单-删单:%1$s", "ExceCostSummaryBillPlugin_34",
                "fi-cal-formplugin"), "00001111");
        String OpName = content;
        job.setName(OpName);
        job.setTaskDefineId("2TEEYV6GH2DP");
        job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null)
                .toUpperCase()));
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.formplugin.summary.ExceDeleteBillTask");
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);
        this.getView().showMessage(ResManager.loadKDString("已提交至后台任务，请在消息中心查看处理结果。", "CalculateInCostPlugin_60",
                "fi-cal-formplugin"));
    }

    /**
     * 过滤期末余额表数据
     */
    private DataSet loadBalanceDataByFilter_web(QFilter[] filters, ExceCostQueryFilterParam param) {
        // 汇总方式
        String sumType = param.getSumType();
        // 期末标记过滤
        Set<String> exptype = param.getExptypes();
        JobSession session = AlgoX.createSession("cal.ExceCostSummaryBillPlugin.web");
        DataSet totalSet = null;
        try {
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {//明细数据
                DataSetX detailDataSetX = getDetailDataSetX_web(filters, sumType, null, session, param, exptype);
                RowMeta resultMeta = detailDataSetX.getRowMeta();
                DataSetOutput resultSet = new DataSetOutput(resultMeta);
                String resultId = resultSet.getId();

                // The output must be attached before commit; the result is read from the session
                // only after commit returns.
                detailDataSetX.output(resultSet);
                session.commit(10, TimeUnit.HOURS);
                totalSet = session.readDataSet(resultId);

                logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web detail dataSet is prepared");

                // 填写输出字段
                if (totalSet != null) {
                    totalSet = totalSet.map(new ExceCostExportDetailFieldFunction(totalSet.getRowMeta(), param.getBizType(), param.getBillType()));

                }
            } else {//按期末汇总
                Set<String> allField = new HashSet<>(16);
                MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                EntryProp entryProp = (EntryProp) entitytype.getProperty("entryentity");
                // Amount, quantity and long fields are left out, so allField holds only grouping
                // dimensions. balanceids is removed as well, and the three measures are appended
                // explicitly below.
                for (IDataEntityProperty pro : entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!(pro instanceof AmountProp)
                            && !(pro instanceof QtyProp)
                            && !(pro instanceof LongProp)) {
                        allField.add(pro.getName());
                    }
                }
                allField.remove("balanceids");

                List<String> selectFields = new ArrayList<>(32);
                selectFields.addAll(allField);
                selectFields.add("periodendqty");
                selectFields.add("periodendactualcost");
                selectFields.add("margin");

                List<Long> moreThanOne = new ArrayList<>(16);
                List<Long> equalOne = new ArrayList<>(16);
                List<Long> equalZero = new ArrayList<>(16);
                Set<String> maxDimensionFields = new HashSet<>(16);
                Set<String> maxDivideContainer = new HashSet<>(16);
                Map<Long, String> calDimension = new HashMap<>(16);
                Map<String, List<Long>> divideAndCalRangeId = new HashMap<>(16);

                getDimension(maxDimensionFields, calDimension);
                splitCalRange(param.getCostAccountId(), divideAndCalRangeId, moreThanOne, equalOne, equalZero, maxDivideContainer);

                // 没有可用的核算范围时不能继续
                if (maxDivideContainer.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("当前账簿没有可用的核算范围。", "ExceCostSummaryBillPlugin_50",
                            "fi-cal-formplugin"));
                }

                // Divide fields go in at index 0 and dimension fields at index 1 of this list.
                List<Object> allFieldContainer = new ArrayList<>(16);
                allFieldContainer.add(maxDivideContainer);
                allFieldContainer.add(maxDimensionFields);
                DataSetX detailDataSetX = getDetailDataSetX_web(filters, SumTypeEnum.HUAFENYIJU.getValue(), allFieldContainer, session, param, exptype);
                // 根据子核算类型，存储对应的核算范围ID和汇总维度的数据集
                List<DataSetX> allDataSetX = new ArrayList<>(16);

                if (detailDataSetX != null) {
                    for (Map.Entry<String, List<Long>> entry : divideAndCalRangeId.entrySet()) {
                        String divide = entry.getKey();
                        // The key calrangeid groups by that field alone. Any other key is a
                        // comma-joined list of divide fields, so "a,b" groups by a and b. Either
                        // way, grouping is restricted to the calculation range ids listed under
                        // that key.
                        if (divide.equals("calrangeid")) {
                            List<Long> calRangeIds = divideAndCalRangeId.get("calrangeid");
                            Set<String> divides = new HashSet<>(16);
                            divides.add("calrangeid");
                            QFilter q = new QFilter("calrangeid", "in", calRangeIds);
                            groupByDivideAndDimension(calDimension, detailDataSetX, divides, q, allDataSetX, param.getCostAccountId(), session, param, exptype);
                        } else {
                            List<Long> calRangeIds = divideAndCalRangeId.get(divide);
                            Set<String> divides = new HashSet<>();
                            divides.addAll(Arrays.asList(divide.split(",")));
                            QFilter q = new QFilter("calrangeid", "in", calRangeIds);
                            groupByDivideAndDimension(calDimension, detailDataSetX, divides, q, allDataSetX, param.getCostAccountId(), session, param, exptype);
                        }
                    }
                }
                List<DataSet> allResult = new ArrayList<>(16);
                List<String> resultIds = new ArrayList<>(16);
                // All outputs are registered before the single commit below, so one job run
                // produces every grouped result; they are read only after that commit.
                for (DataSetX dataSetX : allDataSetX) {
                    RowMeta resultMeta = dataSetX.getRowMeta();
                    DataSetOutput resultSet = new DataSetOutput(resultMeta);
                    dataSetX.output(resultSet);
                    String resultId = resultSet.getId();
                    resultIds.add(resultId);
                }
                session.commit(10, TimeUnit.HOURS);
                for (String curResultId : resultIds) {
                    DataSet resultDataSet = session.readDataSet(curResultId);
                    // 补充缺失的字段，有助于后面二次union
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
                        sbField.append(",").append("NULL as " + field);
                    }
                    resultDataSet = resultDataSet.select(sbField.toString());
                    allResult.add(resultDataSet);
                }
                // 额外的出单字段
                selectFields.add("expsortflag");
                selectFields.add("costadjusstbillid");
                selectFields.add("costadjustbillno");
                selectFields.add("costadjustbillids");
                selectFields.add("costadjustbillids_tag");
                String[] sameOrderFields = null;
                for (DataSet dataSet : allResult) {
                    if (totalSet == null) {
                        // The first set fixes the field order, and every later set is reselected
                        // into that order before union so the columns line up.
                        sameOrderFields = dataSet.copy().getRowMeta().getFieldNames();
                        totalSet = dataSet;
                    } else {
                        dataSet = dataSet.select(sameOrderFields);
                        totalSet = totalSet.union(dataSet);
                    }
                }

                logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web input dataSet is prepared");

                // 过滤期末标记 和 填写差异字段
                if (totalSet != null) {
                    // Order matters: rows are filtered by end-period marker first, then fields are
                    // filled, then the D-type tail difference is applied. Each function is built
                    // from the row meta of the set it maps, so it must be created after the
                    // previous step has run.
                    totalSet = totalSet.filter(new ExceCostExportExpTypeFilterFunction(exptype));
                    totalSet = totalSet.map(new ExceCostExportFieldFunction(totalSet.getRowMeta(), param.getBizType(), param.getBillType()));
                    // 处理D类型的尾差调整
                    totalSet = totalSet.map(new ExceCostExportDTypeTailDiffFunction(totalSet.getRowMeta(), exptype));
                }
            }
        } catch (Exception e) {
            // Every failure, including the exception for a book without calculation ranges, is
            // logged and rethrown as a KDBizException carrying only the message text.
            logger.info("TailDiffHandler_exceCostSummaryBillPlugin_web before asynchronized error : ", e);
            throw new KDBizException(e.getMessage());
        }
        // Null when the summary branch produced no result sets to union.
        return totalSet;
    }
}
