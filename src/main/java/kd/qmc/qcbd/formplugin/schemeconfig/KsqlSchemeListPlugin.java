/*
 * Adjusts the KSQL scheme list to the form that opened it and lets it act as a picker. When the
 * parent entity is "qcbd_ksqlscheme_config" or "qcbd_ksqlscheme_confplus", management buttons are
 * hidden, and "determinedata" returns the primary key of the selected row to the parent and closes
 * the list. Otherwise the "determinedata" button is hidden. When a bill is opened from the list,
 * the first list filter's value is passed on as "entryObjectCode", which
 * KsqlSchemeBillToConfigPlugin reads after binding.
 */
package kd.qmc.qcbd.formplugin.schemeconfig;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class KsqlSchemeListPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parent form's entity name alone decides which of the two toolbar layouts is used.
        String name = this.getView().getParentView().getModel().getDataEntity().getDataEntityType().getName();
        if ("qcbd_ksqlscheme_config".equals(name) || "qcbd_ksqlscheme_confplus".equals(name)) {
            this.getView().setVisible(false, "tbldel");
            this.getView().setVisible(false, "tbldisable");
            this.getView().setVisible(false, "baritemap");
            this.getView().setVisible(false, "bar_manage");
        } else {
            this.getView().setVisible(false, "determinedata");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("determinedata".equals(operateKey)) {
            BillList select = this.getView().getControl("billlistap");
            ListSelectedRowCollection rowCollection = select.getSelectedRows();
            // Only selections of more than one row are rejected here; the single selected row's
            // primary key is what goes back to the parent.
            if (rowCollection.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("设置默认只能单行操作。", "KsqlSchemeListPlugin_0", "qmc-qcbd-formplugin"));
                return;
            }

            ListSelectedRow row = rowCollection.get(0);
            this.getView().returnDataToParent(row.getPrimaryKeyValue());
            this.getView().close();
        }

    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        // The filter value is forwarded only when the bill parameter carries a page id.
        if(null !=parameter.getPageId()) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            if (qFilters.size() > 0) {
                // Only the first filter is read and its value is cast to String, so filter value
                // "X" becomes entryObjectCode "X" on the opened bill.
                String code = (String) qFilters.get(0).getValue();
                if (StringUtils.isNotEmpty(code)) {
                    parameter.setCustomParam("entryObjectCode", code);
                }
            }
        }
    }
}
