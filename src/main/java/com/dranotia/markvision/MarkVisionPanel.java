/*
 * Builds the main window from a menu, a toolbar and a central device container, and wires them
 * together by registering for numbered event types. A type 1 event names a task; launchTask either
 * creates the task's configured provider class by reflection or shows the task in the central
 * container. A type 0 event names a target, which is handed to the container. The container turns
 * the current task and its device or folder target into a nested Hashtable of page parameters,
 * read mostly from the MarkVision configuration, and passes it to its superclass refresh. It also
 * loads custom view definitions through a runnable given to the conduit's post, observes them for
 * changes, and caches one capability expression per view.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVSDIContainer;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.markvision.taskprovision.TaskProvider;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Registers itself with TaskLaunchManager as the launcher and with the TaskEnumerator as a
 * listener. Of the listener methods, only addTask does any work.
 */
public class MarkVisionPanel extends MVPanel implements TaskListener, TaskLauncher
{
    JFrame _frame;
    MarkVisionMenu _menu;
    MarkVisionToolbar _toolbar;
    DeviceMVSDIContainer _mainPanel;
    TaskEnumerator _enumerator;
    /**
     * Set only when a task is shown in the main panel, not when a provider launches it. It is the
     * param of the type 1 event that launchTask fires.
     */
    String _currentTask;
    
    /**
     * Shared configuration, read through keys of the form Tasks.<task>.<field>, for example
     * Tasks.X.provider, .proxy, .type or .capability.
     */
    static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");
    
    public MarkVisionPanel(OutputConduit c, JFrame frame)
    {
        super(c);
        _frame = frame;
        TaskLaunchManager.setTaskLauncher(this);
        setLayout(new BorderLayout());
        
        // Start the task enumerator up
        _enumerator = TaskEnumerator.getInstance(_conduit);
        
        // setup the menu
        _menu = new MarkVisionMenu(_conduit);
        // Two-way wiring for type 1 events: task picks in the menu reach this panel, and this
        // panel's own type 1 events reach the menu.
        _menu.registerForEvent(1, this);
        registerForEvent(1, _menu);
        _frame.setJMenuBar(_menu);
        
        // setup the toolbar
        _toolbar = new MarkVisionToolbar(_conduit);
        // The toolbar sends both task picks (type 1) and target picks (type 0) here; eventOccurred
        // retargets the main panel for type 0.
        _toolbar.registerForEvent(1, this);
        _toolbar.registerForEvent(0, this);
        registerForEvent(1, _toolbar);
        add(_toolbar, BorderLayout.NORTH);
        
        // Build the main container
        _mainPanel = new DeviceMVSDIContainer(this, _conduit);
        // The container's events of types 4 to 8, 11 and 12 come to this panel, which has no
        // branch for them and passes them to the superclass.
        for (int i = 4; i <= 8; i++)
            _mainPanel.registerForEvent(i, this);
        _mainPanel.registerForEvent(11, this);
        _mainPanel.registerForEvent(12, this);
        add(_mainPanel, BorderLayout.CENTER);
        
        // Listen for task updates and process the tasks already known
        _enumerator.addListener(this);
        // The listener is added before the existing tasks are read, so a home task the enumerator
        // already holds still goes through addTask.
        Enumeration en = _enumerator.getTasks().elements();
        while (en.hasMoreElements())
            addTask((Task)en.nextElement());
    }
    
    /**
     * Calls the superclass first, then shuts down the three child components.
     */
    public void shutDown()
    {
        super.shutDown();
        _mainPanel.shutDown();
        _menu.shutDown();
        _toolbar.shutDown();
    }
    
    /**
     * A configured provider value P loads com.dranotia.markvision.taskprovision.P through its
     * no-argument constructor and lets it activate the task with the frame. A missing provider key
     * shows the task in the main panel instead. Any other failure is only printed to stderr. In
     * every case a type 1 event with _currentTask follows; after a provider launch this still
     * holds the task shown before.
     */
    public boolean launchTask(String task)
    {
        try
        {
            TaskProvider launcher;
            String provider = _mv.getValue("Tasks." + task + ".provider");
            launcher = (TaskProvider)Class.forName("com.dranotia.markvision.taskprovision." + provider).newInstance();
            launcher.activateTask(_conduit, _enumerator.getTask(task), _frame, this);
        }
        catch (MissingResourceException e)
        {
            // no provider configured: show the task in the main panel
            _currentTask = task;
            _mainPanel.refresh(task);
        }
        catch (Exception e)
        {
            System.err.println("Error loading TaskProvider for: " + task + "\n" + e.getClass().getName() + " - " 
                + e.getMessage());
        }
        
        return super.eventOccurred(this, new String(_currentTask), 1);
    }
    
    /**
     * A type 1 event that alreadyHandled has not yet seen launches the named task. Anything else
     * goes to the superclass. Only when the superclass reports the event as handled does a type 0
     * event also retarget the main panel.
     */
    public boolean eventOccurred(Object caller, Object param, int type)
    {
        if (type == 1 && !alreadyHandled(param, type))
            return launchTask((String)param);
        else if (super.eventOccurred(caller, param, type))
        {
            if (type == 0)
                _mainPanel.setTarget((String)param);
            return true;
        }
        return false;
    }
    
    /**
     * Only the task with id HomeTask is acted on. On the Swing thread it then fires a HomeTask
     * type 1 event to this panel and a NoTarget type 1 event to the main panel. It then detaches
     * from the enumerator, so tasks reported later reach none of these methods.
     */
    public void addTask(Task task)
    {
        if (task.getId().equals("HomeTask"))
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    MarkVisionPanel.this.eventOccurred(MarkVisionPanel.this, "HomeTask", 1);
                    MarkVisionPanel.this._mainPanel.eventOccurred(MarkVisionPanel.this, "NoTarget", 1);
                }
            });
            // kill the listener, we don't need it anymore
            _enumerator.removeListener(this);
        }
    }
    
    /**
     * Removal and update of tasks are ignored; only the home task's arrival matters here.
     */
    public void removeTask(Task task)
    {
    }
    
    public void updateTask(Task task)
    {
    }
    
    /**
     * Single-document container with one child page, chosen by the current task. The page's
     * parameter is either the device target or the folder target.
     */
    static class DeviceMVSDIContainer extends MVSDIContainer implements EventListener
    {
        VisualProxy _homeTask;
        /**
         * Read from Tasks.<task>.foldertarget on every refresh; it selects which target the page
         * is keyed on and how later target events are routed.
         */
        boolean _useFolderTarget;
        /**
         * setTarget fills these two fields by splitting a folder target at its first ';'. For
         * example, rootFolder/A;B gives folder rootFolder/A and filter B; with no ';' the filter
         * is empty.
         */
        String _folderTarget;
        String _filteredFolder;
        /**
         * The string NoTarget stands for no device selection; setTarget stores it in place of an
         * empty target.
         */
        String _deviceTarget;
        /**
         * Maps a custom view's name to its newline-separated capability expression; event rebuilds
         * it each time view data arrives.
         */
        HashMap _customViewCapabilities;
        
        /**
         * Id returned by the GetPersistentData rule; it stays null until the background load gets
         * it.
         */
        String _persistentData;
        /**
         * Random value from 0 to 9, passed to the conduit's post together with the loading
         * runnable.
         */
        int _threadId;
        String _currentTask;
        
        /**
         * Handles type 0 and 1 events that did not come from this container and have not already
         * been handled, treating the param as a target string. A folder target updates the stored
         * folder; in folder mode the page is rebuilt when the folder changes, and the existing
         * child only gets the new filter when the folder stays the same. Any other string is a
         * device target. It goes to the first child in folder mode and to the superclass
         * otherwise. These events always report true.
         */
        public boolean eventOccurred(Object caller, Object param, int type)
        {
            if ((type == 1 || type == 0) && caller != this
                && !alreadyHandled(param, type))
            {
                String target = (String)param;
                
                // is a folder?
                if (target.startsWith("rootFolder")
                    || target.equals("NoFolder"))
                {
                    // save old target
                    String oldTarget = _folderTarget;
                    
                    setTarget(target);
                    
                    // the page only needs updating when folder targets are in use
                    if (_useFolderTarget)
                    {
                        // Only the folder part is compared. Going from rootFolder/A;x to
                        // rootFolder/A;y keeps _folderTarget equal, so only the filter is pushed
                        // to the child.
                        if (!oldTarget.equals(_folderTarget))
                        {
                            // if they were different, make it look at the new unfiltered target
                            refresh(_currentTask);
                        }
                        else if (_children.size() > 0)
                        {
                            // if they're the same, just update the filter
                            Hashtable params = new Hashtable(1);
                            params.put("FilteredFolder", _filteredFolder);
                            ((VisualProxy)_children.firstElement()).refresh(params);
                        }
                    }
                }
                else
                {
                    setTarget(target);
                    
                    if (_useFolderTarget)
                    {
                        // if we're in folder target mode, populate the child if it's alive
                        if (_children.size() > 0)
                            ((VisualProxy)_children.firstElement()).eventOccurred(caller, param, type);
                    }
                    else
                        super.eventOccurred(caller, param, type);
                }
                return true;
            }
            else
                return super.eventOccurred(caller, param, type);
        }
        
        /**
         * Builds the table the superclass refresh consumes: ParentParams holds a Capability
         * expression, Child names the page class, and ChildParams holds the hosted proxy and its
         * Params. _param is set to the folder or device target before that call.
         */
        public void refresh(Object param)
        {
            _currentTask = (String)param;
            Hashtable params = new Hashtable(4);
            try
            {
                // Boolean's String constructor yields true only for true in any letter case, so
                // any other value, like a missing key, turns folder mode off.
                _useFolderTarget = new Boolean(_mv.getValue("Tasks." + _currentTask + ".foldertarget")).booleanValue();
            }
            catch (MissingResourceException e1)
            {
                _useFolderTarget = false;
            }
            
            if (_useFolderTarget)
            {
                // In folder mode the page is keyed on the folder. The device target and the filter
                // go down to the proxy, and NoTarget becomes an empty DeviceTarget.
                _param = _folderTarget;
                
                Hashtable mmSingle = new Hashtable(2);
                // Capability expressions are newline-separated tokens that end with a newline; the
                // fixed true\n is used wherever no per-task capability applies.
                mmSingle.put("Capability", "true\n");
                params.put("ParentParams", mmSingle);
                
                // A type of Single picks the single-proxy page; any other value picks the
                // multi-proxy page. A missing type key throws out of refresh.
                params.put("Child", _mv.getValue("Tasks." + _currentTask + ".type").equals("Single") ? 
                    "clientui.folder.MultiFolderSingleProxyPage" : "clientui.folder.MultiFolderMultiProxyPage");
                
                Hashtable singleProxyParams = new Hashtable(2);
                Hashtable proxyParams = new Hashtable(2);
                
                singleProxyParams.put("Proxy", _mv.getValue("Tasks." + _currentTask + ".proxy"));
                
                proxyParams.put("DeviceTarget", _deviceTarget.equals("NoTarget") ? "" : _deviceTarget);
                proxyParams.put("FilteredFolder", _filteredFolder);
                singleProxyParams.put("Params", proxyParams);
                
                params.put("ChildParams", singleProxyParams);
            }
            else
            {
                _param = _deviceTarget;
                
                // Task names are matched by prefix, so every task starting with CustomView,
                // CustomTable or ApplicationLink gets the same page, with the full task name
                // passed in Params.
                if (_currentTask.startsWith("CustomView"))
                {
                    params.put("Child", "clientui.device.MultiDeviceMultiProxyPage");
                    
                    Hashtable customViewMMSingleParams = new Hashtable(2);
                    // The key is the task name, which for custom views matches a view name stored
                    // by event. A view that has not been loaded yet falls back to true\n.
                    customViewMMSingleParams.put("Capability", _customViewCapabilities.containsKey(_currentTask) 
                        ? (String)_customViewCapabilities.get(_currentTask) : "true\n");
                    params.put("ParentParams", customViewMMSingleParams);
                    
                    Hashtable customViewSingleParams = new Hashtable(4);
                    Hashtable proxyParams = new Hashtable(3);
                    proxyParams.put("View", _currentTask);
                    proxyParams.put("PropertyFile", "MarkVision");
                    customViewSingleParams.put("Params", proxyParams);
                    
                    customViewSingleParams.put("Proxy", "markvision.tasks.customview.CustomView");
                    customViewSingleParams.put("Capability", "true\n");
                    customViewSingleParams.put("ObserveBidi", new Boolean(false));
                    
                    params.put("ChildParams", customViewSingleParams);
                }
                else if (_currentTask.startsWith("CustomTable"))
                {
                    params.put("Child", "clientui.device.MultiDeviceSingleProxyPage");
                    
                    Hashtable customViewMMSingleParams = new Hashtable(2);
                    customViewMMSingleParams.put("Capability", "true\n");
                    params.put("ParentParams", customViewMMSingleParams);
                    
                    Hashtable customViewSingleParams = new Hashtable(4);
                    Hashtable proxyParams = new Hashtable(3);
                    proxyParams.put("Table", _currentTask);
                    proxyParams.put("PropertyFile", "MarkVision");
                    customViewSingleParams.put("Params", proxyParams);
                    
                    customViewSingleParams.put("Proxy", "markvision.tasks.customtable.CustomTable");
                    customViewSingleParams.put("Capability", "true\n");
                    customViewSingleParams.put("ObserveBidi", new Boolean(false));
                    
                    params.put("ChildParams", customViewSingleParams);
                }
                else if (_currentTask.startsWith("ApplicationLink"))
                {
                    params.put("Child", "clientui.device.MultiDeviceSingleProxyPage");
                    
                    Hashtable applicationLinkMMSingleParams = new Hashtable(2);
                    applicationLinkMMSingleParams.put("Capability", "true\n");
                    params.put("ParentParams", applicationLinkMMSingleParams);
                    
                    Hashtable applicationLinkSingleParams = new Hashtable(3);
                    Hashtable proxyParams = new Hashtable(3);
                    proxyParams.put("Link", _currentTask);
                    applicationLinkSingleParams.put("Params", proxyParams);
                    
                    applicationLinkSingleParams.put("Proxy", "markvision.tasks.applicationlink.LaunchPanel");
                    applicationLinkSingleParams.put("Capability", "true\n");
                    
                    params.put("ChildParams", applicationLinkSingleParams);
                }
                else if (_currentTask.equals("HomeTask"))
                {
                    Hashtable capability = new Hashtable(2);
                    capability.put("Capability", "true\n");
                    params.put("ParentParams", capability);
                    
                    params.put("Child", "markvision.tasks.home.HomeTask");
                }
                else
                {
                    Hashtable mmSingle = new Hashtable(2);
                    // Semicolons become newlines and a final newline is added when missing, so a;b
                    // becomes a\nb\n.
                    String raw_capability = _mv.getValue("Tasks." + _currentTask + ".capability").replace(';','\n');
                    String capability = raw_capability + (raw_capability.endsWith("\n") ? "" : "\n");
                    mmSingle.put("Capability", capability);
                    params.put("ParentParams", mmSingle);
                    
                    params.put("Child", _mv.getValue("Tasks." + _currentTask + ".type").equals("Single") ? 
                        "clientui.device.MultiDeviceSingleProxyPage" : "clientui.device.MultiDeviceMultiProxyPage");
                    
                    Hashtable singleProxyParams = new Hashtable(2);
                    String proxy = _mv.getValue("Tasks." + _currentTask + ".proxy");
                    singleProxyParams.put("Proxy", proxy);
                    singleProxyParams.put("DeviceType", _mv.getValue("Tasks." + _currentTask + ".devicetype"));
                    singleProxyParams.put("Capability", capability);
                    
                    // observeBidi is optional; when the key is missing, ObserveBidi is left out of
                    // the table.
                    try
                    {
                        singleProxyParams.put("ObserveBidi", 
                            new Boolean(_mv.getValue("Tasks." + _currentTask + ".observeBidi")));
                    }
                    catch (MissingResourceException e2)
                    {}
                    
                    // Only the two settings page proxies need Tasks.<task>.settings; the key is
                    // not read for other proxies.
                    if (proxy.equals("clientui.device.settings.SettingsPage")
                        || proxy.equals("clientui.device.settings.TabbedPage"))
                    {
                        Hashtable proxyParams = new Hashtable(1);
                        proxyParams.put("Settings", _mv.getValue("Tasks." + _currentTask + ".settings"));
                        singleProxyParams.put("Params", proxyParams);
                    }
                    
                    params.put("ChildParams", singleProxyParams);
                }
            }
            
            super.refresh(params);
        }
        
        public void shutDown()
        {
            // Beyond the superclass state, the prebuilt home page is shut down here as well.
            super.shutDown();
            _homeTask.shutDown();
            try
            {
                // Stops observing the custom views; a NullPointerException raised by this call is
                // swallowed.
                _conduit.removeObserver(_persistentData, "MarkVision.CustomViews", this, new RemoveObserverAdapter());
            }
            catch (NullPointerException e)
            {
            }
        }
        
        /**
         * Clears the map and refills it from data. Each child of data is a view name holding a
         * tasks list whose entries carry a task child. Each task's configured capability is
         * converted as in refresh and appended, with OR added after every task but the first. So
         * tasks a, b, c give a\nb\nOR\nc\nOR\n, and an empty list gives an empty string.
         */
        public void event(String target, String element, Element data)
        {
            // we don't worry about the _persistentData being null because we 
            // get events concerning an observer only when an observer has been
            // successfully added
            
            // refill the HashMap
            _customViewCapabilities.clear();
            for (Enumeration i = data.getChildNames(); i.hasMoreElements();)
            {
                String view_name = (String)i.nextElement();
                String capability = "";
                
                // capabilities of all tasks in the view, joined with OR in postfix form
                ElementIterator tasks = data.getChild(view_name).getChild("tasks").iterator();
                for (int count = 0; tasks.hasNext(); count++)
                {
                    capability += _mv.getValue("Tasks." + tasks.next().getChild("task").stringValue() + 
                        ".capability").replace(';', '\n');
                    capability += (capability.endsWith("\n") ? "" : "\n") + (count > 0 ? "OR\n" : "");
                }
                
                _customViewCapabilities.put(view_name, capability);
                
                // event also runs inside the runnable posted by the constructor, so rebuilding the
                // shown view's page is deferred to the Swing thread.
                if (_currentTask.equals(view_name))
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            DeviceMVSDIContainer.this.refresh(_currentTask);
                        }
                    });
                }
            }
        }
        
        /**
         * The home page reuses the single _homeTask proxy and attaches it only when it is not
         * already _split's right component. NoTarget and NoFolder clear the child. Otherwise the
         * superclass creates the child; in folder mode this container also listens for the child's
         * type 0 events, so device picks inside a folder page come back through eventOccurred.
         */
        protected void createChild(String target)
        {
            if (_childProxyName.equals("markvision.tasks.home.HomeTask"))
            {
                if (_split.getRightComponent() != _homeTask)
                    onChildCreated(_homeTask);
            }
            else if (target.equals("NoTarget") || target.equals("NoFolder"))
            {
                onChildRemoved(null);
            }
            else
            {
                super.createChild(target);
                
                if (_useFolderTarget)
                    ((VisualProxy)_children.firstElement()).registerForEvent(0, this);
            }
        }
        
        protected JComponent getNoSelectionPanel()
        {
            JPanel noSelectionPanel = (JPanel)super.getNoSelectionPanel();
            noSelectionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            
            noSelectionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            // The prompt depends on the current mode: a folder prompt in folder mode, a device
            // prompt otherwise.
            JLabel noDevice = new JLabel(VisualProxy._labels.getString(
                _useFolderTarget ? "SelectAFolderOrFindDevices" : "SelectOneOrMoreDevices"));
            noDevice.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
            noDevice.setOpaque(true);
            noDevice.setBackground(Color.white);
            noSelectionPanel.add(noDevice);
            
            return noSelectionPanel;
        }
        
        /**
         * Folder targets only update the folder and filter fields. A device target is stored, with
         * empty mapped to NoTarget, and the raw string, even when empty, is sent to _parent as a
         * type 0 event.
         */
        protected void setTarget(String target)
        {
            // handle folders
            if (target.startsWith("rootFolder")
                || target.equals("NoFolder"))
            {
                if (target.indexOf(';') != -1)
                {
                    _folderTarget = target.substring(0, target.indexOf(';'));
                    _filteredFolder = target.substring(target.indexOf(';') + 1, target.length());
                }
                else
                {
                    _folderTarget = target;
                    _filteredFolder = "";
                }
            }
            else
            {
                _deviceTarget = (target.length() > 0 ? target : "NoTarget");
                
                _parent.eventOccurred(this, target, 0);
            }
        }
        
        /**
         * Starts with folder mode off, no folder and no device. The home page's type 1 events go
         * to the owner, so tasks picked there pass through launchTask; its other listed event
         * types come to this container.
         */
        protected DeviceMVSDIContainer(final MarkVisionPanel owner, OutputConduit c)
        {
            super(c, "clientui.device.find.TargetSelectionPanel", "markvision.tasks.home.HomeTask");
            
            _useFolderTarget = false;
            _folderTarget = "NoFolder";
            _filteredFolder = "";
            _deviceTarget = "NoTarget";
            _customViewCapabilities = new HashMap(10);
            
            _persistentData = null;
            _threadId = new Random(System.currentTimeMillis()).nextInt(10);
            _currentTask = "";
            
            _homeTask = _conduit.requestVisualProxy("markvision.tasks.home.HomeTask");
            _homeTask.registerForEvent(1, owner);
            for (int i = 4; i <= 8; i++)
                _homeTask.registerForEvent(i, this);
            _homeTask.registerForEvent(11, this);
            _homeTask.registerForEvent(12, this);
            
            // load the custom views and observe them for changes
            _conduit.post(_threadId,
                new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Fetches the global persistent-data id and observes its
                            // MarkVision.CustomViews element. It then calls event directly with
                            // the current data, so the capability map is filled before any change
                            // arrives. A MethodException from getData is ignored, which leaves the
                            // map empty while the observer stays registered.
                            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
                            _conduit.addObserver(_persistentData, "MarkVision.CustomViews", DeviceMVSDIContainer.this);
                            
                            try
                            {
                                event(
                                    _persistentData,
                                    "MarkVision.CustomViews",
                                    _conduit.callMethod(_persistentData, "getData",
                                        new ListElem().add("MarkVision").add("CustomViews")));
                            }
                            catch (MethodException e)
                            {
                            }
                        }
                        catch (OutputConduitException e)
                        {
                            // If the conduit calls fail, the whole container is disabled, on the
                            // Swing thread.
                            SwingUtilities.invokeLater(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        DeviceMVSDIContainer.this.setEnabled(false);
                                    }
                                });
                        }
                    }
                }
            );
        }
    }
}
