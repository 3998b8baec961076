/*
 * Checks the result-view page, opened with a record id and its entity number, which fills a
 * metadata grid and a preset-data grid from the record's JSON result. The first test seeds
 * metadata so that a saved form keeps its name and app while an unsaved number repeats itself in
 * every column. The other tests cover a biz-entity record, an empty result and a missing record.
 */
package kd.hdtc.hrec.formplugin.web.taskrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.HostTest;

class TaskResultViewEditPluginTest extends HostTest {
    /**
     * Two metadata numbers, only the first saved as a form below, and two preset entries: one with
     * ids 101 and 102, one with no idList whose entity has no table.
     */
    private static final String RESULT = "{\"metadata\":[{\"metadataNumber\":\"hrec_known\"},{\"metadataNumber\":\"hrec_gone\"}],"
            + "\"presetData\":[{\"number\":\"hrec_tabled\",\"idList\":[{\"id\":101},{\"id\":102}]},{\"number\":\"hrec_untabled\"}]}";

    /**
     * Joins the named fields of each row with "|", so a row reads as "hrec_known|已知|hrec" and a
     * whole grid compares as one list of strings.
     */
    private static List<String> cells(FormView view, String entry, String... fields) {
        return view.getModel().getEntryEntity(entry).stream()
                .map(row -> String.join("|", Arrays.stream(fields).map(row::getString).toList())).toList();
    }

    @Test
    void fillsMetadataAndDataRowsFromTaskDetailResult() {
        FormMetadata form = new FormMetadata();
        form.setKey("hrec_known");
        form.setName(new LocaleString("已知"));
        form.setBizappNumber("hrec");
        MetadataDao.save(form);
        entity("hrec_tabled", "t_tabled");
        entity("hrec_untabled", null);
        Object detail = save("hrec_taskdetail", "result", RESULT).getPkValue();

        FormView view = open("hrec_resultview", Map.of("id", detail, "bizentitynumber", "hrec_taskdetail"));
        // hrec_gone has no saved form, so its expected row repeats the number in the name and app
        // columns.
        assertEquals(List.of("hrec_known|已知|hrec", "hrec_gone|hrec_gone|hrec_gone"),
                cells(view, "metaentity", "metanumber", "metaname", "metabizappid"));
        // The ids are expected comma-joined, and hrec_untabled is expected to give no row.
        assertEquals(List.of("hrec_tabled|t_tabled|101,102"), cells(view, "dataentity", "datanumber", "datatable", "dataid"));
        assertFalse(view.isVisible("baseflex"));
        assertTrue(view.isVisible("operatepanel"));
    }

    @Test
    void bizEntityRecordSetsItsEntityNumberAndHidesOperations() {
        Object record = save("hrec_bizentityrecord", "bizentitynumber", "hrec_x",
                "result", "{\"metadata\":[{\"metadataNumber\":\"hrec_x\"}]}").getPkValue();
        FormView view = open("hrec_resultview", Map.of("id", record, "bizentitynumber", "hrec_bizentityrecord"));

        assertEquals("hrec_x", view.getModel().getValue("bizentitynumber"));
        assertFalse(view.isVisible("operatepanel"));
        assertEquals(1, view.getModel().getEntryRowCount("metaentity"));
    }

    @Test
    void missingRecordOrEmptyResultLeavesGridsEmpty() {
        Object empty = save("hrec_taskdetail", "result", "").getPkValue();
        assertEquals(0, open("hrec_resultview", Map.of("id", empty, "bizentitynumber", "hrec_taskdetail"))
                .getModel().getEntryRowCount("metaentity"));
        // Id 1 is used as a record that does not exist, and the page is expected to leave
        // bizentitynumber null.
        FormView missing = open("hrec_resultview", Map.of("id", 1L, "bizentitynumber", "hrec_bizentityrecord"));
        assertNull(missing.getModel().getValue("bizentitynumber"));
    }

    /**
     * Saves entity metadata whose main entity carries the given table, or null for an entity with
     * no table.
     */
    private static void entity(String number, String table) {
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(number);
        MainEntity root = new MainEntity();
        root.setTableName(table);
        entity.getItems().add(root);
        MetadataDao.save(entity);
    }
}
