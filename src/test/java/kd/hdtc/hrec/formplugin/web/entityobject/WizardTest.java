/*
 * Base class for tests of the entity object wizard page hrec_entityobject. step() packs one wizard
 * step; steps() saves them all as one hrec_pagestepconfig of type bill from entitylist, with one
 * entry row per step. param() builds a show parameter carrying those same two values, wizard()
 * opens the page with it and paramOf() reads the parameter back from any opened page. steps() must
 * run before wizard(), since the page reads the saved configuration when it opens.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hdtc.hrec.HostTest;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

/** Tests of pages of the entity object wizard (hrec_entityobject), opened on a saved step configuration. */
public abstract class WizardTest extends HostTest {
    /** A step: tab number, form, then row values (isdefault, id) and ids of extension cases. */
    protected static Object[] step(String tabNumber, String form, Object... valuesAndCases) {
        // The trailing values stay as one nested array in slot 2, which steps() unpacks.
        return new Object[]{tabNumber, form, valuesAndCases};
    }

    /** Saves the step configuration of type "bill" opened from "entitylist". */
    protected static void steps(Object[]... steps) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hrec_pagestepconfig");
        config.set("configtype", "bill");
        config.set("sourcetype", "entitylist");
        for (Object[] step : steps) {
            DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
            row.set("tabnumber", step[0]);
            row.set("tabname", step[0] + "步");
            // Each step saves a bos_formmeta with the given number and links the row to it, so
            // every step form exists as metadata.
            row.set("form", save("bos_formmeta", "number", step[1]));
            Object[] rest = (Object[]) step[2];
            // A String is a field key and takes the next value with it (stride 2); anything else
            // is an extension case id (stride 1). For ("isdefault", true, 7L) the row gets
            // isdefault = true and one mulextcase row with id 7; a key with no value after it runs
            // past the array end.
            for (int i = 0; i < rest.length; i += rest[i] instanceof String ? 2 : 1) {
                if (rest[i] instanceof String) {
                    row.set((String) rest[i], rest[i + 1]);
                } else {
                    row.getDynamicObjectCollection("mulextcase").addNew().set("fbasedataid_id", rest[i]);
                }
            }
        }
        // All steps go into a single configuration record, saved once after every row is built.
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    protected static EntityObjectShowParam param() {
        EntityObjectShowParam param = new EntityObjectShowParam();
        // These match the configtype and sourcetype saved by steps(), so a wizard opened with this
        // parameter finds that configuration.
        param.setConfigType("bill");
        param.setSourceType("entitylist");
        return param;
    }

    protected static FormView wizard(EntityObjectShowParam param) {
        // The parameter is passed as a JSON string under the key EntityObjectShowParam; paramOf
        // reads it back through EntityObjectUtils.
        return open("hrec_entityobject", Map.of("EntityObjectShowParam", JSON.toJSONString(param)));
    }

    protected static EntityObjectShowParam paramOf(FormView view) {
        return EntityObjectUtils.getFormShowParam(view);
    }
}
