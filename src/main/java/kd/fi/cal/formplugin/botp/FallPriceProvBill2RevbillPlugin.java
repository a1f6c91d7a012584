/*
 * Guards and completes the conversion of cal_price_provbill into cal_price_revbill. Once the
 * source data loads, the first source bill's cost account and period are compared with that
 * account's current period. The conversion stops with an error unless the bill is from an earlier
 * period or a parameter allows current-period use. After conversion, the target bills pass through
 * the expiry-date calculation and then the age calculation, in that order.
 */
package kd.fi.cal.formplugin.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceAgeRevCal;
import kd.fi.cal.business.fallprice.FallPriceExpiryDateRevCal;
import kd.fi.cal.business.fallprice.IFallPriceRevCal;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class FallPriceProvBill2RevbillPlugin extends AbstractConvertPlugIn {

    /**
     * Each name is used both in the query's select list and as the key read back from the result
     * rows. costaccount.id is aliased to costaccount so that the same key works.
     */
    private static final String period_id = "periodid";
    private static final String cost_account = "costaccount";

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> srcRows = e.getSourceRows();
        if (null == srcRows || srcRows.isEmpty()) {
            return;
        }
        // Only the first source row's bill is checked; any other selected bills are not validated
        // here.
        Long billid = srcRows.get(0).getLong("id");

        DynamicObjectCollection proBill = QueryServiceHelper.query("cal_price_provbill",
                cost_account + ".id as costaccount," + period_id + ",entry.material.number,entry.baseqty,entry.rushbaseqty",
                new QFilter("id", "=", billid).toArray());
        // The query also selects entry fields, but only header values are read, taken from the
        // first returned row. An empty result would fail here with an index error.
        long costAccountId = proBill.get(0).getLong(cost_account);
        long periodId = proBill.get(0).getLong(period_id);
        //获取当前账簿期间
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // A cost account with no current period cannot be compared, so conversion is stopped.
        if (null == curPeriod) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未设置当前期间。", "FallPriceProvBill2RevbillPlugin_0", "fi-cal-formplugin", new Object[0]));
        }
        // Period ids are compared as strings. If the current period's id sorts at or before the
        // bill's (for example both "1005", giving 0), the bill is not treated as past and the
        // error is raised unless ALLOW_CURRENT_PERIOD_PRICE_REV is on.
        if (curPeriod.getString("id").compareTo(String.valueOf(periodId)) <= 0
                && !CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ALLOW_CURRENT_PERIOD_PRICE_REV)) {
            //不是往期数据且不允许当期冲回，则报错
            throw new KDBizException(ResManager.loadKDString("请选择往期数据。", "FallPriceProvBill2RevbillPlugin_1", "fi-cal-formplugin", new Object[0]));
        }
        return;
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        //到期日冲减
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("cal_price_revbill");

        // The expiry-date calculation runs first and returns the entity array that the age
        // calculation then works on, so the two steps must keep this order. The age step's return
        // value is not used.
        IFallPriceRevCal expiryDateRush = new FallPriceExpiryDateRevCal(entitys);
        entitys = expiryDateRush.calculate();

        IFallPriceRevCal ageRush = new FallPriceAgeRevCal(entitys);
        ageRush.calculate();
    }

}
