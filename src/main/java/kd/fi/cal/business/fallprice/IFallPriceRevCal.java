package kd.fi.cal.business.fallprice;

import kd.bos.entity.ExtendedDataEntity;

/**
 * One step of computing a fall-price reversal bill (cal_price_revbill): it reverses part of the
 * provision rows and hands the bills on to the next step.
 */
public interface IFallPriceRevCal {
    ExtendedDataEntity[] calculate();
}
