/*
 * Shows the server's folder hierarchy as a single-selection tree and lets the user start a new
 * subfolder or delete the chosen one. initialize walks the server from the root folder with load,
 * collecting every folder id it visits. On the event thread it then swaps in the new model,
 * registers folderAdded and folderNameChanged observers for exactly those ids, selects the root
 * and enables the panel. event patches the live tree as the server reports additions and renames,
 * and keeps _observed in step so stopObserving can unregister every observed folder. A deletion
 * disables the panel, runs as a FolderDeletion and ends by queueing a TreeReload.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The folder tree with New and Delete. The chosen folder goes out as event 0 (its id; New sends
 * "NewFolder<parentId>"), so the task window shows its ConfigureFolder. Delete removes the chosen
 * folder (FolderDeletion). The tree follows the folders made (folderAdded) and renamed
 * (folderNameChanged) on the server.
 *
 *  Outbounds:	<code>0 (String)</code>: the folder to edit.  <code>5, 7</code>: messages.
 */
public class ConfigureFolders extends MVPanel implements EventListener, TreeSelectionListener
{
    /**
     * Starts with a bare placeholder root that holds no Folder; initialize replaces the whole
     * model, which is why find checks the user object's type.
     */
    JTree _tree = new JTree(new DefaultMutableTreeNode());
    JButton _newButton;
    JButton _deleteButton;
    /** The folders of the tree, observed. */
    Vector _observed = new Vector();

    /** A folder of the tree: its id, shown by its name. */
    static class Folder
    {
        /**
         * The server id; find and getSelected match on it, so it stays fixed for the life of the
         * node.
         */
        final String id;
        /**
         * Changed in place on folderNameChanged; toString returns it, so the tree label follows it
         * once nodeChanged is called.
         */
        String name;

        Folder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    /** Reads the tree from the root folder down. */
    public void initialize()
    {
        try
        {
            final Vector folders = new Vector();
            // The server reads happen here on the calling thread; only the Swing work below is
            // deferred to the event thread.
            final DefaultMutableTreeNode root = load(ConfigureFolder.ROOT_FOLDER, folders);
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Drops the observers of an earlier load before the new id list replaces
                    // _observed and is registered.
                    stopObserving();
                    _observed = folders;
                    _conduit.addObserver(folders, "folderAdded", ConfigureFolders.this, new AddObserverAdapter());
                    _conduit.addObserver(folders, "folderNameChanged", ConfigureFolders.this, new AddObserverAdapter());
                    _tree.setModel(new DefaultTreeModel(root));
                    // Selecting row 0 fires valueChanged when the selection changes, sending the
                    // root's id as event 0 while the panel is still disabled; the setEnabled(true)
                    // after it then recomputes both buttons.
                    _tree.setSelectionRow(0);
                    setEnabled(true);
                }
            });
        }
        catch (MethodException e)
        {
            // A failed getName or getFolders anywhere in the walk leaves the old tree and
            // observers as they were and reports the message as event 5.
            eventOccurred(this, e.getMessage(), 5);
        }
    }

    /**
     * Recursive pre-order walk that adds each id before its children, so parents precede their
     * descendants in folders. Example: a root with children A and B, where A has A1, gives [root,
     * A, A1, B]. A MethodException anywhere aborts the whole load.
     */
    DefaultMutableTreeNode load(String id, Vector folders) throws MethodException
    {
        folders.add(id);
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Folder(id, _conduit.callMethod(id, "getName").stringValue()));
        for (ElementIterator i = _conduit.callMethod(id, "getFolders").iterator(); i.hasNext();)
            node.add(load(i.next().stringValue(), folders));
        return node;
    }

    /** A folder was made under a folder of the tree, or one was renamed. */
    public void event(final String folder, final String event, final Element data)
    {
        final String name;
        try
        {
            // For folderAdded, data carries the new folder's id, so its name is fetched from the
            // server here, off the event thread; for folderNameChanged, data already is the new
            // name. A failed fetch drops the event.
            name = event.equals("folderAdded") ? _conduit.callMethod(data.stringValue(), "getName").stringValue() : data.stringValue();
        }
        catch (MethodException e)
        {
            return;
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                DefaultMutableTreeNode node = find(folder);
                // The reporting folder may no longer be in the tree by the time this runs; then
                // there is nothing to update.
                if (node == null)
                    return;
                DefaultTreeModel model = (DefaultTreeModel)_tree.getModel();
                if (event.equals("folderAdded"))
                {
                    // Keeps the same folder from being inserted twice, for instance when a reload
                    // already read it before this event ran.
                    if (find(data.stringValue()) != null)
                        return;
                    model.insertNodeInto(new DefaultMutableTreeNode(new Folder(data.stringValue(), name)), node, node.getChildCount());
                    // Recorded in _observed so stopObserving also unregisters it; its own
                    // observers are added here because the initial registration covered only the
                    // ids that load read.
                    _observed.add(data.stringValue());
                    Vector added = new Vector(1);
                    added.add(data.stringValue());
                    _conduit.addObserver(added, "folderAdded", ConfigureFolders.this, new AddObserverAdapter());
                    _conduit.addObserver(added, "folderNameChanged", ConfigureFolders.this, new AddObserverAdapter());
                    // Expands the parent so the new child is visible.
                    _tree.expandPath(new TreePath(node.getPath()));
                }
                else
                {
                    ((Folder)node.getUserObject()).name = name;
                    model.nodeChanged(node);
                }
            }
        });
    }

    DefaultMutableTreeNode find(String id)
    {
        // Linear depth-first scan of the whole tree that returns the first node whose Folder id
        // matches, or null; the instanceof test skips the placeholder root.
        for (Enumeration e = ((DefaultMutableTreeNode)_tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
            if (node.getUserObject() instanceof Folder && ((Folder)node.getUserObject()).id.equals(id))
                return node;
        }
        return null;
    }

    /** The chosen folder's id, or null. */
    String getSelected()
    {
        TreePath path = _tree.getSelectionPath();
        return path == null ? null : ((Folder)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject()).id;
    }

    public void valueChanged(TreeSelectionEvent e)
    {
        String selected = getSelected();
        // New needs a selection; Delete also refuses the root folder, so the root can't be deleted
        // from this panel.
        _newButton.setEnabled(isEnabled() && selected != null);
        _deleteButton.setEnabled(isEnabled() && selected != null && !selected.equals(ConfigureFolder.ROOT_FOLDER));
        // Event 0 goes out on every selection change, with "NoFolder" when nothing is selected.
        eventOccurred(this, selected == null ? "NoFolder" : selected, 0);
    }

    public void setEnabled(boolean enabled)
    {
        // Applies the same button rules as valueChanged, so disabling the panel disables both
        // buttons whatever is selected.
        super.setEnabled(enabled);
        _tree.setEnabled(enabled);
        String selected = getSelected();
        _newButton.setEnabled(enabled && selected != null);
        _deleteButton.setEnabled(enabled && selected != null && !selected.equals(ConfigureFolder.ROOT_FOLDER));
    }

    public void shutDown()
    {
        super.shutDown();
        stopObserving();
    }

    void stopObserving()
    {
        // Before the first successful initialize nothing has been registered, so there is nothing
        // to remove.
        if (_observed.isEmpty())
            return;
        _conduit.removeObserver(_observed, "folderAdded", this, new RemoveObserverAdapter());
        _conduit.removeObserver(_observed, "folderNameChanged", this, new RemoveObserverAdapter());
    }

    public ConfigureFolders(OutputConduit conduit)
    {
        super(conduit);
        setLayout(new BorderLayout());
        _tree.getAccessibleContext().setAccessibleName("FolderTree");
        _tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        _tree.addTreeSelectionListener(this);
        add(new JScrollPane(_tree), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _newButton = new JButton(_labels.getString("New"));
        _newButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Sends "NewFolder" followed by the selected id, the form FolderPopulation keeps
                // in _folder until the new folder exists.
                eventOccurred(ConfigureFolders.this, "NewFolder" + getSelected(), 0);
            }
        });
        buttons.add(_newButton);
        _deleteButton = new JButton(_labels.getString("Delete"));
        _deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Disabling first blocks a second Delete or another selection while the deletion
                // runs; nothing in this handler enables the panel again.
                setEnabled(false);
                // The selected id is captured at click time and handed to the deletion task.
                _conduit.post(new FolderDeletion(getSelected()));
            }
        });
        buttons.add(_deleteButton);
        add(buttons, BorderLayout.SOUTH);
        // Both buttons exist by now, which setEnabled needs; the panel stays disabled until
        // initialize finishes.
        setEnabled(false);
    }

    /**
     * Deletes the folder off the event thread and reports progress through eventOccurred.
     */
    class FolderDeletion
        implements Runnable
    {

        public void run()
        {
            try
            {
                // The name is read first because the progress messages and removeFolder both need
                // it.
                String name = _conduit.callMethod(_folder, "getName").stringValue();
                eventOccurred(ConfigureFolders.this, VisualProxy._labels.getString("DeletingFolder") + ": " + name, 7);
                try
                {
                    String parent = _conduit.callMethod(_folder, "getParentFolder").stringValue();
                    // removeFolder is sent to the parent with the folder's name, not its id.
                    _conduit.callMethod(parent, "removeFolder", (new ListElem()).add(name));
                    (new ScheduleUpdater(_conduit, ConfigureFolders.this)).updateSchedule("Folder");
                    // Reached only when removeFolder and the schedule update both return without
                    // throwing.
                    eventOccurred(ConfigureFolders.this, VisualProxy._labels.getString("FinishedDeletingFolder") + ": " + name, 7);
                }
                catch(OutputConduitException e)
                {
                    eventOccurred(ConfigureFolders.this, VisualProxy._labels.getString("ErrorDeletingFolder") + ": " + name, 5);
                }
            }
            catch(MethodException e)
            {
                // This path can be taken before the name is known, so the error message carries no
                // name.
                eventOccurred(ConfigureFolders.this, VisualProxy._labels.getString("ErrorDeletingFolder"), 5);
            }
            // Queued whether the deletion succeeded, failed or threw a MethodException.
            SwingUtilities.invokeLater(new TreeReload());
        }

        private final String _folder;

        FolderDeletion(String folder)
        {
            _folder = folder;
        }

    }

    /**
     * Runs on the event thread after a deletion, whether it worked or not: the tree is read again
     * from the server (and shows the root folder).
     */
    class TreeReload
        implements Runnable
    {

        public void run()
        {
            refresh();
        }

    }
}
