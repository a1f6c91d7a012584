/*
 * An immutable value with no setters: the element and sub-element are primitive longs and the
 * price is kept as given, so one instance stands for one fixed standard-cost line.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * One line of a material's standard cost: the cost element, sub-element and standard price.
 */
public class MaterialCostInfo {
    private final long element;
    private final long subElement;
    private final BigDecimal standardPrice;

    public MaterialCostInfo(long element, long subElement, BigDecimal standardPrice) {
        this.element = element;
        this.subElement = subElement;
        this.standardPrice = standardPrice;
    }

    public long getElement() {
        return element;
    }

    public long getSubElement() {
        return subElement;
    }

    public BigDecimal getStandardPrice() {
        return standardPrice;
    }
}
