// Stand-in for the form platform (host): a form's view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    IPageCache getPageCache();

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    String getEntityId();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    Object invokeOperation(String operateKey);

    void sendFormAction(IFormView view);

    void openUrl(String url);
}
