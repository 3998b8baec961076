/*
 * Drives the amount field dialog, which builds its currency combo from the currency rows of the
 * opening page's treeentryentity and returns the chosen currency with its caption as the alias.
 * Rows are added to the shared page before the dialog is opened, so they exist when it loads.
 */
package kd.hdtc.hrec.formplugin.web.common.metadatafield.fielditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;

class AmountItemsEditPluginTest extends FieldDialogTest {
    private void row(String type, String name, String number) {
        DynamicObject row = page.getModel().getEntryEntity("treeentryentity").addNew();
        row.set("fieldtype", type);
        row.set("fieldname", name);
        row.set("fieldnumber", number);
    }

    @Test
    void currencyChoicesComeFromTheParentsCurrencyRowsAndTheChoiceIsReturned() {
        // Only CurrencyField rows with a non-empty name become choices. The unnamed currency row
        // and the text row are left out, which leaves two items in entry order.
        row("CurrencyField", "本位币", "basecurrency");
        row("CurrencyField", "", "unnamed");
        row("TextField", "名称", "name");
        row("CurrencyField", "结算币", "paycurrency");
        FormView dialog = dialog("AmountField", "{\"value\":\"basecurrency\",\"caption\":{\"zh_CN\":\"本位币\"}}");

        List<ComboItem> items = ((ComboEdit) dialog.getControl("currencyfieldid")).getComboItems();
        assertEquals(List.of("本位币=basecurrency", "结算币=paycurrency"),
                items.stream().map(item -> item.getCaption().getLocaleValue() + "=" + item.getValue()).toList());
        assertEquals("basecurrency", dialog.getModel().getValue("CurrencyFieldId"));

        dialog.getModel().setValue("CurrencyFieldId", "paycurrency");
        dialog.click("btnok");
        assertAlias("AmountField", "结算币", dialog);
        assertEquals("paycurrency", value(dialog).get("value"));
        assertTrue(dialog.isClosed());
    }

    @Test
    void staleCurrencyWithNoCurrencyRowLeftIsReturnedWithoutCaption() {
        row("TextField", "名称", "name");
        // The config names a currency that no row offers, and the combo stays empty. On OK the
        // value passes through, the caption is dropped from the returned value and no alias is
        // returned.
        FormView dialog = dialog("AmountField", "{\"value\":\"gone\",\"caption\":\"旧币别\"}");
        assertEquals(List.of(), ((ComboEdit) dialog.getControl("currencyfieldid")).getComboItems());
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertNull(returned(dialog).get("alias"));
        assertEquals(Map.of("value", "gone"), value(dialog));
    }
}
