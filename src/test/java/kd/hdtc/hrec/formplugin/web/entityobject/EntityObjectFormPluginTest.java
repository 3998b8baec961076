/*
 * Drives the entity object wizard form through the steps declared by each test. It checks what the
 * form keeps in its page cache, the tabs it builds and the child page it opens in each tab. The
 * current position is stored as a string index under CURRENT_WIZARD_INDEX. Each step's layout form
 * opens inside the tab whose key is "tabpageap_" plus the step key. Navigation is by clicks on
 * btnprev, btnnext and btnfinish, and finishing asks for confirmation before the wizard closes.
 */
package kd.hdtc.hrec.formplugin.web.entityobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.hdtc.hrec.common.pojo.entityobject.EntityObjectShowParam;

class EntityObjectFormPluginTest extends WizardTest {
    private static final String LAYOUT = "hrec_personfilelayout";

    private static String index(FormView wizard) {
        return wizard.getPageCache().get("CURRENT_WIZARD_INDEX");
    }

    /**
     * Target key of the container the latest child was shown in, which is the tab of that child's
     * step.
     */
    private static String tab(FormView wizard) {
        return wizard.getLastChild().getFormShowParameter().getOpenStyle().getTargetKey();
    }

    @Test
    void buildsOneTabPerStepAndOpensTheDefaultStepInItsTab() {
        // Of these two extension cases, only the one whose entitynumber equals the original entity
        // number hspm_bill reaches the child, even though step b lists both.
        Object other = save("hrec_extcase", "entitynumber", "hspm_other").getPkValue();
        Object matched = save("hrec_extcase", "entitynumber", "hspm_bill").getPkValue();
        // Step b is the default and carries entry id 7, and the two case ids follow its field
        // pairs.
        steps(step("a", LAYOUT), step("b", LAYOUT, "isdefault", true, "id", 7L, other, matched), step("c", LAYOUT));
        EntityObjectShowParam param = param();
        param.setOriginalEntityNumber("hspm_bill");
        FormView wizard = wizard(param);

        assertEquals("a,b,c", wizard.getPageCache().get("STEP_CONFIGS"));
        // Each step yields one tab item whose id and key are "tabpageap_" plus the step key and
        // whose name is that key followed by 步.
        assertEquals(List.of(Map.of("id", "tabpageap_a", "key", "tabpageap_a", "name", "a步"), Map.of("id", "tabpageap_b",
                "key", "tabpageap_b", "name", "b步"), Map.of("id", "tabpageap_c", "key", "tabpageap_c", "name", "c步")),
                ((Map<?, ?>) wizard.getControlMetadata("guidecontent")).get("items"));
        // The default step b, at index 1, opens first instead of index 0.
        assertEquals("1", index(wizard));
        FormView child = wizard.getLastChild();
        assertEquals(List.of(LAYOUT, ShowType.InContainer, "tabpageap_b", "b"), List.of(child.getFormShowParameter().getFormId(),
                child.getFormShowParameter().getOpenStyle().getShowType(), tab(wizard), child.getFormShowParameter().getCustomParam("pageKey")));
        assertEquals(List.of(7L, (Long) matched), List.of(paramOf(child).getPageStepConfigEntryId(), paramOf(child).getExtCaseId()));
        // The child's page id is cached both as the current child and under HREC_ENTITY_OBJECT_
        // plus the step key.
        assertEquals(child.getPageId(), wizard.getPageCache().get("currChildPageId"));
        assertEquals(child.getPageId(), wizard.getPageCache().get("HREC_ENTITY_OBJECT_b"));
        // b is the middle of three steps, so prev and next show while finish and the publish menu
        // button stay hidden.
        assertTrue(wizard.isVisible("btnprev") && wizard.isVisible("btnnext"));
        assertFalse(wizard.isVisible("btnfinish") || wizard.isVisible("btnpubmenu"));
    }

    @Test
    void nextPreviousAndFinishMoveThroughTheSteps() {
        steps(step("a", LAYOUT), step("b", LAYOUT));
        FormView wizard = wizard(param());
        assertEquals("0", index(wizard));
        assertFalse(wizard.isVisible("btnprev"));
        // The hidden prev button still answers a click with a tip saying this is the first page,
        // and the index stays at 0.
        wizard.click("btnprev");
        assertEquals(List.of("tip: 当前页面为第一页。"), wizard.getMessages());

        wizard.click("btnnext");
        assertEquals(List.of("1", "tabpageap_b"), List.of(index(wizard), tab(wizard)));
        assertTrue(wizard.isVisible("btnfinish") && !wizard.isVisible("btnnext"));
        wizard.click("btnprev");
        assertEquals(List.of("0", "tabpageap_a"), List.of(index(wizard), tab(wizard)));

        wizard.click("btnnext");
        wizard.click("btnfinish");
        // Messages accumulate, so the earlier tip stays at index 0 and the finish confirmation
        // sits at index 1.
        assertEquals("confirm: 向导已完成，是否退出本页?", wizard.getMessages().get(1));
        // Answering No keeps the wizard open, and only Yes to a second finish closes it.
        wizard.answerConfirm(MessageBoxResult.No);
        assertFalse(wizard.isClosed());
        wizard.click("btnfinish");
        wizard.answerConfirm(MessageBoxResult.Yes);
        assertTrue(wizard.isClosed());
    }

    @Test
    void aStepThatFailsKeepsItsPlace() {
        // With step a opening bos_devp_extappextpage, moving next reports that the current child
        // page was not found, and the index stays at 0.
        steps(step("a", "bos_devp_extappextpage"), step("b", LAYOUT));
        FormView wizard = wizard(param());
        wizard.click("btnnext");
        assertEquals(List.of("error: 没有找到当前子页面,请退出页面后重试。"), wizard.getMessages());
        assertEquals("0", index(wizard));
    }

    @Test
    void publishMenuButtonShowsForItsStepsAndForUnpublishedMenus() {
        FormMetadata form = new FormMetadata();
        form.setKey("hspm_bill");
        form.setName(new LocaleString("单据"));
        MetadataDao.save(form);
        steps(step("a", LAYOUT, "id", 2432788928344894465L), step("b", LAYOUT, "id", 2432789496413039617L));
        EntityObjectShowParam param = param();
        param.setEntityId(form.getId());
        FormView wizard = wizard(param);
        assertTrue(wizard.isVisible("btnpubmenu"));
        wizard.click("btnnext");
        // On the second step the button stays hidden while no menu relation record exists for the
        // form.
        assertFalse(wizard.isVisible("btnpubmenu"));

        // An enabled, unpublished menu relation record for the form makes the button show on step
        // b once that step is entered again, which the prev and next round trip does.
        save("hrec_menurelcfg", "type", "munu", "ispublished", false, "form", form.getId(), "status", "C", "enable", "1");
        wizard.click("btnprev");
        wizard.click("btnnext");
        assertTrue(wizard.isVisible("btnpubmenu"));
    }
}
