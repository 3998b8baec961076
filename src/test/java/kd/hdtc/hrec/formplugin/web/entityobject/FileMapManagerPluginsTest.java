/*
 * Checks that the hpfs_filemapmanager form hides bar_close, and that a list opened on the same
 * bill form through a ListShowParameter hides tblclose.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.HostTest;

class FileMapManagerPluginsTest extends HostTest {
    @Test
    void formHidesBarCloseAndListHidesTblClose() {
        assertFalse(open("hpfs_filemapmanager").isVisible("bar_close"));

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("hpfs_filemapmanager");
        assertFalse(FormView.open(list).isVisible("tblclose"));
    }
}
