package com.dranotia.util;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.JToggleButton;

/**
 * A button model that keeps a selected button drawn as pressed, so plain JButtons in a
 * ButtonGroup act as a row of tabs (the Basic/Advanced choice of the filter editor). A click
 * selects the button and fires its action, as for a toggle button.
 */
public class PressedButtonModel extends JToggleButton.ToggleButtonModel {
    /** Drawn pressed while selected. */
    public boolean isPressed() {
        return super.isPressed() || isSelected();
    }

    public boolean isArmed() {
        return super.isArmed() || isSelected();
    }

    /** The toggle button's press, on the button's own pressed and armed state. */
    public void setPressed(boolean b) {
        if (super.isPressed() == b || !isEnabled())
            return;
        boolean click = !b && super.isArmed();
        if (click)
            setSelected(!isSelected());
        if (b)
            stateMask |= PRESSED;
        else
            stateMask &= ~PRESSED;
        fireStateChanged();
        if (click)
            fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand(),
                                                EventQueue.getMostRecentEventTime(), 0));
    }

    public PressedButtonModel() {
    }
}
