package ach;

import java.util.Vector;

/**
 * Icon buttons of which one at a time is down.
 */
public class ButtonGroup {
    private Vector buttons = new Vector();

    public void add(IconButton button) {
        buttons.addElement(button);
    }

    /**
     * Puts a button down (and all others up), or up.
     */
    public void setSelected(IconButton button, boolean state) {
        if (state)
            for (int i = 0; i < buttons.size(); i++)
                if (buttons.elementAt(i) != button)
                    ((IconButton) buttons.elementAt(i)).setToggleState(false);
        button.setToggleState(state);
    }

    /**
     * @return the first button of the group that is down, or null
     */
    public IconButton getSelected() {
        for (int i = 0; i < buttons.size(); i++)
            if (((IconButton) buttons.elementAt(i)).getToggleState())
                return (IconButton) buttons.elementAt(i);
        return null;
    }
}
