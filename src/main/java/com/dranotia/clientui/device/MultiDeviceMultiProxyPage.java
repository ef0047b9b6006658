package com.dranotia.clientui.device;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The page of a device task that shows one proxy per selected device, stacked, each asked for
 * with its own Target. Otherwise as MultiDeviceSingleProxyPage.
 */
public class MultiDeviceMultiProxyPage extends MultiDeviceSingleProxyPage {
    public MultiDeviceMultiProxyPage(OutputConduit conduit, Hashtable params) {
        super(conduit, params);
    }

    protected void buildProxies(Vector devices) {
        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        for (int i = 0; i < devices.size(); i++) {
            VisualProxy proxy = createProxy((String) devices.get(i));
            if (proxy != null) {
                ((JComponent) proxy).setAlignmentX(LEFT_ALIGNMENT);
                stack.add((JComponent) proxy);
            }
        }
        JPanel top = new JPanel(new BorderLayout());
        top.add(stack, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(top);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        _content.add(scroll, BorderLayout.CENTER);
    }
}
