package com.dranotia.util;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * A button that shows the tips of a task. The tips are a label key; its text is shown, or the
 * given text itself when it is no key.
 */
public class TipsButton extends JButton implements ActionListener {
    String _tips;

    public TipsButton(String tips) {
        super(LabelResourceManager.getLabelResource("Label").getString("Tips"));
        _tips = tips;
        setMargin(new Insets(2, 6, 2, 6));
        addActionListener(this);
    }

    String getTipsText() {
        return LabelResourceManager.getLabelResource("Label").getString(_tips);
    }

    public void actionPerformed(ActionEvent e) {
        JTextArea text = new JTextArea(getTipsText(), 8, 40);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setEditable(false);
        text.setOpaque(false);
        JOptionPane.showMessageDialog(this, text, getText(), JOptionPane.INFORMATION_MESSAGE);
    }
}
