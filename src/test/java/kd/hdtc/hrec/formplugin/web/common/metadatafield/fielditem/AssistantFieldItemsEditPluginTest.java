/*
 * Exercises the assistant data group dialog. The group stored in the config is shown by its name
 * in assttypeid. Clicking that field opens the group picker modally, and the picker row returned
 * for assttypeid replaces the value and caption that OK returns.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;

class AssistantFieldItemsEditPluginTest extends FieldDialogTest {
    @Test
    void earlierGroupIsKeptWhenNothingIsPicked() {
        AssistantField field = new AssistantField();
        field.setAsstTypeId("g1");
        field.setAsstTypeName(new LocaleString("学历"));
        // The config comes from the parser's own serialisation of a field, so the round trip from
        // field to dialog and back is covered.
        FormView dialog = dialog("AssistantField", MetaDataFieldParserFactory.getMetaDataFieldParser("AssistantField").fieldConfigContent(field, List.of()));
        assertEquals("学历", dialog.getModel().getValue("assttypeid"));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("学历", alias(dialog));
        assertEquals(Map.of("value", "g1", "caption", "学历"), value(dialog));
    }

    @Test
    void groupPickedInThePickerBecomesTheValue() {
        FormView dialog = dialog("AssistantField", "{\"value\":\"g1\",\"caption\":\"学历\"}");
        dialog.click("assttypeid");
        FormView picker = dialog.getLastChild();
        assertEquals("ide_select_assitant_group", picker.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, picker.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("assttypeid", picker.getFormShowParameter().getCustomParam("propertyName"));

        // The first row's propertyName is not assttypeid, so it is ignored even though it comes
        // first, and g2 with its alias is taken.
        picker.returnDataToParent(List.of(Map.of("propertyName", "other", "alias", "别的", "value", "g9"),
                Map.of("propertyName", "assttypeid", "alias", "民族", "value", "g2")));
        picker.close();
        assertEquals("民族", dialog.getModel().getValue("assttypeid"));
        dialog.click("btnok");
        assertAlias("AssistantField", "民族", dialog);
        assertEquals(Map.of("value", "g2", "caption", "民族"), value(dialog));
    }
}
