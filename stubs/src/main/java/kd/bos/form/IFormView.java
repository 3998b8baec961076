// Host stand-in: a page as the plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getParentViewNoPlugin();

    IFormView getView(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setFormTitle(LocaleString title);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener callBack);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void executeClientCommand(String command, Object... args);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
