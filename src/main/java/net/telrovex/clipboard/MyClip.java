/*
 * Serializable clip record holding an index, its text and a pinned flag, kept intact under code
 * shrinking by @Keep.
 */
package net.telrovex.clipboard;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public final class MyClip implements Serializable {

    /**
     * A fixed version id lets stored clips be read back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int index;

    private String text;

    private boolean isPinned;

    public MyClip() {
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public boolean isPinned() {
        return isPinned;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public void setText(String text) {
        this.text = text;
    }
}
