package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;

class InspectProBasePluginTest {

    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_inspectpro");
        return StandInView.open(parameter);
    }

    @Test
    void newSchemeShowsMaterialColumnsAndGetsPresetDimensions() {
        StandInView view = open();
        assertTrue(view.isVisible("materielid") && view.isVisible("materielname"));
        assertFalse(view.isVisible("materieltype") || view.isVisible("materieltypename"));
        Set<Object> dimens = new HashSet<>();
        Set<Object> pkids = new HashSet<>();
        for (DynamicObject row : view.getModel().getDataEntity().getDynamicObjectCollection("promatchdimen")) {
            dimens.add(row.get("fbasedataid_id"));
            pkids.add(row.get("pkid"));
            assertEquals("qcbd_pro_matchdimen", row.getDynamicObject("fbasedataid").getDataEntityType().getName());
        }
        assertEquals(Set.of(1615104834913007616L, 1599303399160004608L), dimens);
        assertEquals(2, pkids.size());
        assertFalse(pkids.contains(0L) || pkids.contains(null));
    }
}
