package com.dranotia.util;

import javax.swing.JToggleButton;

/**
 * A button model that keeps a selected button drawn as pressed, so plain JButtons in a
 * ButtonGroup act as a row of tabs (the Basic/Advanced choice of the filter editor).
 */
public class PressedButtonModel extends JToggleButton.ToggleButtonModel {
    public boolean isPressed() {
        return super.isPressed() || isSelected();
    }

    public boolean isArmed() {
        return super.isArmed() || isSelected();
    }

    public PressedButtonModel() {
    }
}
