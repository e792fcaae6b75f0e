package kd.qmc.qcbd.formplugin;

import static kd.qmc.qcbd.formplugin.KsqlToolTest.BILL;
import static kd.qmc.qcbd.formplugin.KsqlToolTest.bills;
import static kd.qmc.qcbd.formplugin.KsqlToolTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;

class KsqlSchemeConfigTest {

    static StandInView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_ksqlscheme_config");
        return StandInView.open(parameter);
    }

    static DynamicObject configScheme() {
        return scheme("qcbd_schemetoconfig", true, BILL + ".id", BILL + ".number", BILL + ".name", BILL + ".parent");
    }

    /** Picks the main scheme, then on its first row a lower scheme through the scheme list; gives the lower scheme. */
    static DynamicObject twoLevels(StandInView view) {
        view.getModel().setValue("ksqlschemeid", configScheme());
        DynamicObject low = configScheme();
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        view.invokeOperation("selectscheme");
        StandInView list = view.getChildren().get(view.getChildren().size() - 1);
        assertEquals("qcbd_schemetoconfig", list.getEntityId());
        list.returnDataToParent(low.getPkValue());
        list.close();
        return low;
    }

    @Test
    void schemeListsItsBaseDataFieldsAndSelectSchemeAddsTheLowerLevel() {
        StandInView view = open();
        IDataModel model = view.getModel();
        model.setValue("ksqlschemeid", configScheme());
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("0->1", rows.get(0).getString("treepath"));
        assertEquals("parent", rows.get(0).getString("fieldcode"));
        assertEquals(BILL, rows.get(0).getDynamicObject("lowentryobject").getString("number"));
        assertEquals(1, model.getValue("topnumber"));
        DynamicObject low = twoLevels(view);
        rows = model.getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(low.getPkValue(), rows.get(0).getDynamicObject("lowksqlschemeid").getPkValue());
        assertEquals("1->2", rows.get(1).getString("treepath"));
        assertEquals(2, model.getValue("topnumber"));
    }

    @Test
    void oneKeySqlShowsTheMainRecordAndTheRecordsOfTheLowerScheme() {
        long[] ids = bills();
        StandInView view = open();
        IDataModel model = view.getModel();
        twoLevels(view);
        view.invokeOperation("oneksql");
        assertTrue(view.getNotifications().contains("请选择要执行的数据。"));
        model.setValue("selectdata", String.valueOf(ids[0]));
        view.invokeOperation("oneksql");
        StandInView show = view.getChildren().get(view.getChildren().size() - 1);
        assertEquals("qcbd_ksqtool_show", show.getEntityId());
        String sql = show.getFormShowParameter().getCustomParam("allResult");
        assertTrue(sql.startsWith("-- Begin\n") && sql.endsWith("-- End"), sql);
        for (long id : ids) {
            assertTrue(sql.contains(" DELETE FROM T_QCBD_KSQLTESTBILL WHERE FID = " + id + ";\n"), sql);
            assertTrue(sql.contains(" DELETE FROM T_QCBD_KSQLTESTBILL_L WHERE FPKID = 'L" + id + "';\n"), sql);
        }
        assertTrue(sql.contains(" INSERT INTO T_QCBD_KSQLTESTBILL (FID,FNUMBER,FNAME,FPARENT) VALUES (" + ids[0]
                + ",'B1','名B1'," + ids[1] + ");"), sql);
    }
}
