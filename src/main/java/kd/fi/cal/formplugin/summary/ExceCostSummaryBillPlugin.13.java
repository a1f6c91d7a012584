package kd.fi.cal.formplugin.summary;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, ProgresssListener {
    /**
     * 查询生成差异单
     */
    private DataSetX getDetailDataSetX(QFilter[] filters, String sumType, List<Object> container, JobSession session, Long costAccountId, Set<String> exptype) {
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DynamicObject accountDyc = (DynamicObject) this.getModel().getValue("costaccountfilter");
        if (isNewBalance && accountDyc != null) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount((Long) accountDyc.getPkValue());
        }
        DynamicObject periodObject = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("periodfilter");
        // Stored as year times 100 plus period number, for example year 2024 and period 3 give
        // 202403.
        int period = periodObject.getInt("periodyear") * 100 + periodObject.getInt("periodnumber");
        // Progress percentages are written to the page cache as strings. They rise through 15, 25,
        // 50 and 75 as the steps finish.
        this.getPageCache().put("processbar_key", "15");

        DataSetX balanceDatasetX;
        // Balance rows are built only for the detailed and HUAFENYIJU sum types. Any other type
        // joins against an empty dataset.
        if (SumTypeEnum.DETAILED.getValue().equals(sumType) || SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            balanceDatasetX = buildBalanceDataXNew(filters, sumType, session, container, costElementByCostAccount);
        } else {
            balanceDatasetX = getDefaultEmptyDataSetX(session);
        }
        this.getPageCache().put("processbar_key", "25");
        Set<String> dimList = ExceCostHelper.getBalDimFields(sumType, true);
        DataSetX costAdjustDataSetx = session.fromInput(createBalCostAdjustDataNew(costElementByCostAccount, dimList, filters, null));
        this.getPageCache().put("processbar_key", "50");
        // The left join keeps balance rows that have no adjustment match. Their right-side fields
        // are null, which is why filter B also accepts a null exportflag.
        JoinDataSetX joinDataSetX = balanceDatasetX.leftJoin(costAdjustDataSetx);
        for (String dim : dimList) {
            joinDataSetX.on(dim, dim);
        }
        joinDataSetX = joinDataSetX.select(balanceDatasetX.getRowMeta().getFieldNames(), new String[]{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak", "margin"});
        // Several adjustment rows for one balance key collapse into a single row, with margin
        // summed.
        DataSetX detailDatasetX = joinDataSetX.groupBy((String[]) ArrayUtils.concatAll(balanceDatasetX.getRowMeta().getFieldNames(), new String[][]{{"costadjustbillid", "costadjustbillno", "exportflag", "exportflagbak"}})).sum("margin");

        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("costadjustbillids", DataType.StringType));
        fields.add(new Field("costadjustbillids_tag", DataType.StringType));
        // Both id columns start as empty strings for every row.
        values.add("");
        values.add("");
        detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());

        //新账簿开启单据压缩逻辑
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // When compression is on with the new balance model, this first filter is skipped. Only
        // the filter applied after regrouping then runs.
        if (!isNewBalance || !balCompress) {
            detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(
                    detailDatasetX.getRowMeta(), false, this.getModel().getDataEntity().getBoolean("isexcedata"), exptype));
        }

        if (costElementByCostAccount) {
            List<String> balanceList = new ArrayList<>(Arrays.asList(balanceDatasetX.getRowMeta().getFieldNames()));
            balanceList.retainAll(dimList);
            String[] dimFields = balanceList.toArray(new String[balanceList.size()]);
            Set<String> filedNameSet = Arrays.stream(detailDatasetX.getRowMeta().getFieldNames()).collect(Collectors.toSet());
            // Adds the column only when it is absent, so the regrouping below always finds it.
            if (!filedNameSet.contains("balanceids_tag_tmp")) {
                fields = new ArrayList<>(16);
                values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag_tmp", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
            }
            // The cost element dimensions are dropped from the key, so rows that differ only by
            // cost element fall into one group.
            Set<String> dims = Stream.of(dimFields).collect(Collectors.toSet());
            dims.remove("costelement");
            dims.remove("costsubelement");
            dimFields = dims.toArray(new String[0]);
            detailDatasetX = detailDatasetX.groupBy((String[]) (String[]) ArrayUtils.concatAll(dimFields, new String[][]{{"costadjustbillid", "costadjustbillno", "costadjustbillids", "costadjustbillids_tag", "exportflag", "exportflagbak"}}))
                    .reduceGroup(new ExceCostDetailGroupFunction(detailDatasetX.getRowMeta()));

            // The per-row balance and expense type tag columns are filled only for the detailed
            // sum type.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                fields = new ArrayList<>(16);
                values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag", DataType.StringType));
                values.add("");
                fields.add(new Field("exptype_tag", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
                detailDatasetX = detailDatasetX.map(new ExceCostDetailFieldFunction(detailDatasetX.getRowMeta()));
            }
        }
        // This runs for every path, with the costElementByCostAccount flag telling the filter
        // which row layout it receives.
        detailDatasetX = detailDatasetX.filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta(), costElementByCostAccount, this.getModel().getDataEntity().getBoolean("isexcedata"), exptype));

        this.getPageCache().put("processbar_key", "75");
        String isExportBill = (String) this.getModel().getValue("isexportbill");
        if ("B".equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = null or exportflag = 'B'");
        } else if ("C".equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = 'C'");
        } else if ("D".equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = 'D'");
        } else if ("E".equals(isExportBill)) {
            detailDatasetX = detailDatasetX.filter("exportflag = 'E'");
        }
        return detailDatasetX;
    }


    private DataSetX getDefaultEmptyDataSetX(JobSession session) {
        ArrayList<Input> inputList = new ArrayList<>();
        // A query on id 0 supplies a dataset with only an id column, which stands in as the empty
        // left side of the join.
        DataSet defaultEmptyDataSetX = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "id", new QFilter[]{new QFilter("id", "=", 0)}, "");
        inputList.add(new DataSetInput(defaultEmptyDataSetX));
        return session.fromInput(inputList.toArray(new Input[0]));
    }

    /**
     * 构造生成差异单明细查询条件，按批次数据转化成input
     */
    private DataSetX buildBalanceDataXNew(QFilter[] filters, String sumType, JobSession session, List<Object> container, boolean costElementByCostAccount) {
        String balName = "cal_balance";
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // The new balance model reads cal_bal instead of cal_balance.
        if (isNewBalance) {
            balName = "cal_bal";
        }
        // 查询余额表中的物料列表
        DataSet material = QueryServiceHelper.queryDataSet(this.getClass().getName(), balName, "material", new QFilter[]{filters[0]}, "");
        material = material.distinct();
        Map<Integer, Set<Long>> materialIdMap = new HashMap<>(16);
        int lot = 0;
        //按批次大小分批，最后不足一批的物料单独成批
        int size = getBatchSize();
        Set<Long> materialIdSet = new HashSet<>(16);
        // Materials are cut into lots of exactly size ids. For example, with size 5000, 12000
        // materials give lots 1 and 2 with 5000 each and lot 3 with 2000. Lot 0 is used only when
        // fewer than size materials exist, including none. When the count is an exact multiple of
        // size, the final lot holds an empty set.
        for (Row row : material) {
            materialIdSet.add(row.getLong("material"));
            if (materialIdSet.size() == size) {
                lot = lot + 1;
                Set<Long> idSet = new HashSet<>(materialIdSet);
                materialIdMap.put(lot, idSet);
                materialIdSet.clear();
            }
        }
        if (lot == 0) {
            materialIdMap.put(lot, materialIdSet);
        } else {
            lot = lot + 1;
            materialIdMap.put(lot, materialIdSet);
        }
        Input[] inputs = createBalanceData(materialIdMap, container, filters, sumType, balName, costElementByCostAccount, isNewBalance);
        return session.fromInput(inputs);
    }

    /**
     * 获取物料分批批次
     */
    private int getBatchSize() {
        DBRoute dbRoute = new DBRoute("scm");
        int defaultSize = 5000;
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 1361471785928782848 AND FKEY = 'exceCostSize'";
        DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute, strSql);
        Iterator<Row> it = batSizeData.iterator();
        if (it.hasNext()) {
            // Only the first row is read. A non-numeric FVALUE throws NumberFormatException. A
            // value of zero or less never matches a set size after an add, so every material ends
            // up in lot 0.
            defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());
        }
        return defaultSize;
    }


    /**
     * 按参数配置的分录行数上限拆分单据
     */
    private Collection<DynamicObject> splitBillsByBatchSize(Map<String, DynamicObject> costAdjustBillMap, boolean costElementByCostAccount, ExceCostQueryFilterParam param) {
        // 获取批量大小
        Integer batchSizeObj = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXCECOST_EXPORT_LIMIT);
        // A missing parameter means 5000. Zero or a negative value turns splitting off and returns
        // the map's values unchanged.
        int batchSize = (batchSizeObj == null) ? 5000 : batchSizeObj;
        if (batchSize <= 0) {
            return costAdjustBillMap.values();
        }
        List<DynamicObject> result = new ArrayList<>(costAdjustBillMap.size());

        for (DynamicObject bill : costAdjustBillMap.values()) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            int size = entries.size();
            if (size <= batchSize) {
                result.add(bill);
                continue;
            }

            // 需要拆分——转换为列表以便截取
            List<DynamicObject> allEntries = new ArrayList<>(entries);
            int totalEntries = allEntries.size();

            // 分段处理，每段最多batchSize条
            int billIndex = 0;
            // For example, 12000 entries with batchSize 5000 give three bills holding 5000, 5000
            // and 2000 entries. The first of these is the original bill object.
            for (int start = 0; start < totalEntries; start += batchSize) {
                int end = Math.min(start + batchSize, totalEntries);
                List<DynamicObject> batch = allEntries.subList(start, end);

                // 第一张单据直接修改原单据
                DynamicObject targetBill;
                if (billIndex == 0) {
                    targetBill = bill;
                    // 清空原集合准备填充新的子范围
                    entries.clear();
                } else {
                    // 后续单据克隆主信息
                    if (param == null) {
                        // Without param the org comes from the form, so calorgfilter must be set.
                        // cloneCostAdjustHead calls getPkValue on it.
                        DynamicObject calorg = this.getModel().getDataEntity().getDynamicObject("calorgfilter");
                        targetBill = cloneCostAdjustHead(bill, calorg, costElementByCostAccount, null);
                    } else {
                        targetBill = cloneCostAdjustHead(bill, null, costElementByCostAccount, param);
                    }
                }

                // 添加当前子范围的分录
                DynamicObjectCollection targetEntries = targetBill.getDynamicObjectCollection("entryentity");
                // Numbering restarts at 1 in every resulting bill.
                int seq = 1;
                for (DynamicObject entry : batch) {
                    // 重置序号
                    entry.set("seq", seq);
                    targetEntries.add(entry);
                    seq++;
                }

                result.add(targetBill);
                billIndex++;
            }
        }
        return result;
    }


    /**
     * cost adjust 单据头部克隆方法
     */
    private DynamicObject cloneCostAdjustHead(DynamicObject srcBill, DynamicObject calorg,
                                              boolean costElementByCostAccount, ExceCostQueryFilterParam param) {
        // The entity type follows the cost-element flag. The bill number is always taken from the
        // cal_costadjust_subentity rule.
        String entityName = costElementByCostAccount ? "cal_costadjust_subentity" : "cal_costadjustbill";
        DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(entityName);
        newBill.set("currency", srcBill.get("currency")); // 币别
        newBill.set("bizdate", srcBill.get("bizdate")); // 业务日期
        newBill.set("bookdate", srcBill.get("bookdate")); // 记账日期
        newBill.set("billstatus", srcBill.get("billstatus")); // 单据状态
        newBill.set("createtype", srcBill.get("createtype")); // 单据来源
        newBill.set("costaccount", srcBill.get("costaccount"));
        newBill.set("calorg", srcBill.get("calorg"));
        newBill.set("creator", srcBill.get("creator"));
        newBill.set("createtime", srcBill.get("createtime"));
        newBill.set("biztype", srcBill.get("biztype"));
        newBill.set("billtype", srcBill.get("billtype"));
        newBill.set("cstype", srcBill.get("cstype"));
        newBill.set("remark", srcBill.get("remark"));
        newBill.set("difftype", srcBill.get("difftype"));
        String number;
        if (param == null) {
            // The number is allocated under the org from the form when param is null, otherwise
            // under param's org id.
            number = BillNoHelper.getBillNo("cal_costadjust_subentity", newBill, calorg.getPkValue().toString());
        } else {
            number = BillNoHelper.getBillNo("cal_costadjust_subentity", newBill, param.getCalOrgId().toString());
        }
        newBill.set("billno", number);
        return newBill;
    }
}
