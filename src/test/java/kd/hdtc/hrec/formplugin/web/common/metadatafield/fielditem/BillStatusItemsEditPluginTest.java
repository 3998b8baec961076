/*
 * Checks the bill status dialog. It shows one entry row per status item with its key, name,
 * clear-operation flag and default flag. It reports duplicate keys or names as cells change and
 * keeps a single default row. On OK it returns the items and the default key, with the joined
 * names as the alias.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.metadata.entity.commonfield.BillStatusField;
import kd.bos.metadata.entity.commonfield.BillStatusField.BillStatusItem;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;

class BillStatusItemsEditPluginTest extends FieldDialogTest {
    private static List<String> rows(FormView dialog) {
        // Each row is flattened to its four cells joined by a bar, and String.valueOf turns an
        // unset cell into null.
        return dialog.getModel().getEntryEntity("entryentity").stream().map(row -> String.join("|",
                Arrays.stream(new String[]{"statuskey", "statusname", "clearoperationkey", "defvalue"})
                        .map(key -> String.valueOf(row.get(key))).toList())).toList();
    }

    @Test
    void statusesOfTheFieldAreRestoredOneRowEachAndReturnedOnOk() {
        BillStatusField field = new BillStatusField();
        field.setStatusItems(List.of(new BillStatusItem("A", "暂存", null), new BillStatusItem("C", "已审核", "unaudit")));
        field.setDefValue("C");
        String config = MetaDataFieldParserFactory.getMetaDataFieldParser("BillStatusField").fieldConfigContent(field, List.of());
        FormView dialog = dialog("BillStatusField", config);
        // Status A has no clear operation, so both of its flags stay unset. C carries unaudit and
        // is the default, so both of its flags are true.
        assertEquals(List.of("A|暂存|null|null", "C|已审核|true|true"), rows(dialog));

        dialog.getModel().setValue("defvalue", true, 0);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertAlias("BillStatusField", "暂存,已审核", dialog);
        assertEquals("A", value(dialog).get("DefValue"));
        // Returned items keep their key and name and turn the clear operation into a boolean flag,
        // which is omitted when unset.
        assertEquals("[{\"statuskey\":\"A\",\"statusname\":\"暂存\"},{\"clearoperationkey\":true,\"statuskey\":\"C\","
                + "\"statusname\":\"已审核\"}]", value(dialog).getJSONArray("StatusItems").toJSONString());
    }

    @Test
    void duplicateKeysOrNamesAreReportedAndOneDefaultIsKept() {
        FormView dialog = dialog("BillStatusField", "{\"StatusItems\":[{\"statuskey\":\"A\",\"statusname\":\"暂存\"},"
                + "{\"statuskey\":\"B\",\"statusname\":\"提交\"},{\"statuskey\":\"C\",\"statusname\":\"已审核\"}],\"DefValue\":\"A\"}");
        // Row 3's key clashes with row 1, and row 1's name clashes with row 2. Each is reported,
        // and the duplicated key still stays in the cell.
        dialog.getModel().setValue("statuskey", "A", 2);
        dialog.getModel().setValue("statusname", "提交", 0);
        assertEquals(List.of("error: 第3行“状态标识”与第1行重复。", "error: 第1行“状态名称”与第2行重复。"), dialog.getMessages());
        assertEquals("A", dialog.getModel().getValue("statuskey", 2));
        // Clearing a name adds no message.
        dialog.getModel().setValue("statusname", null, 1);
        assertEquals(2, dialog.getMessages().size());

        // Ticking row 2 as the default clears the flag on the other rows.
        dialog.getModel().setValue("defvalue", true, 1);
        assertEquals(List.of(false, true, false), dialog.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getBoolean("defvalue")).toList());
    }
}
