/*
 * Supplies the two fee share algorithms: each constant builds a new FeeShareAlgorithm that differs
 * only in the weight it reads from a cost record entry, base quantity or actual cost. A missing
 * value weighs zero.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The two ways of sharing a fee: a material's fee by the entries' quantities, an expense item's
 * fee by the entries' actual costs.
 */
public enum FeeShareAlgoFactory {
    MaterialFeeShare {
        @Override
        public FeeShareAlgorithm create() {
            return new FeeShareAlgorithm() {
                @Override
                protected BigDecimal weight(DynamicObject asstEntry) {
                    return nz(asstEntry.getBigDecimal("baseqty"));
                }
            };
        }
    },
    ExpenseItemFeeShare {
        @Override
        public FeeShareAlgorithm create() {
            return new FeeShareAlgorithm() {
                @Override
                protected BigDecimal weight(DynamicObject asstEntry) {
                    return nz(asstEntry.getBigDecimal("actualcost"));
                }
            };
        }
    };

    public abstract FeeShareAlgorithm create();

    /**
     * A missing field counts as zero. The entry then adds nothing to the total and gets a zero
     * share, unless it is the last entry, which takes the rounding remainder.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
