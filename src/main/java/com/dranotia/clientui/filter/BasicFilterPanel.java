/*
 * Builds one check box per ready-made condition from Core, kept in two parallel vectors so that
 * box i owns term list i. Ticking a box, or any action from the top panel, recounts the ticked
 * boxes and then sends event 10 followed by the new filter text as event 0. refresh runs the other
 * way: it clears every box and ticks the ones whose term lists appear in order in the given
 * filter. getFilter and refresh must agree on where conjoiners sit, or a saved filter won't tick
 * its boxes again.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The basic filter: the device type and a few ready-made conditions to tick, met all or any.
 * The conditions are Core's BasicFilterPanel.conditions.<key> (their terms joined by ";"; the key
 * is their label). The filter text has the advanced filter's layout without its closing
 * "true\nAND\n": c1 c2 AND c3 AND, then the device-type clause ANDed on; "false\n" when empty.
 *
 *  Outbounds:	<code>0 (String)</code>: the filter.  <code>10</code>: complete (always).
 */
public class BasicFilterPanel extends MVPanel implements ActionListener {
    FilterTopPanel _filterTopPanel = new FilterTopPanel();
    /** The check boxes, and the terms (each ended by "\n") of each. */
    Vector _checkBoxes = new Vector();
    Vector _terms = new Vector();

    /**
     * The top panel's listener is attached by refresh, which the constructor calls, so top-panel
     * changes come here too.
     */
    public void actionPerformed(ActionEvent e) {
        int checked = 0;
        for (int i = 0; i < _checkBoxes.size(); i++)
            if (((JCheckBox) _checkBoxes.get(i)).isSelected())
                checked++;
        _filterTopPanel.setConditions(checked);
        eventOccurred(this, new String(), 10);
        eventOccurred(this, getFilter(), 0);
    }

    /** Shows the given filter. */
    public void refresh(Object data) {
        // The listener is detached while boxes and top panel are set, so showing a filter sends no
        // events; it is re-attached at the end.
        _filterTopPanel.removeActionListener(this);
        // The top panel takes the filter first, and the text it returns is what is parsed for
        // conditions.
        String filter = _filterTopPanel.refresh((String) data);
        boolean all = true;
        for (int i = 0; i < _checkBoxes.size(); i++)
            ((JCheckBox) _checkBoxes.get(i)).setSelected(false);

        // "false\n" is what getFilter gives with nothing ticked and no device type, so no box is
        // ticked.
        if (!filter.equals("false\n")) {
            LinkedList pieces = new LinkedList();
            // The delimiters come back as tokens, so each "\n" ends a piece and an empty line
            // gives "". For "a\n\nb\n" the pieces are "a", "", "b". Text after the last newline is
            // dropped.
            StringTokenizer st = new StringTokenizer(filter, "\n", true);
            String temp = "";
            while (st.hasMoreTokens()) {
                String piece = st.nextToken();
                if (piece.equals("\n")) {
                    pieces.add(temp);
                    temp = "";
                } else
                    temp = piece;
            }
            // each condition's terms, then a conjoiner from the second condition on
            int part = 0;
            // Matching stops at the first piece where no condition fits, which leaves the rest,
            // such as a device-type clause, unread. With A=[x,y] and B=[z], the pieces x,y,z,OR
            // tick A, then tick B. Reading "OR" then sets all to false and part to 4.
            for (int condition = 0; part < pieces.size(); condition++) {
                int found = -1;
                for (int i = 0; i < _terms.size() && found == -1; i++)
                    if (startsAt(pieces, part, (LinkedList) _terms.get(i)))
                        found = i;
                if (found == -1)
                    break;
                ((JCheckBox) _checkBoxes.get(found)).setSelected(true);
                part += ((LinkedList) _terms.get(found)).size();
                // A conjoiner is read only after the second and later conditions, as getFilter
                // writes it.
                if (condition > 0 && part < pieces.size())
                    all = pieces.get(part++).equals("AND");
            }
        }
        // With one condition or none, no conjoiner is read and all stays true.
        _filterTopPanel.setAll(all);
        int checked = 0;
        for (int i = 0; i < _checkBoxes.size(); i++)
            if (((JCheckBox) _checkBoxes.get(i)).isSelected())
                checked++;
        _filterTopPanel.setConditions(checked);
        _filterTopPanel.addActionListener(this);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _filterTopPanel.setEnabled(enabled);
        for (int i = 0; i < _checkBoxes.size(); i++)
            ((JCheckBox) _checkBoxes.get(i)).setEnabled(enabled);
    }

    String getFilter() {
        String conjoiner = _filterTopPanel.getConjoiner();
        // With A=[a,b] and B=[c] ticked, the text is "a\nb\nc\n" followed by the conjoiner,
        // because the conjoiner follows each condition after the first.
        StringBuffer filter = new StringBuffer();
        boolean first = true;
        for (int i = 0; i < _checkBoxes.size(); i++) {
            if (((JCheckBox) _checkBoxes.get(i)).isSelected()) {
                LinkedList terms = (LinkedList) _terms.get(i);
                for (int t = 0; t < terms.size(); t++)
                    filter.append(terms.get(t)).append("\n");
                if (!first)
                    filter.append(conjoiner);
                first = false;
            }
        }
        String type = _filterTopPanel.getDeviceTypeFilter();
        if (type.length() > 0)
            return filter.toString() + type + (filter.length() > 0 ? "AND\n" : "");
        return filter.length() > 0 ? filter.toString() : "false\n";
    }

    static boolean startsAt(LinkedList pieces, int index, LinkedList terms) {
        // Returns false when the terms would run past the end of the pieces, and true when every
        // term equals the piece at its offset.
        if (index + terms.size() > pieces.size())
            return false;
        for (int i = 0; i < terms.size(); i++)
            if (!pieces.get(index + i).equals(terms.get(i)))
                return false;
        return true;
    }

    public BasicFilterPanel(OutputConduit conduit, String data) {
        super(conduit);
        setLayout(new BorderLayout());
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        _filterTopPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        add(_filterTopPanel, BorderLayout.NORTH);

        // The panel is a single column, one row per check box.
        JPanel conditions = new JPanel(new GridLayout(0, 1));
        conditions.setBackground(Color.white);
        try {
            // The order of the keys sets both the order of the boxes and their index into _terms.
            for (Enumeration keys = _core.getKeys("BasicFilterPanel.conditions"); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                LinkedList terms = new LinkedList();
                StringTokenizer st = new StringTokenizer(_core.getValue("BasicFilterPanel.conditions." + key), ";");
                while (st.hasMoreTokens())
                    terms.add(st.nextToken());
                JCheckBox box = new JCheckBox(_labels.getString(key));
                box.getAccessibleContext().setAccessibleName(key);
                box.setBackground(Color.white);
                box.addActionListener(this);
                _checkBoxes.add(box);
                _terms.add(terms);
                conditions.add(box);
            }
        } catch (MissingResourceException e) {
            // no ready-made conditions: the device type alone
        }
        add(conditions, BorderLayout.CENTER);

        // Shows the initial filter, and also attaches the top panel's listener for the first time.
        refresh(data);
    }
}
