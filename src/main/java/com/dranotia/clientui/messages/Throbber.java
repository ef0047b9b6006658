/*
 * Draws a ring with a turning arc while its conduit is busy or a long operation is open.
 * busyChanged and eventOccurred both end in update, which starts or stops a Swing timer on the
 * event dispatch thread; the timer's ticks advance the angle and repaint, and paintComponent draws
 * the arc only while the timer runs.
 */
package com.dranotia.clientui.messages;

import com.dranotia.clientui.MVEventListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The outermost conduit layer, shown at the right of the menu bar: it turns while calls run
 * through it and from each long operation's start (event 11) to its end (event 12).
 */
public class Throbber extends BusyConduit implements MVEventListener {
    static final int SIZE = 18;

    private final Timer _timer;

    private int _angle = 0;

    private int _operations = 0;

    public Throbber(StatusBar next) {
        super(next);
        setOpaque(false);
        setName("Throbber");
        // 30 degrees every 80 ms, so a full turn takes 12 ticks, about 960 ms; the modulo keeps
        // the angle within 0 to 359.
        _timer = new Timer(80, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _angle = (_angle + 30) % 360;
                repaint();
            }
        });
    }

    public Dimension getPreferredSize() {
        return new Dimension(SIZE + 8, SIZE);
    }

    /**
     * Kept equal to the preferred size so layouts don't stretch it.
     */
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }


    void update() {
        Runnable r = new Runnable() {
            public void run() {
                // Both sources are read when the update runs, so the last queued update decides.
                boolean turn = isBusy() || _operations > 0;
                if (turn && !_timer.isRunning())
                    _timer.start();
                else if (!turn && _timer.isRunning())
                    _timer.stop();
                repaint();
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    protected void busyChanged(boolean busy) {
        update();
    }

    public boolean eventOccurred(Object source, Object data, final int type) {
        if (type == 11 || type == 12) {
            synchronized (this) {
                // An end without a start leaves the count at 0, not negative.
                _operations = type == 11 ? _operations + 1 : Math.max(0, _operations - 1);
            }
            update();
        }
        return true;
    }

    protected void paintComponent(Graphics g) {
        // A copy, so the hints and stroke set here don't reach the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // At the preferred 26 by 18: x = 4 + 2 = 6, y = 0 + 2 = 2, d = 14.
        int x = (getWidth() - SIZE) / 2 + 2, y = (getHeight() - SIZE) / 2 + 2, d = SIZE - 4;
        g2.setStroke(new BasicStroke(2.5f));
        g2.setColor(Color.lightGray);
        g2.drawOval(x, y, d, d);
        if (_timer.isRunning()) {
            g2.setColor(new Color(0, 90, 170));
            // Java 2D angles run counter-clockwise, so starting at minus the angle turns the
            // quarter arc clockwise as the angle grows.
            g2.drawArc(x, y, d, d, -_angle, 90);
        }
        g2.dispose();
    }
}
