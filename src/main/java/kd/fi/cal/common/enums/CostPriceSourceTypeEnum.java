package kd.fi.cal.common.enums;

/** TODO */
public enum CostPriceSourceTypeEnum {
    ;
}
