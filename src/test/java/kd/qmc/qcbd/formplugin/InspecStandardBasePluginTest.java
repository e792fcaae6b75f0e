package kd.qmc.qcbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InspecStandardBasePluginTest {

    static Object flag(String number) {
        return QueryServiceHelper.queryOne("qcbd_matchflag", "id", new QFilter[]{new QFilter("number", "=", number)}).get("id");
    }

    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_inspectstd");
        return StandInView.open(parameter);
    }

    @Test
    void specValueOfTypeAIsCheckedAndNormalised() {
        StandInView view = open();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        model.setValue("normtype", "A", row);
        model.setValue("matchflag", flag("[ ]"), row);
        model.setValue("specvalue", "abc", row);
        assertTrue(model.getValue("specvalue", row) == null || "".equals(model.getValue("specvalue", row)));
        assertTrue(view.getNotifications().contains("指标类型为定量时，标准值请输入数值。"));
        model.setValue("specvalue", "1.500", row);
        assertEquals("1.5", model.getValue("specvalue", row));
        model.setValue("normtype", "B", row);
        assertNull(model.getValue("matchflag", row));
    }

    @Test
    void copyEntryRowCarriesMatchFlagAndSpecValue() {
        StandInView view = open();
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        model.setValue("normtype", "B", row);
        model.setValue("matchflag", flag("="), row);
        model.setValue("specvalue", "ok", row);
        model.setEntryCurrentRowIndex("entryentity", row);
        view.invokeOperation("copyentryrow");
        int last = model.getEntryRowCount("entryentity") - 1;
        assertTrue(last > row);
        assertEquals(flag("="), ((kd.bos.dataentity.entity.DynamicObject) model.getValue("matchflag", last)).getPkValue());
        assertEquals("ok", model.getValue("specvalue", last));
    }
}
