// The start: does the host's part only. Opens the inspection standard form (qcbd_inspectstd) through the
// stand-in host, sets normtype, matchflag and specvalue on a row, and prints the row and the view's notifications.
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

public class InspectStdExample {
    public static void main(String[] args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("qcbd_inspectstd");
        StandInView view = StandInView.open(parameter);
        IDataModel model = view.getModel();
        int row = model.createNewEntryRow("entryentity");
        Object flag = QueryServiceHelper.queryOne("qcbd_matchflag", "id", new QFilter[]{new QFilter("number", "=", "[ ]")}).get("id");
        model.setValue("normtype", "A", row);
        model.setValue("matchflag", flag, row);
        model.setValue("specvalue", "abc", row);
        print(model.getEntryRowEntity("entryentity", row));
        model.setValue("specvalue", "1.500", row);
        print(model.getEntryRowEntity("entryentity", row));
        System.out.println("notifications: " + view.getNotifications());
    }

    private static void print(DynamicObject row) {
        DynamicObject flag = row.getDynamicObject("matchflag");
        System.out.println("normtype=" + row.getString("normtype") + ", matchflag=" + (flag == null ? null : flag.getString("number"))
                + ", specvalue=" + row.getString("specvalue"));
    }
}
