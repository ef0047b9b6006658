package com.dranotia.markvision;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.AppLaunchConduit;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.ConduitListener;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.device.DeviceNameConduitAdapter;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.clientui.messages.StatusBar;
import com.dranotia.clientui.messages.Throbber;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.ObjectElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Main frame for MarkVision
 */
class MarkVisionFrame
    extends JFrame
    implements ConduitListener, EventListener {
    VisualProxy _mvPanel;

    VisualProxy _messagePanel;

    OutputConduit _conduit;

    String _account;

    JSplitPane _split;

    /**
     * Fraction of the split height given to the top panel by default.
     */
    final static double DIVIDER_LOCATION = .86;

    double _dividerLocation = DIVIDER_LOCATION;

    final static int PREFERRED_WIDTH = 800;

    final static int PREFERRED_HEIGHT = 600;

    boolean _bShowSetupDialog = false;

    /**
     * Shuts down the frame when the conduit is disconnected
     */
    public void conduitDisconnected(Conduit conduit) {
        _conduit.post(new Runnable() {
            public void run() {
                shutDown();
            }
        });
    }

    /**
     * Updates the frame title with the user's name
     */
    public void event(String id, String type, final Element data) {
        // Events can arrive off the Swing thread, so the title is set on the event dispatch
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setTitle(LabelResourceManager.getLabelResource("Label").getString("ProductName") + " - " + _conduit.getConduitName() + " / " + data.stringValue());
            }
        });
    }

    /**
     * Needs _conduit already set, since it runs from the constructor after the throbber is
     * assigned. If the preference cannot be read or the user rule does not exist, the dialog is
     * shown.
     */
    protected boolean shouldShowSetupDialog() {
        boolean show = false;
        boolean disableSetupDialog = false;
        try {
            // See if the Setup Dialog is disabled in the prefs
            String global = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            disableSetupDialog = _conduit.callMethod(global, "getData", new ListElem().add("MarkVision").add("DisableSetupDialog")).booleanValue();
        } catch (OutputConduitException ex) {
            //Ignore these attempts
        }
        if (! disableSetupDialog) {
            show = true;
            try {
                // See if client is allowed to access the setup dialog
                // either specifically the current user, or if not, the first group they belong to
                String user = _conduit.callRule("GetCurrentUser").stringValue();
                try {
                    // A MethodException here means the user lacks the privilege. Then only the
                    // first group is checked, and a user with no groups is refused.
                    _conduit.callMethod(user, "getPrivilege", new ListElem().add("Discovery"));
                } catch (MethodException mex) {
                    try {
                        Element groups = _conduit.callMethod(user, "getGroups");
                        if (groups.getNumChildren() > 0) {
                            _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", new ListElem().add("Discovery"));
                        } else {
                            show = false;
                        }
                    } catch (MethodException mex2) {
                        show = false;
                    }
                }
            } catch (RuleException ex) {
                //Ignore if the rule doesn't exist
            }
        }
        return show;
    }

    /**
     * Displays the setup dialog
     */
    protected void tryShowSetupDialog() {
        // Launch the setup dialog
        Hashtable params = new Hashtable();
        params.put("identity", "Setup");
        MVWizard wizard = new MVWizard(this,
                          _conduit,
                          _conduit.requestVisualProxy("clientui.device.discovery.DiscoveryPane", params));

        // Add listeners
        int i;

        // Event ids 4 through 8 inclusive, plus 11 and 12, match those the constructor registers
        // on the main panel. Keep the two lists in step.
        for (i = 4;
                i <= 8;
                i++) {
            wizard.registerForEvent(i, _messagePanel);
        }

        wizard.registerForEvent(11, _messagePanel);
        wizard.registerForEvent(12, _messagePanel);

        // Show the dialog

        wizard.show();
    }

    /**
     * Prompts the user for confirmation to exit
     */
    protected void confirmClose() {

        _conduit.post(new Runnable() {
            public void run() {
                // Get the appropriate label resource
                try {
                    LabelResource rc = LabelResourceManager.getLabelResource("Label");

                    // Get the current user path
                    String user = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();

                    // Confirm only if the user's settings ask for it
                    if (!_conduit.callMethod(user, "getData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmProgramClose")).booleanValue() || JOptionPane.showConfirmDialog(MarkVisionFrame.this, new JLabel(rc.getString("VerifyProgramClose")), rc.getString("ConfirmProgramClose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        shutDown();
                    }
                } catch (OutputConduitException ex) {
                    // Couldn't read the setting, so just shut down
                    shutDown();
                }
            }
        });
    }

    /**
     * Shutsdown the frame and disposes of it
     */
    protected void shutDown() {
        // Shut down the UI components
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The order is kept on purpose. The settings save and observer removal go through
                // _conduit, so they must come before _conduit.shutDown() at the end.
                _mvPanel.shutDown();
                _messagePanel.shutDown();

                // Store the window settings only if the window is more than 10%
                // smaller than the screen in either dimension
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension sz = getSize();
                // Clamped at zero so a window larger than the screen counts as full size, not as a
                // negative difference.
                double heightDelta = Math.max(0, screenSize.height - sz.height);
                double widthDelta = Math.max(0, screenSize.width - sz.width);

                // Settings are saved only when the window is more than 10% smaller than the screen
                // in height or width. For example, a 1000 high window on a 1080 screen is 7.4%
                // smaller, so the width decides. A window at or near full screen leaves the
                // previous settings untouched.
                if (heightDelta / screenSize.height > .10f || widthDelta / screenSize.width > .10f) {
                    MapElem settings = new MapElem();
                    // Saved as the fraction kept by the divider listener, not in pixels.
                    settings.addChild("splitlocation", new NumberElem(new Double(_dividerLocation)));
                    settings.addChild("location", new ObjectElem(getLocation()));
                    settings.addChild("size", new ObjectElem(getSize()));

                    Hashtable dataRequest = new Hashtable(1);
                    dataRequest.put("LocalSettings.MarkVision", settings);
                    _conduit.setData(dataRequest, new SetDataAdapter());
                }

                // Remove the observer from the current user
                if (_account != null) {
                    // _account is null when there is no current user and no accounts, so no
                    // observer was added.
                    _conduit.removeObserver(_account, "setName", MarkVisionFrame.this, new RemoveObserverAdapter());
                }

                // Get rid of the frame
                MarkVisionFrame.this.dispose();

                // Let's bring this whole thing to an ungraceful end
                _conduit.shutDown();
            }
        });
    }

    protected MarkVisionFrame(Conduit conduit, boolean authenticated) {
        super();
        // Root pane that ignores default buttons
        setRootPane(new JRootPane() {
            // Empty override, so the Enter key never triggers a default button anywhere in this
            // frame.
            public void setDefaultButton(JButton button) {
            }
        });

        // Listening...
        conduit.addListener(this);

        try {
            // Set the frame icon
            setIconImage(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
        } catch (IOException ioex) {
            // Can't set the icon, oh well
            System.err.println("Error loading MarkVisionFrame image: " + ioex.getMessage());
        }

        // Create a cursor manager that forwards everything to the passed in
        // conduit.  This way the Cursor Manager will be triggered by all commands
        // from any visual proxies, to this frame, and the message panel

        // Create a new table of conduits
        Hashtable conduits = new Hashtable(2);
        //Insert the AppLaunch Conduit
        ServerConduit appLaunch = new AppLaunchConduit(conduit, this);
        // Conduits are keyed by their name, so a second conduit with the same name would replace
        // the first.
        conduits.put(appLaunch.getConduitName(), appLaunch);
        //Insert the local conduit
        ServerConduit localConduit = LocalConduit.getInstance();
        conduits.put(localConduit.getConduitName(), localConduit);

        // Instantiate the data model
        DataModelImpl dataModel = new DataModelImpl(conduit, conduits);
        // Instantiate the cached output conduit
        CachedOutputConduitAdapter cache = new CachedOutputConduitAdapter(dataModel, ConfigResourceManager.getConfigResource("MarkVision"), "Cache");
        // Instantiate the device resolution conduit
        DeviceNameConduitAdapter deviceNameAdapter = new DeviceNameConduitAdapter(cache);
        // Instantiate a cursor manager
        CursorManager cursorManager = CursorManager.createCursorManager(deviceNameAdapter);
        // Add all components that you want the Hour Glass cursor to show on
        cursorManager.addComponent(this);

        // Create the status bar
        StatusBar bar = new StatusBar(cursorManager);

        // Create the Throbber
        final Throbber throbber = new Throbber(bar);

        // All calls go through the throbber
        _conduit = throbber;

        // See if the setup dialog should be launched
        _bShowSetupDialog = shouldShowSetupDialog();

        // Create a border panel
        JPanel mainPanel = (JPanel) getContentPane();
        mainPanel.setLayout(new BorderLayout());

        //Make sure MarkVisionPanel is given the throbber to launch
        //server dialogs/rules from
        _mvPanel = new MarkVisionPanel(_conduit, this);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The throbber is added to the menu bar on the Swing thread after construction.
                getJMenuBar().add(throbber);
            }
        });
        _messagePanel = _conduit.requestVisualProxy("clientui.messages.MessagePanel");

        // Create a split pane
        _split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                (JComponent) _mvPanel, (JComponent) _messagePanel);
        _split.setOneTouchExpandable(true);
        _split.setDividerSize(8);
        mainPanel.add(_split, BorderLayout.CENTER);
        mainPanel.add(bar, BorderLayout.SOUTH);

        // Add the events dispatch to the frame
        int i;

        // Both the message panel and the status bar receive events 4 through 8. Only the bar and
        // the throbber receive 11 and 12.
        for (i = 4;
                i <= 8;
                i++) {
            _mvPanel.registerForEvent(i, _messagePanel);
            _mvPanel.registerForEvent(i, bar);
        }

        _mvPanel.registerForEvent(11, bar);
        _mvPanel.registerForEvent(12, bar);
        _mvPanel.registerForEvent(11, throbber);
        _mvPanel.registerForEvent(12, throbber);

        // Don't perform actions automatically on window close
        // such as hiding the frame or disposing of it.
        // We want to perform actions when the user closes the frame
        // like saving the size and closing all the sockets for example.
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    confirmClose();
                }
            }
            );
        // Closing only runs confirmClose. Disposal happens in shutDown, after the settings have
        // been saved.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Add listeners to split panel
        _split.addComponentListener(
            new ComponentAdapter() {
                public void componentResized(ComponentEvent event) {
                    // Set the divider size
                    _split.setDividerLocation(_dividerLocation);
                }
            }
            );
        ((BasicSplitPaneUI) _split.getUI()).getDivider().addMouseListener(
            new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    // Stores the divider as a fraction of the usable height, clamped to [0, 1], so
                    // it can be reapplied at any window size. For example, a divider at 430 in a
                    // 508 high pane with an 8 pixel divider gives 430 / 500 = 0.86.
                    _dividerLocation = Math.max(Math.min(_split.getDividerLocation() / (double) (_split.getHeight() - _split.getDividerSize()), 1), 0);
                }
            }
            );

        // Get previous settings for this dialog
        try {
            // If previous location exists, use that
            final Element map = _conduit.getData("LocalSettings.MarkVision");
            // Read before the frame is shown, so the first resize applies the saved ratio instead
            // of the default.
            _dividerLocation = map.getChild("splitlocation").numberValue().doubleValue();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setSize((Dimension) map.getChild("size").objectValue());
                    setLocation((Point) map.getChild("location").objectValue());
                    // Shown on the Swing thread only after the size and location are restored, so
                    // the frame never appears at its default bounds.
                    setVisible(true);
                    if (_bShowSetupDialog) {
                        tryShowSetupDialog();
                    }
                }
            });
        } catch (GetDataException dex) {
            // Couldn't get the previous dimensions, set the default dimensions of the frame
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);
                    // Centers the frame. For example, on a 1920 x 1080 screen an 800 x 600 frame
                    // goes to (560, 240).
                    setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width) / 2, (Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height) / 2);
                    setVisible(true);
                    if (_bShowSetupDialog) {
                        tryShowSetupDialog();
                    }
                }
            });
        }

        // The user lookup runs through the conduit after construction, so the title may fill in
        // after the frame is visible.
        _conduit.post(new Runnable() {
            public void run() {
                try {
                    // Get the current user and register
                    try {
                        // Try to get the current user rule
                        _account = _conduit.callRule("GetCurrentUser").stringValue();
                        _conduit.addObserver(_account, "setName", MarkVisionFrame.this);
                        // Sets the initial title directly. The observer then updates it whenever
                        // the name changes.
                        event(_account, "setName", _conduit.callMethod(_account, "getName"));
                    } catch (RuleException ex) {
                        // Couldn't get the current user, get the admin account
                        String accounts = _conduit.callRule("GetAccounts").stringValue();
                        // Let's confirm that admin actually exists before we assign it
                        Element users = _conduit.callMethod(accounts, "getUsers");
                        // The admin account is used only when at least one user exists. Otherwise
                        // the title shows no user.
                        if (users.getNumChildren() > 0) {
                            _account = _conduit.callMethod(accounts, "getAdmin").stringValue();
                            _conduit.addObserver(_account, "setName", MarkVisionFrame.this);
                            event(_account, "setName", _conduit.callMethod(_account, "getName"));
                        } else {
                            // No current user and no existing accounts
                            _account = null;

                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // update the title to not show a user
                                    setTitle(LabelResourceManager.getLabelResource("Label").getString("ProductName") + " - " + _conduit.getConduitName());
                                }
                            });
                        }
                    }
                } catch (OutputConduitException oex) {
                    // Ignore, the title is left unchanged
                }
            }
        });
    }

} //End MarkVisionFrame
