/*
 * Configures a folder's population from a newline-separated filter text that is shown in an
 * embedded filter panel proxy. The constructor requests that panel with the filter "false" and
 * subscribes to its events. Event 0 replaces the text and re-raises event 2, and events 9 and 10
 * toggle completeness. getFilter splits the text into terms, while setFilter rebuilds it from a
 * ListElem and pushes it back to the panel.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class PopulateByFilter extends FolderPopulation
{

    public PopulateByFilter(OutputConduit conduit, String folder)
    {
        super(conduit, folder);
        // Starts as the single term "false", the value setFilter also handles as its own case.
        _filter = "false\n";
        _filterComplete = true;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createLineBorder(Color.gray)));
        Hashtable params = new Hashtable(3);
        params.put("Settings", _filter);
        params.put("LoadAndSave", new Boolean(true));
        params.put("DeviceType", new Boolean(true));
        _proxy = _conduit.requestVisualProxy("clientui.filter.MultipleFilterPanel", params);
        ((JComponent)_proxy).setEnabled(false);
        _proxy.registerForEvent(2, this);
        _proxy.registerForEvent(0, this);
        _proxy.registerForEvent(10, this);
        _proxy.registerForEvent(9, this);
        add((JComponent)_proxy, BorderLayout.CENTER);
    }

    public boolean eventOccurred(Object source, Object data, int type)
    {
        if(alreadyHandled(data, type))
            return false;
        switch(type)
        {
        default:
            super.eventOccurred(source, data, type);
            break;

        case 9:
            _filterComplete = false;
            break;

        case 10:
            _filterComplete = true;
            break;

        case 0:
            _filter = (String)data;
            // Type 2 falls to the default branch, so the superclass is notified after the new text
            // is stored.
            eventOccurred(this, new String(), 2);
            break;
        }
        return true;
    }

    protected boolean isComplete()
    {
        return _filterComplete;
    }

    public void setEnabled(boolean enabled)
    {
        ((JComponent)_proxy).setEnabled(enabled);
    }

    public void shutDown()
    {
        super.shutDown();
        _proxy.shutDown();
    }

    protected ListElem getFilter()
    {
        ListElem terms = new ListElem();
        // Delimiters are returned so each "\n" closes a term; text after the last newline is
        // dropped, e.g. "a\n\nb" gives ["a", ""].
        StringTokenizer tokens = new StringTokenizer(_filter, "\n", true);
        String term;
        for(term = ""; tokens.hasMoreTokens();)
        {
            String token = tokens.nextToken();
            if(token.equals("\n"))
            {
                terms.add(term);
                term = "";
            } else
            {
                term = token;
            }
        }

        return terms;
    }

    /**
     * Reads children from index i and returns the first index not consumed: ["false", "x"] from 0
     * gives "false\n" and 1; ["a", "b", "globals.x"] gives "a\nb\n" and 2.
     */
    protected int setFilter(ListElem filter, int i)
    {
        if(filter.getChild(i).stringValue().equals("false"))
        {
            _filter = "false\n";
            i++;
        } else
        {
            _filter = "";
            for(; i < filter.getNumChildren() && !filter.getChild(i).stringValue().startsWith("globals.") && !filter.getChild(i).stringValue().equals("false"); _filter += filter.getChild(i++).stringValue() + "\n");
        }
        // The refresh runs on the Swing event thread and reads _filter when it runs, not when it
        // is queued.
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                _proxy.refresh(_filter);
            }
        }
);
        return i;
    }

    VisualProxy _proxy;
    String _filter;
    boolean _filterComplete;

}
