package kd.qmc.qcbd.common.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据分录行的数量、物料、单位、基本单位
 */
public class BillEntryQtyModel {
    private final BigDecimal qty;
    private final DynamicObject material;
    private final DynamicObject unit;
    private final DynamicObject baseUnit;

    public BillEntryQtyModel(BigDecimal qty, DynamicObject material, DynamicObject unit, DynamicObject baseUnit) {
        this.qty = qty;
        this.material = material;
        this.unit = unit;
        this.baseUnit = baseUnit;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public DynamicObject getMaterial() {
        return material;
    }

    public DynamicObject getUnit() {
        return unit;
    }

    public DynamicObject getBaseUnit() {
        return baseUnit;
    }
}
