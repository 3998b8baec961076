/*
 * Hides the list's tblclose button each time data is bound, so the list shows no close button of
 * its own.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 人事业务单据文件映射管理列表插件：隐藏关闭按钮。
 */
public class FileMapManagerListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, "tblclose");
    }

}
