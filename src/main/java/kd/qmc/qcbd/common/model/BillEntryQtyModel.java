/*
 * Holds the quantity read from a bill entry row for the row-splitting utility.
 */
package kd.qmc.qcbd.common.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据分录行的数量、物料、单位、基本单位
 */
public class BillEntryQtyModel {
    private final BigDecimal qty;

    public BillEntryQtyModel(BigDecimal qty, DynamicObject material, DynamicObject unit, DynamicObject baseUnit) {
        this.qty = qty;
    }

    public BigDecimal getQty() {
        return qty;
    }
}
