package kd.fi.cal.formplugin.summary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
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
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import kd.fi.cal.formplugin.summary.service.ExceCostQueryFilterParam;

public class ExceCostSummaryBillPlugin extends SchemeSettingPlugin implements BeforeF7SelectListener,
    ClickListener, HyperLinkClickListener, ProgresssListener {

    private static final Log logger = LogFactory.getLog(ExceCostSummaryBillPlugin.class);
    private static class Info {
        Long balid;
        Long eid;
        Long sid;
        BigDecimal amt;

        public Info(Long balid, Long eid, Long  sid, BigDecimal amt) {
            this.balid = balid;
            this.eid = eid;
            this.sid = sid;
            this.amt = amt;
        }
    }

    /**
     * Fills the subentryentity of one cost adjustment entry from the comma-separated balance ids.
     * It also reports the written amounts per balance through balanceId_detail_calsubamt.
     */
    private void createCostAdjDetail(Map<Long, Long> balanceId_elementId,
                                     Map<Long, Long> balanceId_subElementId,
                                     Map<Long, BigDecimal> balanceId_subAmt,
                                     Map<Long, BigDecimal> balanceId_detail_calsubamt,
                                     List<Long[]> costAllSubElements,
                                     DynamicObject costAdjustEntry,
                                     Object material,
                                     Object currency,
                                     String balanceids,
                                     BigDecimal adjustAmt,
                                     BigDecimal qty,
                                     boolean negative,
                                     String sumType,
                                     Set<String> subElement_disabled_error,
                                     Set<Long> subElement_delete_error,
                                     Map<String, String> dupSet,
                                     ExceCostQueryFilterParam param) {
        int amtPrecision;
        // Without a query parameter the amount precision is read from the page cache, and it must
        // have been stored there as an integer.
        if (param == null)
            amtPrecision = Integer.parseInt(getPageCache().get(
                "amtPrecision"));
        else
            amtPrecision = param.getAmtPrecision();
        // Sorted by absolute amount ascending, ties broken by balance id, so the largest absolute
        // amount comes last and absorbs the rounding remainder below. Two entries with equal
        // absolute amount and equal balance id count as one and only the first is kept.
        TreeSet<Info> balId_eid_sid_subAmt = new TreeSet<>((a, b) ->
            a.amt.abs().compareTo(b.amt.abs()) == 0 ?
                a.balid.compareTo(b.balid) : a.amt.abs().compareTo(b.amt.abs()));
        Map<String, BigDecimal> keycol_adjMap = new HashMap<>();
        Map<String, BigDecimal> keycol_no_adjMap = new HashMap<>();
        Map<String, List<String>> eid_sid_keycol_adj = new HashMap<>();
        Map<String, List<String>> eid_sid_keycol_no_adj = new HashMap<>();
        Set<String> exist_element_keys = new HashSet<>();
        boolean allSubAmtZero = true;
        BigDecimal curSubAmt = BigDecimal.ZERO;
        BigDecimal absSubAmt = BigDecimal.ZERO;
        for (String s : balanceids.split("\\,")) {
            if (!StringUtils.isEmpty(s)) {
                Long balanceid = Long.parseLong(s);
                Long elementid = balanceId_elementId.get(balanceid);
                Long subelementid = balanceId_subElementId.get(balanceid);
                BigDecimal curAmt = balanceId_subAmt.get(balanceid);
                if (curAmt == null) curAmt = BigDecimal.ZERO;
                // The sign is flipped unless negative is set, so subAmt is always the amount in
                // the direction of the adjustment.
                BigDecimal subAmt = negative ? curAmt : curAmt.negate();
                if (BigDecimal.ZERO.compareTo(subAmt) != 0) {
                    allSubAmtZero = false;
                    // Keys here are sub element then element joined by '|', the same order as
                    // dupSet keys and as costAllSubElements entries ([0] sub element, [1]
                    // element).
                    exist_element_keys.add(subelementid + "|" + elementid);
                }
                curSubAmt = curSubAmt.add(subAmt);
                // keyCol is balance#element#sub element. The per-element lists below are keyed
                // element#sub element, matching curKey in the output loop.
                String keyCol = balanceid + "#" + elementid + "#" + subelementid;
                balId_eid_sid_subAmt.add(new Info(balanceid, elementid, subelementid, subAmt));
                absSubAmt = absSubAmt.add(subAmt.abs());
                keycol_no_adjMap.put(keyCol, subAmt);
                String eid_sid = elementid + "#" + subelementid;
                eid_sid_keycol_no_adj.putIfAbsent(eid_sid, new ArrayList<>());
                List<String> keyCols = eid_sid_keycol_no_adj.get(eid_sid);
                keyCols.add(keyCol);
            }
        }
        Set<String> disable = new HashSet<>();
        Set<String> enable = new HashSet<>();
        Set<String> curKeys = new HashSet<>(dupSet.keySet());
        // disable holds the dupSet keys that are also configured sub elements, and is computed
        // only when the two counts differ.
        if (curKeys.size() != costAllSubElements.size()) {
            disable = new HashSet<>(dupSet.keySet());
            for (Long[] costAllSubElement : costAllSubElements) {
                enable.add(costAllSubElement[0] + "|" + costAllSubElement[1]);
            }
            disable.retainAll(enable);
        }
        for (String exist_element_key : exist_element_keys) {
            String[] split = exist_element_key.split("\\|");
            if (!dupSet.containsKey(exist_element_key) && split[1] != null) {
            }
            if (!disable.isEmpty() && disable.contains(exist_element_key)) {
                String s = dupSet.get(exist_element_key);
            }
        }
        // Nothing is written when the caller has collected deleted or disabled sub element errors.
        // The entry then gets no detail rows.
        if (!subElement_delete_error.isEmpty() || !subElement_disabled_error.isEmpty()) return;
        // A non-zero difference between the requested adjustment and the current sub amounts
        // selects the proportional allocation. A zero difference writes the current sub amounts
        // unchanged.
        BigDecimal diff = adjustAmt.subtract(curSubAmt);
        // When every sub amount is zero but a quantity exists, no proportional split is possible.
        // The zero-diff branch is forced instead, which gives the whole adjustAmt to the default
        // material element further down.
        if (allSubAmtZero && BigDecimal.ZERO.compareTo(curSubAmt) == 0
            && BigDecimal.ZERO.compareTo(qty) != 0) {
            diff = BigDecimal.ZERO;
        }
        if (BigDecimal.ZERO.compareTo(diff) != 0) {
            // Each entry gets its absolute amount times adjustAmt / absSubAmt, rounded to
            // amtPrecision, and the last entry takes whatever is left so the shares add up exactly
            // to adjustAmt. Example with precision 2, amounts -10, 20, 30 and adjustAmt 100: the
            // ratio is 1.6666666667, the shares are 16.67 and 33.33, and the last gets 100 - 50.00
            // = 50.00. Because absolute values are used, every share has the sign of adjustAmt.
            BigDecimal avg_amt = adjustAmt.divide(absSubAmt, 10, RoundingMode.HALF_UP);
            int size = 0;
            String lastKeyCol = null;
            BigDecimal pre = BigDecimal.ZERO;
            for (Info cur : balId_eid_sid_subAmt) {
                Long balid = Long.parseLong(cur.balid.toString());
                if (cur.eid == null) {
                    size++;
                    continue;
                }
                Long eid = Long.parseLong(cur.eid.toString());
                Long sid = Long.parseLong(cur.sid.toString());
                BigDecimal subAmt = new BigDecimal(cur.amt.toString());
                String keyCol = balid + "#" + eid + "#" + sid;
                String eid_sid = eid + "#" +  sid;
                eid_sid_keycol_adj.putIfAbsent(eid_sid, new ArrayList<>());
                List<String> keyCols = eid_sid_keycol_adj.get(eid_sid);
                keyCols.add(keyCol);
                size++;
                // The last entry is found by counting, so skipped null-element entries still
                // advance size. Its share is not computed here but set after the loop.
                if (size == balId_eid_sid_subAmt.size()) {
                    lastKeyCol = keyCol;
                    continue;
                }
                BigDecimal curAdjAmt = subAmt.abs().multiply(avg_amt).setScale(amtPrecision, RoundingMode.HALF_UP);
                keycol_adjMap.put(keyCol, curAdjAmt);
                pre = pre.add(curAdjAmt);
            }
            // the last entry takes the rounding remainder
            keycol_adjMap.put(lastKeyCol, adjustAmt.subtract(pre));
        }
        // One or more detail rows are written per configured sub element, in costAllSubElements
        // order, and seq runs from 1 without gaps. Pairs with a null id are skipped, and pairs
        // with no matching balance get a single zero-amount row.
        int seq = 1;
        for (Long[] costAllSubElement : costAllSubElements) {
            if (costAllSubElement[0] == null || costAllSubElement[1] == null) continue;
            String curKey = costAllSubElement[1] + "#" + costAllSubElement[0];
            if (BigDecimal.ZERO.compareTo(diff) == 0) {
                if (eid_sid_keycol_no_adj.containsKey(curKey)) {
                    List<String> keyCols = eid_sid_keycol_no_adj.get(curKey);
                    for (String keyCol : keyCols) {
                        BigDecimal subAmt = keycol_no_adjMap.get(keyCol);
                        String[] balId_eid_sid = keyCol.split("#");
                        if (BigDecimal.ZERO.compareTo(qty) != 0 &&
                            BigDecimal.ZERO.compareTo(curSubAmt) == 0 && allSubAmtZero) {
                            Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
                            String defaultKey = defaultMaterialElements[1] + "#" + defaultMaterialElements[0];
                            if (curKey.equals(defaultKey)) {
                                subAmt = adjustAmt;
                            }
                        }
                        DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                        detail.set("sub_material", material);
                        detail.set("sub_currency", currency);
                        detail.set("sub_adjustamt", subAmt);
                        detail.set("costelement", balId_eid_sid[1]);
                        detail.set("costsubelement", balId_eid_sid[2]);
                        detail.set("seq",seq++);
                        // Records the amount actually written for each balance id, so the caller
                        // can compare it with the balance.
                        balanceId_detail_calsubamt.put(Long.parseLong(balId_eid_sid[0]), subAmt);
                    }
                } else {
                    DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                    detail.set("sub_material", material);
                    detail.set("sub_currency", currency);
                    detail.set("sub_adjustamt", BigDecimal.ZERO);
                    detail.set("costelement", costAllSubElement[1]);
                    detail.set("costsubelement", costAllSubElement[0]);
                    detail.set("seq",seq++);
                }
            } else {
                if (eid_sid_keycol_adj.containsKey(curKey)) {
                    List<String> keyCols = eid_sid_keycol_adj.get(curKey);
                    for (String keyCol : keyCols) {
                        BigDecimal subAmt = keycol_adjMap.get(keyCol);
                        String[] balId_eid_sid = keyCol.split("#");
                        DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                        detail.set("sub_material", material);
                        detail.set("sub_currency", currency);
                        detail.set("sub_adjustamt", subAmt);
                        detail.set("costelement", balId_eid_sid[1]);
                        detail.set("costsubelement", balId_eid_sid[2]);
                        detail.set("seq",seq++);
                        balanceId_detail_calsubamt.put(Long.parseLong(balId_eid_sid[0]), subAmt);
                    }
                } else {
                    DynamicObject detail = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
                    detail.set("sub_material", material);
                    detail.set("sub_currency", currency);
                    detail.set("sub_adjustamt", BigDecimal.ZERO);
                    detail.set("costelement", costAllSubElement[1]);
                    detail.set("costsubelement", costAllSubElement[0]);
                    detail.set("seq",seq++);
                }
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String cacheId = getPageCache().get("cacheId");
        String process = getPageCache().get("processbar_key");
        if (process != null && process.length() != 0) {
            int p = Integer.parseInt(process);
            progressEvent.setProgress(p);
        }
        // Results are loaded only once the background query has left a cacheId. Earlier polls just
        // advance the bar.
        if (!StringUtils.isEmpty(cacheId)) {
            try (AlgoContext ctx = Algo.newContext()) {
                // A cacheId starting with the Exception class name carries an error text instead
                // of a cache id. Throwing it routes it to the error notification in the catch
                // block.
                if (cacheId.startsWith(Exception.class.getName())) {
                    throw new KDBizException(cacheId);
                }
                ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
                bar.stop();
                if (cacheId.startsWith(Exception.class.getName())) {
                    throw new KDBizException(cacheId);
                }
                String sumType = getPageCache().get("sumType");
                if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                    logger.info("output cacheId is : " + cacheId);
                    progressEvent.setProgress(80);
                    bar.setPercent(80);
                    DataSet detailDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
                    int partitionSize = this.getModel().getDataEntity().getInt("partitionsize");
                    // A partition size of 0 means no row limit. Otherwise only the first
                    // partitionSize rows are loaded.
                    if (partitionSize != 0) {
                        detailDataset = detailDataset.top(partitionSize);
                    }
                    progressEvent.setProgress(90);
                    bar.setPercent(90);
                    loadDetailRowData(detailDataset.orderBy(new String[]{"calorg", "storageorgunit", "warehouse", "material"}));
                } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)){
                    // Grouping fields are every non-amount, non-quantity, non-long entry field of
                    // cal_excebalancesumlist, excluding balanceids.
                    Set<String> allField = new HashSet<>(16);
                    MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_excebalancesumlist");
                    EntryProp entryProp = (EntryProp)entitytype.getProperty("entryentity");
                    for (IDataEntityProperty pro: entryProp.getDynamicCollectionItemPropertyType().getProperties()) {
                        if (! (pro instanceof AmountProp
                                || pro instanceof QtyProp
                                || pro instanceof LongProp) )
                            allField.add(pro.getName());
                    }
                    allField.remove("balanceids");
                    logger.info("output cacheId is : " + cacheId);
                    DataSet detailDataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true)
                            .orderBy(new String[]{"calrangeid", "material"});
                    logger.info("dataSet out put is finished");
                    progressEvent.setProgress(80);
                    bar.setPercent(80);
                    List<DataSet> list = new ArrayList<>(16);
                    list.add(detailDataSet);
                    List<String> fields = new ArrayList<>(32);
                    fields.addAll(allField);
                    fields.add("periodendqty");
                    fields.add("periodendactualcost");
                    fields.add("margin");
                    loadGroupByRowData(list, fields);
                    progressEvent.setProgress(90);
                    bar.setPercent(90);
                }
            } catch (Exception e) {
                logger.info("exceCostSummaryBillPlugin after asynchronized error : ", e);
                String errorMsg = ResManager.loadKDString("期末余额汇报表查询异常报错。", "ExceCostSummaryBillPlugin_31", "fi-cal-formplugin",
                    new Object[0]);
                String errorContent = e.getMessage();
                // Messages longer than 250 characters are cut to their first 251 characters.
                if(!StringUtils.isEmpty(errorContent) && errorContent.length() > 250) {
                    errorContent = errorContent.substring(0,251);
                }
                getView().showErrorNotification(errorMsg + errorContent);
                ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
                bar.stop();
            } finally {
                // Clearing both keys makes the next poll a no-op, so the same result is not loaded
                // twice.
                this.getPageCache().remove("cacheId");
                this.getPageCache().remove("processbar_key");
                progressEvent.setProgress(100);
                if (progressEvent.getProgress() == 100) {
                    try {
                        // The bar is hidden only after a one-second pause on this thread.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }

                    this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
                }
            }
        }
    }

    public void setProgress(int process) {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        bar.setPercent(process);
    }

    private DataSetX getDetailDataSetX_web(QFilter[] filters, String sumType, List<Object> container,
        JobSession session, ExceCostQueryFilterParam param, Set<String> exptype) {
        boolean costElementByCostAccount = false;
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // The cost-element-by-cost-account setting is read only under the new balance model, and
        // reading it requires a non-null param.
        if(isNewBalance) {
            costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(param.getCostAccountId());
        }
        DataSetX balanceDatasetX;
        if (SumTypeEnum.DETAILED.getValue().equals(sumType) || SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            balanceDatasetX = buildBalanceDataXNew(filters, sumType, session, container, costElementByCostAccount);
        } else {
            // Sum types other than detailed and the grouped one start from an empty balance set,
            // so the adjustment join yields no rows.
            balanceDatasetX = getDefaultEmptyDataSetX(session);
        }
        Set<String> dimList = ExceCostHelper.getBalDimFields(sumType, true);
        // 获取调整单并按照条件过滤
        DataSetX costAdjustDataSetx = session.fromInput(createBalCostAdjustDataNew(costElementByCostAccount,
                dimList, filters, param));
        // 调整单与余额表按照维度字段leftjoin
        JoinDataSetX joinDataSetX = balanceDatasetX.leftJoin(costAdjustDataSetx);
        for (String dim : dimList) {
            joinDataSetX.on(dim,dim);
        }
        joinDataSetX = joinDataSetX.select(balanceDatasetX.getRowMeta().getFieldNames(),
                new String[]{"costadjustbillid","costadjustbillno","exportflag","exportflagbak","margin"});
        // Grouping on all balance fields plus the bill columns collapses duplicate join rows and
        // sums their margin.
        DataSetX detailDatasetX = joinDataSetX
                .groupBy((String[]) ArrayUtils.concatAll(balanceDatasetX.getRowMeta().getFieldNames(),
                        new String[][]{{"costadjustbillid","costadjustbillno","exportflag","exportflagbak"}}))
                                .sum("margin");
        // 添加字段
        List<Field> billnos = new ArrayList<>(16);
        List<Object> billnosValue = new ArrayList<>(16);
        // Both bill id columns start as empty strings for the group and map functions below to
        // fill.
        billnos.add(new Field("costadjustbillids", DataType.StringType));
        billnos.add(new Field("costadjustbillids_tag", DataType.StringType));
        billnosValue.add("");
        billnosValue.add("");

        detailDatasetX = detailDatasetX.addFields(billnos.toArray(new Field[0]), billnosValue.toArray());

        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        // Rows are filtered here unless the new balance model and balance compression are both on.
        if (!isNewBalance || !balCompress) {
            detailDatasetX = detailDatasetX
                    .filter(new ExceCostSummaryFilterFunction(detailDatasetX.getRowMeta(), false, false, exptype));
        }
        if(costElementByCostAccount) {
            List<String> balanceList = new ArrayList<String>(Arrays.asList(balanceDatasetX.getRowMeta().getFieldNames()));
            balanceList.retainAll(dimList);
            String[] dimFields = balanceList.toArray(new String[balanceList.size()]);
            Set<String> filedNameSet = Arrays.stream(detailDatasetX.getRowMeta().getFieldNames()).collect(Collectors.toSet());
            // The temporary tag column is added only when the rows do not carry it yet.
            if(!filedNameSet.contains("balanceids_tag_tmp")){
                List<Field> fields = new ArrayList<>(16);
                List<Object> values = new ArrayList<>(16);
                fields.add(new Field("balanceids_tag_tmp", DataType.StringType));
                values.add("");
                detailDatasetX = detailDatasetX.addFields(fields.toArray(new Field[0]), values.toArray());
            }
            Set<String> dims = Stream.of(dimFields).collect(Collectors.toSet());
            // Cost element and sub element are dropped from the grouping, so element rows of one
            // dimension combine into a single row.
            dims.remove("costelement");
            dims.remove("costsubelement");
            dimFields = dims.toArray(new String[0]);
            detailDatasetX = detailDatasetX.groupBy((String[])ArrayUtils
                    .concatAll(dimFields, new String[][]{{"costadjustbillid","costadjustbillno",
                            "costadjustbillids","costadjustbillids_tag",
                            "exportflag","exportflagbak"}}))
                            .reduceGroup(new ExceCostDetailGroupFunction(detailDatasetX.getRowMeta()));
            // Only the detailed summary gets the balance id and exception type tag columns, which
            // the map function fills.
            if (SumTypeEnum.DETAILED.getValue().equals(sumType)) {
                List<Field> tagFields = new ArrayList<>(2);
                List<Object> tagValues = new ArrayList<>(2);
                tagFields.add(new Field("balanceids_tag", DataType.StringType));
                tagValues.add("");
                tagFields.add(new Field("exptype_tag", DataType.StringType));
                tagValues.add("");
                detailDatasetX = detailDatasetX.addFields(tagFields.toArray(new Field[0]), tagValues.toArray());
                detailDatasetX = detailDatasetX
                        .map(new ExceCostDetailFieldFunction(detailDatasetX.getRowMeta()));
            }
        }
        String isExportBill = param.getIsExportBill();
        // C, D and E select rows with exactly that export flag. Any other value, including null,
        // keeps rows whose flag is null or B.
        if("C".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'C'");
        }else if("D".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'D'");
        }else if("E".equals(isExportBill)){
            detailDatasetX = detailDatasetX.filter("exportflag = 'E'");
        }else{
            detailDatasetX = detailDatasetX.filter("exportflag = null or exportflag = 'B'");
        }
        return detailDatasetX;
    }

}
