/*
 * Selects the purchase cost records that need a temporary voucher. getDefaultListFilter reads the
 * discharge type from the application parameter of the accounting org of the first selected cost
 * account. For UNCLEAR it returns an always-false filter; otherwise it queries candidate rows from
 * cal_costrecord. Each row is then checked in memory against its account's current period from
 * getCostAccMap, and split records are reduced to one per bill number. The page finally gets a
 * plain id-in filter on the surviving ids.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.WriteLogHelper;

/**
 * 采购暂估凭证处理页面辅助类，按核算组织参数中的冲减方式取出需要生成暂估凭证的成本记录
 *
 */
public class PurTempCostRecordPageHelper extends CommonCostRecordPageHelper{
    /**
     * Used only to log failures of the per-row date checks.
     */
    private static Log logger = LogFactory.getLog(PurTempCostRecordPageHelper.class);//记录日志


    @Override
    public String getPerm() {
        return "/LRTO/JV2TYZ";
    }

    @Override
    public QFilter getDefaultListFilter(List<Long> costAccountList) {
        QFilter qFilter=null;
        Map<DynamicObject, List<Long>> map = getPeriodMap(costAccountList);
        Long calOrgID = 0l;
        // Only the first cost account decides the org. With no accounts, calOrgID stays 0 and the
        // parameter is read for org 0.
        if (costAccountList!= null && costAccountList.size()>0) {
            DataSet costAccountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "calorg", new QFilter("id", "=", costAccountList.get(0)).toArray(), null);
            for (Row t : costAccountSet) {
                calOrgID = t.getLong("calorg");
            }
        }
        // This single parameter value decides the branch for all selected accounts, even though
        // each record row also carries its own dischargetype.
        String dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrgID, 0L, "dischargetype");
        if(DischargeTypeEnum.UNCLEAR.getValue().equals(dischargetype)){
            return QFilter.of("1 <> 1",new Object[]{});
        }
        if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype)) {
            qFilter = new QFilter("dischargetype", "in", new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue()});
            qFilter.and("writeoffstatus", "in", new String[]{"B"});
            qFilter.and("isinitbill", "=", Boolean.FALSE);
            QFilter qFilter2 = getPeriodFilter(map, "bookdate", "2");//按业务日期过滤期间
            qFilter.and(qFilter2);
        } else {
            qFilter = new QFilter("dischargetype", "in", new String[]{DischargeTypeEnum.BEGINPERIODCLEAR.getValue()});
            qFilter.and("writeoffstatus", "in", new String[]{"B"," "});
        }
        Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
        QFilter q = new QFilter("bizentityobject", "in", purBills);

        Map<Long, DynamicObject> plisCostAccMap = getCostAccMap(costAccountList);//账簿对应的当前期间
        // Adds the inherited bookdate restriction, which is skipped when the base returns null.
        QFilter bookdateQFilter = getBookDateQFilter();

        if(null!=bookdateQFilter){
            q.and(bookdateQFilter);
        }
        if(null!=costAccountList && costAccountList.size()>0) {
            q.and("costaccount", "in", costAccountList);
        }
        // q.and mutates q, so the query filter is entity numbers, bookdate, accounts and the
        // branch filter together. The write-off start and end period dates are joined in so the
        // loop below needs no further lookups.
        DataSet costrecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,period,dischargetype,costaccount,bookdate,writeoffperiod,writeoffperiod.begindate as wbegindate,writeoffperiod.enddate as wenddate,writeoffendperiod,writeoffendperiod.begindate as wendbegindate,writeoffendperiod.enddate as wendenddate,writeoffstatus,issplit,issplitcreate", new QFilter[]{q.and(qFilter)}, null);
        List<Long> idList = new ArrayList<>(4096);
        List<Long> varifyIdList = new ArrayList<>(2048);
        for (Row dsRow : costrecordDs) {
            String dischargetypev = dsRow.getString("dischargetype");
            Long costAccId = dsRow.getLong("costaccount");
            DynamicObject costAccDy = plisCostAccMap.get(costAccId);
            // Rows whose account has no current-period entry are dropped.
            if (null == costAccDy) {
                continue;
            }
            // Worked case with the current period ending on day 30. A bookdate of day 12 with no
            // write-off periods passes. With a write-off end period that starts on day 1 of the
            // next period, the row also passes. If that end period started on day 5 of this
            // period, the row fails, because its start must lie after the period end.
            if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargetypev)) {
                Date bookdate = dsRow.getDate("bookdate");
                Date costBeginDate = costAccDy.getDate("begindate");
                Date costEndDate = costAccDy.getDate("enddate");
                Date wbegindate = dsRow.getDate("wbegindate");
                boolean notWriteoff = true;
                // notWriteoff is true only when a write-off start period date exists. When it is
                // false, the third condition holds without comparing dates.
                if(null == wbegindate){
                    notWriteoff = false;
                }
                //分别取出 核销开始期间 和核销结束期间
                long writeoffendperiod = dsRow.getLong("writeoffendperiod");
                Date wendbegindate = dsRow.getDate("wendbegindate");
                // Exceptions raised in the checks, such as from a null bookdate or period end
                // date, are logged and the row is left out.
                try {
                    //业务日期不晚于期末；有核销结束期间时，业务日期早于其开始日且其开始日晚于期末；有核销开始期间时，其开始日不晚于期末
                    if ((bookdate.before(costEndDate) || bookdate.equals(costEndDate))
                            && (writeoffendperiod == 0 || (bookdate.before(wendbegindate) && wendbegindate.after(costEndDate)))
                            && (!notWriteoff || wbegindate.before(costEndDate) || wbegindate.equals(costEndDate))) {
                        // Split or split-created rows are held back so that only one per bill
                        // number is kept below.
                        if(dsRow.getBoolean("issplit") || dsRow.getBoolean("issplitcreate")) {
                            varifyIdList.add(dsRow.getLong("id"));
                        }else{
                            idList.add(dsRow.getLong("id"));
                        }
                    }
                }catch (Exception ex){
                    WriteLogHelper.writeErrorLog(logger, "PurTempCostRecordPageHelper-getDefaultListFilter", ex);
                }
            } else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetypev)) {
                Long id = costAccDy.getLong("id");
                // The id of the account's current-period entry must equal the row's
                // writeoffperiod. The bookdate range was already enforced by the query.
                if (id.equals(dsRow.getLong("writeoffperiod"))) {
                    idList.add(dsRow.getLong("id"));
                }
            }
        }

        if (!varifyIdList.isEmpty()){
            QFilter db = new QFilter("id","in",varifyIdList);
            // The re-query requires status B, so split rows that the BEGINPERIODCLEAR branch
            // admitted with a single-space status are dropped here.
            db.and(new QFilter("writeoffstatus","in",new String[]{"B"}));
            DataSet count = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord","id,writeoffperiod,billnumber", new QFilter[]{db}, null);
            // Example: bill X has rows with write-off periods 101 and 102. maxP keeps the id from
            // the row with 102, so one row per billnumber joins idList.
            DataSet maxCount = count.groupBy(new String[]{"billnumber"}).maxP("writeoffperiod", "id").finish();//每个单据编号只取核销期间最大的记录
            for (Row row : maxCount){
                idList.add(row.getLong("id"));
            }
        }
        // The final filter is by id alone, so the list shows exactly the ids collected above, and
        // none of the earlier conditions are reapplied.
        qFilter = new QFilter("id", "in", idList);

        return qFilter;
    }

    /**
     * 返回需要隐藏的字段列表
     *
     * @return
     */
    @Override
    public String[] getHideColNames(){
        return new String[]{"billnumber",
                "period.number",
                "period.name",
                "storageorgunit.name",
                "iscostcarryover",//是否已生成成本结转凭证
                "carryovervouchernum",//成本结转凭证号
                "isfeevoucher",//是否已生成费用凭证
                "feevouchernum",//费用凭证号
                "ownertype",
                "owner.name",
                "assist",
                "lot",
                "project.number",
                "ispresent",
                "invtype.name",
                "invstatus.name",
                "warehouse.name",
                "location.name",
                "adjustamount",
                "localtax"
        };
    }

    /**
     * 返回需要隐藏的按钮列表
     *
     * @return
     */
    @Override
    public String[] getHideButtonNames(){
        // Leaves the temporary-voucher generate, delete and preview buttons visible while hiding
        // the other voucher buttons. The repair buttons show only in debug mode.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_DEBUG_MODEL)) {//调试模式
            return new String[]{
                    "tbl_fivoucher",//生成冲减凭证
                    "tbl_dischargevoucher",
                    "tbl_carryovervoucher",//生成成本结转凭证
                    "tbl_delvoucher",//删除冲减凭证
                    "tbl_deldischargevoucher",
                    "tbl_delcarryovervoucher",//删除成本结转凭证
                    "tbl_queryoutwriteoffrecord",//查询出库单据核销记录
                    "tbl_feevoucher",//生成费用凭证
                    "tbl_delfeevoucher",//删除费用凭证
                    "bar_previewvoucher",
                    "bar_revpreviewvoucher",
                    "bar_carpreviewvoucher",
                    "bar_feepreviewvoucher"
            };
        }else{
            return new String[]{
                    "tbl_fivoucher",//生成冲减凭证
                    "tbl_dischargevoucher",
                    "tbl_carryovervoucher",//生成成本结转凭证
                    "tbl_delvoucher",//删除冲减凭证
                    "tbl_deldischargevoucher",
                    "tbl_delcarryovervoucher",//删除成本结转凭证
                    "tbl_queryoutwriteoffrecord",//查询出库单据核销记录
                    "tbl_feevoucher",//生成费用凭证
                    "tbl_delfeevoucher",//删除费用凭证
                    "bar_previewvoucher",
                    "bar_revpreviewvoucher",
                    "bar_carpreviewvoucher",
                    "bar_feepreviewvoucher",
                    "btn_repaircreate",
                    "btn_repairdelete"
            };
        }
    }

    @Override
    public String getCaption() {
        return ResManager.loadKDString("采购暂估凭证处理","PurTempCostRecordPageHelper_0","fi-cal-formplugin",new Object[0]);
    }
}
