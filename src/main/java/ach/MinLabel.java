package ach;

import java.awt.Label;

/**
 * A Label whose size follows its text.
 */
public class MinLabel extends Label {

    public void setText(String text) {
        super.setText(text);
        invalidate();
        if (getParent() != null)
            getParent().validate();
    }
}
