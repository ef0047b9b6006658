/*
 * Edits a folder's name and, except for the root folder, the filters that choose its devices. Each
 * filter is a PopulateByFilter row, and the folder's stored filter is the rows' terms chained with
 * OR. initialize() loads the name and filter, or a default name for a folder still to be made,
 * observes the folder and builds the rows through showFilter. Edits to the name or the rows report
 * a change (2) and completeness (9/10). synchronize() posts a FolderSave, which renames or creates
 * the folder under a name unique among its siblings and then writes the joined filter.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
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
 * be made under that parent. synchronize() saves it (FolderSave). The root folder holds
 * every device, so only its name can be changed.
 *
 *  Outbounds:	<code>2</code>: changed.  <code>3</code>: shows the saved folder again.
 *		<code>9</code>/<code>10</code>: incomplete/complete.  <code>4-8</code>: messages.
 */
public class ConfigureFolder extends MVPanel implements EventListener, DocumentListener
{
    /**
     * Id of the folder that holds every device; it gets no filter rows, and its filter is never
     * read or written here.
     */
    static String ROOT_FOLDER = "rootFolder";

    JTextField _name = new JTextField(30);
    /**
     * Set by refresh(). A "NewFolder" prefix marks a folder not yet made, and FolderSave replaces
     * that target with the created folder's id.
     */
    String _folder = "NoFolder";
    boolean _newFolder = false;
    /**
     * The rows shown, in order; the array is replaced rather than resized when a row is added or
     * removed.
     */
    FolderPopulation[] _folderPopulation = new FolderPopulation[0];
    JPanel _populations = new JPanel();
    JButton _addButton;
    JButton _removeButton;

    /** A String is the folder to edit. */
    public void refresh(Object target)
    {
        // Other kinds of target leave the current folder unchanged.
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
            // A folder still to be made has nothing to read or observe, so it gets the default
            // name and no filter, which shows as one empty row.
            if (_folder.startsWith("NewFolder"))
            {
                name = _labels.getString("NewFolderName");
                filter = null;
            }
            else
            {
                name = _conduit.callMethod(_folder, "getName").stringValue();
                // The root folder's filter isn't read, since showFilter shows a label instead of
                // rows for it.
                filter = _folder.equals(ROOT_FOLDER) ? null : (ListElem)_conduit.callMethod(_folder, "getFilter");
                // These observers route the folder's server-side changes to event().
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
                    // Any failed call leaves the editor disabled and shows nothing.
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
                // Enabling also sets the row and button states; event 3 reports the saved state
                // before completeness is broadcast.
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
                // folderNameChanged carries the new name and filterChanged the new filter list;
                // any other observed event, folderBeingRemoved here, disables the editor.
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
        // Only changes from rows are handled here; everything else goes to the listeners
        // registered with MVPanel.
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
        // The root folder's rows and buttons stay disabled, and Remove needs at least two rows, so
        // the last row can't be removed.
        boolean root = _folder.equals(ROOT_FOLDER);
        for (int i = 0; i < _folderPopulation.length; i++)
            _folderPopulation[i].setEnabled(enabled && !root);
        _addButton.setEnabled(enabled && !root);
        _removeButton.setEnabled(enabled && !root && _folderPopulation.length > 1);
    }

    public void synchronize(SynchronizationListener listener)
    {
        // The three labels are the monitor's progress, finished and error messages.
        _conduit.post(new FolderSave(new SynchronizationMonitor(this, listener,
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
        // Complete (10) needs a name that isn't blank and every row complete; the root folder has
        // no rows, so only its name counts.
        boolean complete = _name.getText().trim().length() > 0;
        for (int i = 0; i < _folderPopulation.length; i++)
            complete &= _folderPopulation[i].isComplete();
        super.eventOccurred(this, new String(), complete ? 10 : 9);
    }

    /** Shows the name as the folder's saved one. */
    void showName(String name)
    {
        // If the listener stayed attached, setText would report the server's name as a user edit.
        _name.getDocument().removeDocumentListener(this);
        _name.setText(name);
        _name.getDocument().addDocumentListener(this);
        // FolderSave compares the trimmed name with OriginalName to decide whether a rename call
        // is needed.
        _name.putClientProperty("OriginalName", name);
    }

    /** Shows one population per filter joined by OR in the folder's filter (one empty one for null). */
    void showFilter(ListElem filter)
    {
        // Old rows are shut down before they are dropped, then the array and the panel are rebuilt
        // from the filter.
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
            // A missing or empty filter still gets one empty row to fill in.
            if (parts.isEmpty())
                addPopulation();
            for (int i = 0; i < parts.size(); i++)
                addPopulation().setFilter((ListElem)parts.get(i), 0);
        }
        // Applying the enabled state again covers the new rows and the Remove button, which needs
        // more than one row.
        setEnabled(isEnabled());
        _populations.revalidate();
        _populations.repaint();
    }

    FolderPopulation addPopulation()
    {
        // Each row is made for the current folder id; FolderSave points the rows at the new id
        // once a folder is created.
        FolderPopulation population = new PopulateByFilter(_conduit, _folder);
        // Event 2 from a row reaches eventOccurred, which reports the change.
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
        // Example: take "a b EQUAL c d EQUAL OR" (7 terms). At end 7 the last term is OR; the
        // expression before it starts at 3, and the one before index 3 starts at 0, so [c d EQUAL]
        // is split off. At end 3 the last term isn't OR, so start becomes 0 and [a b EQUAL] is the
        // rest.
        while (end > 0)
        {
            int start = end > 2 && filter.getChild(end - 1).stringValue().equals("OR") ? expressionStart(filter, end - 1) : -1;
            // With no trailing OR, or when the terms before the last expression aren't one whole
            // expression, all remaining terms form a single part, trailing OR included.
            if (start <= 0 || expressionStart(filter, start) != 0)
                start = 0;
            ListElem part = new ListElem();
            // A split-off part leaves out its OR at end - 1; the part starting at 0 keeps every
            // term up to end.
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
        // Walking backwards, needed counts the operands still to find. AND, OR, EQUAL, GT and
        // CONTAINSIPADDRESS add one, NOT adds none, and any other term is an operand and takes
        // one. Example: for "a b EQUAL" ending at 3, EQUAL makes 2, b makes 1 and a makes 0, so 0
        // is returned.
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
        // -1 means the terms before end don't complete an expression.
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
        // In the north of a BorderLayout the rows keep their preferred height instead of
        // stretching to fill the scroll pane.
        add(new JScrollPane(top), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        _addButton = new JButton(_labels.getString("AddFilter"));
        _addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addPopulation();
                // Applying the enabled state again enables Remove once there are two rows.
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
                // Only the last row is removed; Remove is enabled only with two or more rows, so
                // one row always stays.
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
        // The editor stays disabled until initialize() has loaded the folder.
        setEnabled(false);
    }

    class FolderSave
        implements Runnable
    {

        public void run()
        {
            String name = _name.getText().trim();
            LinkedList siblingNames;
            int j;
            // Only a new folder or a changed name needs a call; the trimmed name is compared with
            // the one showName last recorded.
            if(_folder.startsWith("NewFolder") || !name.equals(_name.getClientProperty("OriginalName")))
            {
                _monitor.incrementCalls();
                try
                {
                    // The root folder's name isn't checked against siblings.
                    if(!_folder.equals(ConfigureFolder.ROOT_FOLDER))
                    {
                        siblingNames = new LinkedList();
                        // A new folder's parent is the id after the NewFolder prefix, while an
                        // existing folder asks the server; its own name is left out of the sibling
                        // names.
                        String parent = _folder.startsWith("NewFolder") ? _folder.substring("NewFolder".length()) : _conduit.callMethod(_folder, "getParentFolder").stringValue();
                        ElementIterator siblings = _conduit.callMethod(parent, "getFolders").iterator();
                        do
                        {
                            if(!siblings.hasNext())
                                break;
                            String sibling = siblings.next().stringValue();
                            if(!sibling.equals(_folder))
                                siblingNames.add(_conduit.callMethod(sibling, "getName").stringValue());
                        } while(true);
                        // Make the name unique among the sibling folders
                        if(siblingNames.contains(name))
                        {
                            String baseName = name;
                            j = 2;
                            // Example: with siblings "Reports" and "Reports (2)", j=2 gives
                            // "Reports (2)", which clashes, and j=3 gives "Reports (3)", which is
                            // kept.
                            for(; siblingNames.contains(name); j++)
                                name = baseName + " (" + j + ")";

                        }
                    }
                    if(_folder.startsWith("NewFolder"))
                    {
                        _newFolder = true;
                        // addFolder returns the created folder's id, which replaces the NewFolder
                        // target, so the filter step below and later saves go to the created
                        // folder.
                        _folder = _conduit.callMethod(_folder.substring("NewFolder".length()), "addFolder", (new ListElem()).add(name)).stringValue();
                        SwingUtilities.invokeLater(new CreatedName(name));
                        try
                        {
                            _conduit.addObserver(_folder, "folderNameChanged", ConfigureFolder.this);
                            _conduit.addObserver(_folder, "filterChanged", ConfigureFolder.this);
                            _conduit.addObserver(_folder, "folderBeingRemoved", ConfigureFolder.this);
                            // Rows made for the NewFolder target are pointed at the created
                            // folder.
                            for(int i = 0; i < _folderPopulation.length; i++)
                                _folderPopulation[i].setFolder(_folder);

                        }
                        catch(OutputConduitException e)
                        {
                            SwingUtilities.invokeLater(new ObservingError());
                        }
                        // addFolder has already returned here, so its success is reported
                        // directly.
                        _monitor.methodSucceeded(null, null, null, null);
                    } else
                    {
                        // An existing folder's rename goes through the monitor, which records its
                        // result.
                        _conduit.callMethod(_folder, "setName", (new ListElem()).add(name), _monitor);
                    }
                }
                catch(MethodException e)
                {
                    // If the folder wasn't created, it keeps its NewFolder target, so the filter
                    // step below is skipped.
                    _monitor.methodFailed(e);
                }
            }

            // The filter is written for any folder other than the root that exists by now, one
            // created just above included.
            if(!_folder.equals(ConfigureFolder.ROOT_FOLDER) && !_folder.startsWith("NewFolder"))
            {
                ListElem filter = new ListElem();
                for(int k = 0; k < _folderPopulation.length; k++)
                {
                    ElementIterator terms = ((Element)_folderPopulation[k].getFilter()).iterator();
                    while(terms.hasNext())
                        filter.add(terms.next());

                    // OR follows each row after the first: rows P1, P2 and P3 give "P1 P2 OR P3
                    // OR", the form splitPopulations takes apart.
                    if(k > 0)
                        filter.add("OR");
                }

                _monitor.incrementCalls();
                _conduit.callMethod(_folder, "setFilter", (new ListElem()).add(filter), _monitor);
            }
            // finalCall marks that no more calls follow the counted rename and filter calls.
            _monitor.finalCall();
        }

        private final SynchronizationMonitor _monitor;

        FolderSave(SynchronizationMonitor monitor)
        {
            _monitor = monitor;
        }

    }

    /**
     * Runs on the event thread once a new folder has been made: the name field shows the name it was
     * given (made unique among its siblings), which is now the folder's saved name.
     */
    class CreatedName
        implements Runnable
    {

        public void run()
        {
            // showName also records the created name as the original, so an unchanged name
            // triggers no rename on the next save.
            showName(_createdName);
        }

        private final String _createdName;

        CreatedName(String name)
        {
            _createdName = name;
        }

    }

    /**
     * Runs on the event thread when the new folder can't be observed: like the other panels whose
     * conduit calls fail, the editor is disabled.
     */
    class ObservingError
        implements Runnable
    {

        public void run()
        {
            setEnabled(false);
        }

    }
}
