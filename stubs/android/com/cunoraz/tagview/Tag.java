// Stand-in for the TagView library's tag (com.cunoraz.tagview), which no registry serves: one chip
// of a TagView.
package com.cunoraz.tagview;

public class Tag {

    public int id;
    public String text;
    public boolean isDeletable;
    /**
     * The chip's fill colour.
     */
    public int layoutColor;
    /**
     * The colour of the chip's one-pixel border; 0 draws none.
     */
    public int layoutBorderColor;

    public Tag(String text) {
        this.text = text;
    }
}
