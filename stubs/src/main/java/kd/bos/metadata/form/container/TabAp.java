// Host stand-in: the designer element of a tab control and its pages.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class TabAp extends ControlAp<Object> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean clickable;
    private boolean canSlide;
    private int tabStyle;
    private String tabDirection;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    public void setTabDirection(String tabDirection) {
        this.tabDirection = tabDirection;
    }

    /** The control as the client takes it: its key and its pages in "items". */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", getId());
        control.put("key", getKey());
        control.put("clickable", clickable);
        control.put("canSlide", canSlide);
        control.put("tabStyle", tabStyle);
        control.put("tabDirection", tabDirection);
        List<Map<String, Object>> pages = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> page = new HashMap<>();
            page.put("id", item.getId());
            page.put("key", item.getKey());
            page.put("name", item.getName() == null ? null : item.getName().getLocaleValue());
            pages.add(page);
        }
        control.put("items", pages);
        return control;
    }
}
