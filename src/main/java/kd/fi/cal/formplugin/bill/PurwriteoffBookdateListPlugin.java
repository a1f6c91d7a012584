/*
 * Runs a one-time backfill of purchase write-off book dates when the "updatehisdata_btn" toolbar
 * item is clicked. It refuses to run while the book-date query mode parameter is 0, and does
 * nothing if the history flag is already true. Otherwise it reads each enabled cost account's
 * range, from its start period's begin date to its current period's end date. It queries that
 * account's split-created, status C, non-initial cost records in that range and keeps the earliest
 * book date per cost account and write-off period. That date is saved through
 * WriteOffServerHelper, and the flag is then written to t_cal_dbparam so later clicks return
 * early.
 */
package kd.fi.cal.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 采购账龄日期更新数据插件
 *
 */
public class PurwriteoffBookdateListPlugin extends AbstractListPlugin  {

    /**
     * Only the "updatehisdata_btn" key starts the backfill; other keys are handled by the parent
     * alone.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("updatehisdata_btn".equals(itemKey))
            updateHisData();
    }

    /**
     * 采购账龄日期保存存量数据
     */
    private void updateHisData(){
        // 是否启用根据核销对应的最小的记账日期查询数据
        int purbookdatemodel = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_PUR_BOOKDATE_MODEL);
        // A value of 0 means the mode is off; throwing here aborts before any query or write.
        if(purbookdatemodel == 0){
            throw new KDBizException(ResManager.loadKDString("未开启根据核销对应的最小的记账日期查询数据后台参数，请勿升级数据。","PurwriteoffBookdateUpdateOp_0","fi-cal-opplugin", new Object[0]));
        }

        //是否更新存量数据
        boolean isUpdateEdflag = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PURWRITEOFF_UPDATE_HISDATA);
        // The flag is true once a previous run finished, so this return keeps the backfill from
        // running twice.
        if(isUpdateEdflag)
            return ;

        // Each enabled control entry yields one row with a cost account and its open date range.
        QFilter filter = new QFilter("entry.isenabled", "=", "1");
        DataSet sysPeriod = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity"
                , "entry.costaccount as costaccount,entry.startperiod.begindate as begindate,entry.currentperiod.enddate as enddate"
                , filter.toArray(), null);

        for (Row row : sysPeriod) {
            Long costaccountId = row.getLong("costaccount");
            Date begindate = row.getDate("begindate");
            Date enddate = row.getDate("enddate");
            QFilter commonFilter = new QFilter("costaccount", "=", costaccountId);
            commonFilter.and(new QFilter("isinitbill", "=", Boolean.FALSE));
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            commonFilter.and(billStatusf);
            commonFilter.and(new QFilter("issplitcreate", "=", Boolean.TRUE));
            // The range is turned into a list of book date filters; each one becomes its own ORM
            // input and they are merged below by Algo.
            List<QFilter> bookdateFilters = DateUtils.getDateSplitFilters(begindate, enddate, "bookdate",
                    true);
            List<OrmInput> costRecordOIs = new ArrayList<>(16);
            for (QFilter dateSpitFilter : bookdateFilters) {
                // and() is called on the split filter itself, adding the account, bill status and
                // split conditions to it.
                dateSpitFilter.and(commonFilter);
                OrmInput costRecordOI = new OrmInput(this.getClass().getName(), "cal_costrecord"
                        , "costaccount,writeoffperiod,bookdate", dateSpitFilter.toArray());
                costRecordOIs.add(costRecordOI);
            }
            // With no date filters there is nothing to query, so the account is skipped without
            // building a data set.
            if(costRecordOIs.isEmpty())
                continue;

            Algo algo = Algo.create(this.getClass().getName());
            DataSet costRecordDs = algo.createDataSet(costRecordOIs.toArray(new OrmInput[costRecordOIs.size()]));

            // Keeps one row per account and write-off period with the earliest book date, e.g.
            // rows (A, P1, Mar 5) and (A, P1, Mar 2) become (A, P1, Mar 2).
            costRecordDs = costRecordDs.groupBy("costaccount,writeoffperiod".split(","))
                    .min("bookdate").finish();
            costRecordDs = costRecordDs.distinct();

            for(Row costRecord : costRecordDs){
                Long costaccount = costRecord.getLong("costaccount");
                Long writeoffperiod = costRecord.getLong("writeoffperiod");
                Date bookdate = costRecord.getDate("bookdate");
                // The same earliest date is saved twice, once with "I" and once with "S", for each
                // account and period pair.
                WriteOffServerHelper.saveCalPurWriteoffBookdate(writeoffperiod, costaccount, bookdate, "I");
                WriteOffServerHelper.saveCalPurWriteoffBookdate(writeoffperiod, costaccount, bookdate, "S");
            }
        }
        //更新标记
        DB.execute(new DBRoute("cal"), "update t_cal_dbparam set fvalue = 'true' where fkey = ?",
                new Object[]{CalDbParamConstant.PURWRITEOFF_UPDATE_HISDATA});
    }

}
