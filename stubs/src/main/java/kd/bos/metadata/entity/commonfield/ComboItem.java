// Host stand-in: an item of a combo field element.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private int seq;
    private LocaleString caption;
    private String value;
    private String imageKey;
    private boolean itemVisible = true;

    public ComboItem(int seq, LocaleString caption, String value, String imageKey, boolean itemVisible) {
        this.seq = seq;
        this.caption = caption;
        this.value = value;
        this.imageKey = imageKey;
        this.itemVisible = itemVisible;
    }

    public int getSeq() {
        return seq;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    public String getImageKey() {
        return imageKey;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }
}
