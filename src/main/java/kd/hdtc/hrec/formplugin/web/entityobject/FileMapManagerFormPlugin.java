/*
 * Hides the form's bar_close button each time data is bound, so the page shows no close button of
 * its own.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 人事业务单据文件映射管理表单插件：隐藏关闭按钮。
 */
public class FileMapManagerFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, "bar_close");
    }

}
