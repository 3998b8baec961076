/*
 * Tests the task record pages. hrec_taskrecord opens read-only and embeds hrec_innerlist, a list
 * of hrec_taskdetail rows filtered to that record. The inner list shows every detail and its
 * toolbar when opened without an id, and only that task's details without toolbar or filter when
 * given one. logrecord on a selected detail and the hrec_bizentityrecord page both open
 * hrec_resultview with the record's id and entity number.
 */
package kd.hdtc.hrec.formplugin.web.taskrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hdtc.hrec.HostTest;

class TaskRecordPluginsTest extends HostTest {
    @Test
    void taskRecordOpensReadOnlyWithItsDetailsInside() {
        // One record has execstatus "1" and one has "0"; the retry button shows only on the "0"
        // record.
        DynamicObject done = save("hrec_taskrecord", "execstatus", "1");
        DynamicObject failed = save("hrec_taskrecord", "execstatus", "0");
        Object mine = save("hrec_taskdetail", "task", done).getPkValue();
        save("hrec_taskdetail", "task", failed);

        FormView view = open("hrec_taskrecord", Map.of("pk", done.getPkValue()));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertFalse(view.isVisible("retry"));
        // The embedded detail list is the record page's last child, placed in flexpanelap and
        // holding only the details of this record.
        ListView details = (ListView) view.getLastChild();
        assertEquals("hrec_innerlist", details.getFormShowParameter().getFormId());
        assertEquals("hrec_taskdetail", details.getBillFormId());
        assertEquals("flexpanelap", details.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(List.of(mine), details.getRows().stream().map(DynamicObject::getPkValue).toList());

        assertTrue(open("hrec_taskrecord", Map.of("pk", failed.getPkValue())).isVisible("retry"));
    }

    @Test
    void detailListFiltersByTaskOnlyWhenGivenAnId() {
        DynamicObject task = save("hrec_taskrecord");
        save("hrec_taskdetail", "task", task);
        save("hrec_taskdetail", "task", save("hrec_taskrecord"));

        // Without an id the list shows both details; with the id of a task it shows one and hides
        // the toolbar and filter.
        ListView all = (ListView) open("hrec_innerlist");
        assertEquals(2, all.getRows().size());
        assertTrue(all.isVisible("toolbarap"));

        ListView one = (ListView) open("hrec_innerlist", Map.of("id", task.getPkValue()));
        assertEquals(1, one.getRows().size());
        assertFalse(one.isVisible("toolbarap"));
        assertFalse(one.isVisible("filtercontainerap"));
    }

    @Test
    void logRecordOpensResultViewOfTheSelectedDetail() {
        Object detail = save("hrec_taskdetail", "task", save("hrec_taskrecord")).getPkValue();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hrec_innerlist");
        // The list is opened straight from a ListShowParameter, and row 0 is the only detail
        // saved.
        ListView list = (ListView) FormView.open(parameter);
        list.selectRows(0);
        list.invokeOperation("logrecord");

        FormShowParameter shown = shown(list);
        assertEquals("hrec_resultview", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The result view gets the selected detail's id and the list's entity number
        // hrec_taskdetail.
        assertEquals(detail, shown.getCustomParam("id"));
        assertEquals("hrec_taskdetail", shown.getCustomParam("bizentitynumber"));
    }

    @Test
    void bizEntityRecordHidesResultAndEmbedsResultView() {
        // The record is saved with an empty result; its page hides the result field and embeds the
        // result view in flexpanelap with the record's id and entity number.
        Object record = save("hrec_bizentityrecord", "result", "").getPkValue();
        FormView view = open("hrec_bizentityrecord", Map.of("pk", record));

        assertFalse(view.isVisible("result"));
        FormShowParameter shown = shown(view);
        assertEquals("hrec_resultview", shown.getFormId());
        assertEquals("flexpanelap", shown.getOpenStyle().getTargetKey());
        assertEquals(record, shown.getCustomParam("id"));
        assertEquals("hrec_bizentityrecord", shown.getCustomParam("bizentitynumber"));
    }
}
