package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The editor of one folder: its name and the filters that populate it (PopulateByFilter, joined
 * with OR). Its target (refresh) is a folder id, or "NewFolder<parentId>" for a folder still to
 * be made under that parent. synchronize() saves it (ConfigureFolder$11). The root folder holds
 * every device, so only its name can be changed.
 *
 *  Outbounds:	<code>2</code>: changed.  <code>3</code>: shows the saved folder again.
 *		<code>9</code>/<code>10</code>: incomplete/complete.  <code>4-8</code>: messages.
 */
public class ConfigureFolder extends MVPanel implements EventListener, DocumentListener
{
    static String ROOT_FOLDER = "rootFolder";

    JTextField _name = new JTextField(30);
    String _folder = "NoFolder";
    boolean _newFolder = false;
    FolderPopulation[] _folderPopulation = new FolderPopulation[0];
    JPanel _populations = new JPanel();
    JButton _addButton;
    JButton _removeButton;

    /** A String is the folder to edit. */
    public void refresh(Object target)
    {
        if (target instanceof String)
            _folder = (String)target;
        super.refresh(target);
    }

    public void initialize()
    {
        final String name;
        final ListElem filter;
        try
        {
            if (_folder.startsWith("NewFolder"))
            {
                name = _labels.getString("NewFolderName");
                filter = null;
            }
            else
            {
                name = _conduit.callMethod(_folder, "getName").stringValue();
                filter = _folder.equals(ROOT_FOLDER) ? null : (ListElem)_conduit.callMethod(_folder, "getFilter");
                _conduit.addObserver(_folder, "folderNameChanged", this);
                _conduit.addObserver(_folder, "filterChanged", this);
                _conduit.addObserver(_folder, "folderBeingRemoved", this);
            }
        }
        catch (OutputConduitException e)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setEnabled(false);
                }
            });
            return;
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                showName(name);
                if (_folder.startsWith("NewFolder"))
                    _name.putClientProperty("OriginalName", null);
                showFilter(filter);
                setEnabled(true);
                ConfigureFolder.super.eventOccurred(ConfigureFolder.this, new String(), 3);
                broadcastComplete();
            }
        });
    }

    /** Changes of the folder on the server. */
    public void event(String folder, final String event, final Element data)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (event.equals("folderNameChanged"))
                    showName(data.stringValue());
                else if (event.equals("filterChanged"))
                    showFilter((ListElem)data);
                else
                    setEnabled(false);
            }
        });
    }

    public boolean eventOccurred(Object source, Object data, int type)
    {
        if (type == 2 && source instanceof FolderPopulation)
        {
            changed();
            return true;
        }
        return super.eventOccurred(source, data, type);
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        _name.setEnabled(enabled);
        boolean root = _folder.equals(ROOT_FOLDER);
        for (int i = 0; i < _folderPopulation.length; i++)
            _folderPopulation[i].setEnabled(enabled && !root);
        _addButton.setEnabled(enabled && !root);
        _removeButton.setEnabled(enabled && !root && _folderPopulation.length > 1);
    }

    public void synchronize(SynchronizationListener listener)
    {
        _conduit.post(new ConfigureFolder$11(this, new SynchronizationMonitor(this, listener,
            _labels.getString("ApplyingFolderChanges"),
            _labels.getString("FinishedApplyingFolderChanges"),
            _labels.getString("ErrorApplyingFolderChanges"))));
    }

    public void shutDown()
    {
        super.shutDown();
        for (int i = 0; i < _folderPopulation.length; i++)
            _folderPopulation[i].shutDown();
        if (_folder.startsWith(ROOT_FOLDER))
        {
            Vector folder = new Vector(1);
            folder.add(_folder);
            _conduit.removeObserver(folder, "folderNameChanged", this, new RemoveObserverAdapter());
            _conduit.removeObserver(folder, "filterChanged", this, new RemoveObserverAdapter());
            _conduit.removeObserver(folder, "folderBeingRemoved", this, new RemoveObserverAdapter());
        }
    }

    public void insertUpdate(DocumentEvent e)
    {
        changed();
    }

    public void removeUpdate(DocumentEvent e)
    {
        changed();
    }

    public void changedUpdate(DocumentEvent e)
    {
        changed();
    }

    void changed()
    {
        super.eventOccurred(this, new String(), 2);
        broadcastComplete();
    }

    void broadcastComplete()
    {
        boolean complete = _name.getText().trim().length() > 0;
        for (int i = 0; i < _folderPopulation.length; i++)
            complete &= _folderPopulation[i].isComplete();
        super.eventOccurred(this, new String(), complete ? 10 : 9);
    }

    /** Shows the name as the folder's saved one. */
    void showName(String name)
    {
        _name.getDocument().removeDocumentListener(this);
        _name.setText(name);
        _name.getDocument().addDocumentListener(this);
        _name.putClientProperty("OriginalName", name);
    }

    /** Shows one population per filter joined by OR in the folder's filter (one empty one for null). */
    void showFilter(ListElem filter)
    {
        for (int i = 0; i < _folderPopulation.length; i++)
            _folderPopulation[i].shutDown();
        _populations.removeAll();
        _folderPopulation = new FolderPopulation[0];
        if (_folder.equals(ROOT_FOLDER))
        {
            _populations.add(new JLabel(_labels.getString("RootFolderHoldsAllDevices")));
        }
        else
        {
            Vector parts = filter == null ? new Vector() : splitPopulations(filter);
            if (parts.isEmpty())
                addPopulation();
            for (int i = 0; i < parts.size(); i++)
                addPopulation().setFilter((ListElem)parts.get(i), 0);
        }
        setEnabled(isEnabled());
        _populations.revalidate();
        _populations.repaint();
    }

    FolderPopulation addPopulation()
    {
        FolderPopulation population = new PopulateByFilter(_conduit, _folder);
        population.registerForEvent(2, this);
        population.setEnabled(isEnabled());
        FolderPopulation[] populations = new FolderPopulation[_folderPopulation.length + 1];
        System.arraycopy(_folderPopulation, 0, populations, 0, _folderPopulation.length);
        populations[_folderPopulation.length] = population;
        _folderPopulation = populations;
        _populations.add(population);
        return population;
    }

    /**
     * The filters of the populations that make up a folder's filter "P1 P2 OR P3 OR": from the
     * end, while the filter is "X P OR" with X and P whole expressions, P is split off.
     */
    static Vector splitPopulations(ListElem filter)
    {
        Vector parts = new Vector();
        int end = filter.getNumChildren();
        while (end > 0)
        {
            int start = end > 2 && filter.getChild(end - 1).stringValue().equals("OR") ? expressionStart(filter, end - 1) : -1;
            if (start <= 0 || expressionStart(filter, start) != 0)
                start = 0;
            ListElem part = new ListElem();
            for (int i = start; i < (start == 0 ? end : end - 1); i++)
                part.add(filter.getChild(i));
            parts.insertElementAt(part, 0);
            end = start;
        }
        return parts;
    }

    /** The index where the postfix expression that ends just before end begins, or -1. */
    static int expressionStart(ListElem filter, int end)
    {
        int needed = 1;
        for (int i = end - 1; i >= 0; i--)
        {
            String term = filter.getChild(i).stringValue();
            needed += term.equals("NOT") ? 0
                : term.equals("AND") || term.equals("OR") || term.equals("EQUAL") || term.equals("GT") || term.equals("CONTAINSIPADDRESS") ? 1
                : -1;
            if (needed == 0)
                return i;
        }
        return -1;
    }

    public ConfigureFolder(OutputConduit conduit)
    {
        super(conduit);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel namePanel = new JPanel(new BorderLayout(5, 0));
        namePanel.add(new JLabel(_labels.getString("Name")), BorderLayout.WEST);
        _name.getAccessibleContext().setAccessibleName("FolderName");
        _name.getDocument().addDocumentListener(this);
        namePanel.add(_name, BorderLayout.CENTER);
        add(namePanel, BorderLayout.NORTH);

        _populations.setLayout(new BoxLayout(_populations, BoxLayout.Y_AXIS));
        JPanel top = new JPanel(new BorderLayout());
        top.add(_populations, BorderLayout.NORTH);
        add(new JScrollPane(top), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        _addButton = new JButton(_labels.getString("AddFilter"));
        _addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addPopulation();
                setEnabled(isEnabled());
                _populations.revalidate();
                changed();
            }
        });
        buttons.add(_addButton);
        _removeButton = new JButton(_labels.getString("RemoveFilter"));
        _removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                FolderPopulation last = _folderPopulation[_folderPopulation.length - 1];
                FolderPopulation[] populations = new FolderPopulation[_folderPopulation.length - 1];
                System.arraycopy(_folderPopulation, 0, populations, 0, populations.length);
                _folderPopulation = populations;
                _populations.remove(last);
                last.shutDown();
                setEnabled(isEnabled());
                _populations.revalidate();
                _populations.repaint();
                changed();
            }
        });
        buttons.add(_removeButton);
        add(buttons, BorderLayout.SOUTH);
        setEnabled(false);
    }
}
