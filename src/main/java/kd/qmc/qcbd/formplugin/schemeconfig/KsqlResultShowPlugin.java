/*
 * Shows a KSQL result text handed in by the opening form and lets the user open a separate KSQL
 * translation form from it. Before data binding, the "allResult" custom parameter is copied into
 * the "ksqltext" code editor. A click on the "translate" button opens the translation form as a
 * 1200 by 900 pixel modal dialog over this view.
 */
package kd.qmc.qcbd.formplugin.schemeconfig;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KsqlResultShowPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the click handler below would never receive events from the
        // "translate" button.
        this.addClickListeners("translate");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast relies on every registered click source being a Button, which holds because
        // "translate" is the only key registered.
        Button source  = (Button) evt.getSource();
        if ("translate".equals(source.getKey())) {
            IFormView parentView = this.getView();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_frame_ksqltrans");
            //弹出该表单的显示页面
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("1200px");
            css.setHeight("900px");
            parameter.getOpenStyle().setInlineStyleCss(css);
            parameter.setCaption(ResManager.loadKDString("KSQL翻译工具。", "KsqlResultShowPlugin_0", "qmc-qcbd-formplugin"));
            // The translation form is opened from this view, so this view becomes its parent.
            parentView.showForm(parameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String allResult = this.getView().getFormShowParameter().getCustomParam("allResult");
        CodeEdit codeSqlShow = this.getView().getControl("ksqltext");
        codeSqlShow.setText(allResult);
    }
}
