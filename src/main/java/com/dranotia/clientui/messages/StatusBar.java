package com.dranotia.clientui.messages;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The bar at the bottom of the main window: it shows the text of the last message (events 4 to
 * 8) and a busy indicator from each long operation's start (event 11) to its end (event 12). It is
 * also a layer of the conduit chain, between the cursor manager and the throbber, that passes
 * every call on.
 */
public class StatusBar extends OutputConduit implements MVEventListener {
    private final JLabel _text = new JLabel(" ");

    private final JProgressBar _busy = new JProgressBar();

    private int _operations = 0;

    public StatusBar(CursorManager next) {
        super(next);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
            BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        _text.setName("StatusText");
        add(_text, BorderLayout.CENTER);
        _busy.setIndeterminate(true);
        _busy.setPreferredSize(new Dimension(80, 12));
        _busy.setVisible(false);
        add(_busy, BorderLayout.EAST);
    }



    public boolean eventOccurred(Object source, final Object data, final int type) {
        Runnable update = new Runnable() {
            public void run() {
                if (type >= 4 && type <= 8) {
                    _text.setText(data == null || data.toString().length() == 0 ? " " : data.toString());
                } else if (type == 11) {
                    _operations++;
                } else if (type == 12) {
                    _operations = Math.max(0, _operations - 1);
                }
                _busy.setVisible(_operations > 0);
                revalidate();
                repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            update.run();
        else
            SwingUtilities.invokeLater(update);
        return true;
    }
}
