/*
 * Swing panel that creates, copies and edits one device policy: a name field, a comment field and
 * a tree of settings grouped by category, with Undo (Cancel for a new policy), Apply, Clear
 * Selected and Set Selected Defaults buttons. The constructor builds the widgets. initialize
 * either picks a free default name or fetches the stored policy, and for a brand-new policy
 * addNotify asks whether it covers any printer, any print server or one chosen device, which leads
 * to onAnyDevice or onSpecificDevice and then loadDataForType. Service calls go through
 * _conduit.callRule, and tree builds and field updates are queued with SwingUtilities.invokeLater
 * so they run on the event thread in the order queued. Text edits feed eventOccurred type 2, which
 * decides whether Apply is enabled, and synchronize saves the fields and settings under a name
 * made unique among the existing policies.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.ChicletHelpButton;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.sun.java.swing.plaf.windows.WindowsTreeUI;

public class ManagePolicyPanel extends MVPanel implements EventListener, ActionListener, DocumentListener
{
  /**
   * Service key used both to register and to remove the "change" observer, so initialize and
   * shutDown must pass the same value.
   */
  final static String DEVICE_POLICY_SERVICE = "devicePolicyService";
  /**
   * Identifier of the policy being edited: "NewPolicy" for a fresh one, or the source policy's
   * identifier when copying. synchronize replaces it with the value the Set call returns, and
   * event compares removals against it.
   */
  String _policy;
  /**
   * Set only by loadDataForType. It is sent as policyType on save and also prefixes the label keys
   * used to name categories.
   */
  String _policyType;

  JLabel _nameLabel = new JLabel(VisualProxy._labels.getString("Name"));
  JTextField _name = new JTextField(20);
  JLabel _descriptionLabel = new JLabel(VisualProxy._labels.getString("Comment"));
  JTextField _description = new JTextField(20);
  JTree _tree;
  JButton _applyButton;
  JButton _undoButton;
  JButton _clearButton;
  JButton _defaultsButton;

  /**
   * True for "NewPolicy…" and "CopyOf…" targets until the first successful save. It decides
   * whether saving sends a policyId, whether every listed policy counts against the chosen name,
   * and what the Undo button does.
   */
  boolean _newPolicy;
  /**
   * Passed to the root CategoryNode each time the tree is rebuilt.
   */
  ControlFactory _factory = new ControlFactory();
  /**
   * Device identifier last set by the device selection wrapper, read after its dialog closes with
   * OK.
   */
  String _deviceSelected;

  /**
   * Every edit path ends here: the document listener callbacks and several load steps call this
   * with a null event, and it always reports type 2 so that eventOccurred re-checks whether Apply
   * may be enabled.
   */
  public void actionPerformed(ActionEvent e)
  {
    eventOccurred(this, new String(), 2);
  }

  /**
   * Only a panel created for exactly "NewPolicy" shows the scope dialog, and only once it has been
   * added to a container, so getTopLevelAncestor can supply the owning frame. Copies and existing
   * policies are loaded by initialize instead.
   */
  public void addNotify()
  {
    super.addNotify();

    if (_policy.equals("NewPolicy"))
    {
      _conduit.post(new Runnable() {
        public void run()
        {
          // Get the parent frame, if there is one (should be)
          Frame parentFrame = (getTopLevelAncestor() instanceof Frame) ? (Frame) getTopLevelAncestor() : null;
          
          // Create the dialog
          final JDialog dialog = new JDialog(parentFrame, VisualProxy._labels.getString("NewPolicy"), true);
          dialog.setResizable(false);
          
          // Setup the contents of the dialog
          JPanel d = (JPanel)dialog.getContentPane();
          d.setLayout(new GridBagLayout());
          d.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
          GridBagConstraints gbc = new GridBagConstraints();
          
          // Put together and add the radio buttons
          ButtonGroup bg = new ButtonGroup();
          final JRadioButton anyPrinter = new JRadioButton(VisualProxy._labels.getString("ForAnyPrinter"));
          final JRadioButton anyPrintServer = new JRadioButton(VisualProxy._labels.getString("ForAnyPrintServer"));
          final JRadioButton basedOnDevice = new JRadioButton(VisualProxy._labels.getString("BasedOnASpecificDevice"));
          // Grouping makes the three choices exclusive, so the Continue handler can test them in
          // order and treat anything else as the specific-device case.
          bg.add(anyPrinter);
          bg.add(anyPrintServer);
          bg.add(basedOnDevice);
          gbc.anchor = GridBagConstraints.NORTHWEST;
          gbc.gridx = 0;
          gbc.gridy = 0;
          gbc.weightx = 1.0; gbc.weighty = 0.0;
          gbc.gridwidth = 2;
          d.add(anyPrinter, gbc); gbc.gridy++;
          d.add(anyPrintServer, gbc); gbc.gridy++;
          gbc.weighty = 1.0;
          d.add(basedOnDevice, gbc);
          
          // Add the continue button
          JButton c = new JButton(VisualProxy._labels.getString("Continue"));
          // Continue closes the dialog first and then posts the chosen loader to the conduit, so
          // the loader's service calls are made through _conduit.post rather than inside this
          // button handler.
          c.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
              dialog.dispose();
              _conduit.post(new Runnable() {
                public void run()
                {
                  // The first two choices build the tree for a fixed type. Anything else opens the
                  // device picker.
                  if (anyPrinter.isSelected())
                    onAnyDevice("Printer");
                  else if (anyPrintServer.isSelected())
                    onAnyDevice("PrintServer");
                  else
                    onSpecificDevice();
                }
              });
            }
          });
          gbc.gridy++;
          gbc.anchor = GridBagConstraints.SOUTHEAST;
          gbc.gridwidth = 1;
          gbc.insets = new Insets(5,5,0,0);
          d.add(c, gbc);
          
          // Add the cancel button
          c = new JButton(VisualProxy._labels.getString("Cancel"));
          c.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
              dialog.dispose();
              // Throw these two new policy events in to close it out
              // properly
              eventOccurred(ManagePolicyPanel.this, new String(), 10);
              eventOccurred(ManagePolicyPanel.this, new String(), 1);
            }
          });
          // Closing from the title bar is handled by the listener below rather than by Swing, so
          // it raises the same type 10 and type 1 events as Cancel before disposing.
          dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
          dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
              // Like above, throw these two new policy events in to close 
              // it out properly
              eventOccurred(ManagePolicyPanel.this, new String(), 10);
              eventOccurred(ManagePolicyPanel.this, new String(), 1);
              dialog.dispose();
            }
          });
          gbc.gridx++; gbc.weightx = 0.0;
          d.add(c, gbc);
          
          // Set the default option to be for any printer
          anyPrinter.setSelected(true);
          
          dialog.pack();
          
          // Move the new dialog into the center of the frame
          if (parentFrame != null)
          {
            // Centres the dialog on its owner: with a 600x400 frame at (100,50) and a 200x120
            // dialog, the location is (100+200, 50+140) = (300,190).
            Dimension dbSize = dialog.getSize();
            Rectangle frameBounds = parentFrame.getBounds();
            dialog.setLocation(frameBounds.x + (frameBounds.width - dbSize.width) / 2,
                               frameBounds.y + (frameBounds.height - dbSize.height) / 2);
          }
          
          // The dialog is a modal JDialog, so show does not return, and the posted runnable does
          // not finish, until Continue, Cancel or closing disposes it.
          dialog.show();
        }
      });
    }
  }

  /**
   * All three DocumentListener callbacks route here, so any insertion, removal or attribute change
   * in the name or comment field counts as an edit.
   */
  public void changedUpdate(DocumentEvent e)
  {
    actionPerformed(null);
  }

  /**
   * Callback for the "change" observer registered in initialize. data is read as a status string
   * at child 0 and a policy identifier at child 1, and only a "Removed" status naming this panel's
   * _policy shuts the panel down.
   */
  public void event(String observedID, String test, Element data)
  {
    // If that's us that was removed, kill off the panel
    if (data.getChild(0).stringValue().equals("Removed") && data.getChild(1).stringValue().equals(_policy))
    {
      shutDown();
    }
  }

  /**
   * Intercepts the two event types that drive the button state and passes every other type to
   * MVPanel unchanged. The return value is whatever the superclass returns for the type it is
   * finally given.
   */
  public boolean eventOccurred(Object source, Object data, int type)
  {
    boolean rc = true;

    switch (type)
    {
      case 2:

        // Apply needs both a non-blank name ("  " trims to empty and fails) and a root Node whose
        // isComplete returns true. The event is then forwarded as type 2 when both hold and as
        // type 3 otherwise.
        boolean enabled = _name.getText().trim().length() > 0 && ((Node) _tree.getModel().getRoot()).isComplete();
        _applyButton.setEnabled(enabled);
        // Undo is enabled on any edit, even one that leaves Apply disabled, so an incomplete edit
        // can still be reverted.
        _undoButton.setEnabled(true);
        if (enabled)
          rc = super.eventOccurred(source, data, 2);
        else
          rc = super.eventOccurred(source, data, 3);

        break;

      case 3:

        // Type 3 switches both buttons off here before the superclass sees it. refresh and
        // synchronize send it for that purpose.
        _applyButton.setEnabled(false);
        _undoButton.setEnabled(false);
        rc = super.eventOccurred(source, data, 3);

        break;

      default:

        rc = super.eventOccurred(source, data, type);
        break;
    }

    return rc;
  }

  /**
   * Runs the initial load. It registers for policy changes, then either picks a free default name
   * (new policy) or fetches the stored policy, rebuilds the tree for its type and fills the fields
   * (existing policy or copy). A conduit failure only restores the normal cursor, leaving the
   * fields disabled as the constructor set them.
   */
  public void initialize()
  {
    try
    {
      // Registered before any load, so removals are observed from the start of loading.
      _conduit.addObserver(DEVICE_POLICY_SERVICE, "change", this);

      if (_policy.equals("NewPolicy"))
      {
        // get a list of current policies to find a name not yet in use
        String policyNameFormat = VisualProxy._labels.getString("PolicyX");
        // Lists all policies. Each listed element is read for a policyName child.
        Element policies = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
            new ListElem().add("List")));
        boolean uniqueName = false;
        String newPolicyName = "";
        int index = 1;

        // Find the smallest unique name
        while (!uniqueName)
        {
          // Tries index 1, 2, 3 and so on in the localized PolicyX pattern. If the names formatted
          // with 1 and 2 both exist, the loop ends with the name for 3 and index at 4. The inner
          // loop stops at the first match, and an empty list accepts the index 1 name at once.
          newPolicyName = MessageFormat.format(policyNameFormat, String.valueOf(index));
          uniqueName = true;
          for (ElementIterator i = policies.iterator(); i.hasNext() && uniqueName;)
          {
            if (newPolicyName.equals(i.next().getChild("policyName").stringValue()))
            {
              uniqueName = false;
            }
          }
          index++;
        }

        final String finalName = newPolicyName;
        SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            // The listener is detached while the default name is set, so this programmatic change
            // does not fire actionPerformed and enable Undo. The same detach, set, reattach
            // pattern is used wherever the panel fills a field itself.
            _name.getDocument().removeDocumentListener(ManagePolicyPanel.this);
            _name.setText(finalName);
            _name.getDocument().addDocumentListener(ManagePolicyPanel.this);
          }
        });
      }
      else
      {
        MapElem input = new MapElem();
        input.addChild("name", new StringElem(_policy));
        final Element policyData = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
            new ListElem().add("Get").add(input)));

        // loadDataForType queues the tree rebuild with invokeLater before the runnable below is
        // queued, so by the time populateTreeSettings runs, the root is the new CategoryNode for
        // this type.
        loadDataForType(policyData.getChild("policyType").stringValue());

        SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            _name.getDocument().removeDocumentListener(ManagePolicyPanel.this);
            // A copy shows the CopyOfX pattern filled with the source policy's name, while an
            // existing policy shows its stored name.
            _name.setText((_newPolicy ? MessageFormat.format(VisualProxy._labels.getString("CopyOfX"), policyData.getChild("policyName")
                .stringValue()) : policyData.getChild("policyName").stringValue()));
            _name.getDocument().addDocumentListener(ManagePolicyPanel.this);

            _description.getDocument().removeDocumentListener(ManagePolicyPanel.this);
            _description.setText(policyData.getChild("policyDescription").stringValue());
            _description.getDocument().addDocumentListener(ManagePolicyPanel.this);

            populateTreeSettings(policyData.getChild("settings"));

            setEnabled(true);
            setCursor(Cursor.getDefaultCursor());

            // A copy starts with unsaved content. actionPerformed re-evaluates Apply after
            // setEnabled(true) switched it off, and a type 10 event is raised, as the scope
            // dialog's paths also do.
            if (_newPolicy)
            {
              actionPerformed(null);
              eventOccurred(ManagePolicyPanel.this, new String(), 10);
            }
            _name.selectAll();
            _name.requestFocus();
          }
        });
      }
    }
    catch (OutputConduitException oce)
    {
      // Only the cursor is reset; the fields and tree stay disabled.
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          setCursor(Cursor.getDefaultCursor());
        }
      });
    }
  }

  public void insertUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }

  /**
   * Undo button handler. For a new policy it sends type 3 and then type 1 without touching the
   * fields. For an existing one it disables the panel, fetches the stored policy again and refills
   * the name, comment and settings, discarding local edits.
   */
  public void refresh()
  {
    eventOccurred(this, new String(), 3);

    if (_newPolicy)
    {
      eventOccurred(this, new String(), 1);
    }
    else
    {
      // The panel stays disabled with a wait cursor until the posted fetch replies.
      // setEnabled(true) in the reply turns the fields back on but leaves Apply and Undo off.
      setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      _conduit.post(new Runnable() {
        public void run()
        {
          try
          {
            MapElem input = new MapElem();
            input.addChild("name", new StringElem(_policy));
            final Element policyData = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
                new ListElem().add("Get").add(input)));

            SwingUtilities.invokeLater(new Runnable() {
              public void run()
              {
                _name.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                _name.setText(policyData.getChild("policyName").stringValue());
                _name.getDocument().addDocumentListener(ManagePolicyPanel.this);

                _description.getDocument().removeDocumentListener(ManagePolicyPanel.this);
                _description.setText(policyData.getChild("policyDescription").stringValue());
                _description.getDocument().addDocumentListener(ManagePolicyPanel.this);

                // The existing root's updateSettings receives the stored settings. loadDataForType
                // is not called again, so the tree keeps the layout of the type loaded earlier.
                populateTreeSettings(policyData.getChild("settings"));

                setEnabled(true);
                setCursor(Cursor.getDefaultCursor());
              }
            });
          }
          catch (OutputConduitException oce)
          {
            SwingUtilities.invokeLater(new Runnable() {
              public void run()
              {
                setCursor(Cursor.getDefaultCursor());
              }
            });
          }
        }
      });
    }
  }

  public void removeUpdate(DocumentEvent e)
  {
    changedUpdate(e);
  }

  /**
   * Besides the panel itself, this toggles the labels, fields and tree, and turns Apply and Undo
   * off whether enabling or disabling. Callers that need Apply re-checked call actionPerformed
   * after enabling.
   */
  public void setEnabled(boolean b)
  {
    super.setEnabled(b);

    _nameLabel.setEnabled(b);
    _name.setEnabled(b);
    _descriptionLabel.setEnabled(b);
    _description.setEnabled(b);
    _tree.setEnabled(b);
    _undoButton.setEnabled(false);
    _applyButton.setEnabled(false);
  }

  /**
   * Removes the observer registered in initialize, using the same service key and topic.
   */
  public void shutDown()
  {
    super.shutDown();
    _conduit.removeObserver(DEVICE_POLICY_SERVICE, "change", this, new RemoveObserverAdapter());
  }

  /**
   * Saves the panel. The progress, finish and error texts are built now from the current trimmed
   * name. The posted runnable then makes the name unique, builds the request and calls Set,
   * reporting success or a RuleException through the monitor.
   */
  public void synchronize(SynchronizationListener ls)
  {
    final SynchronizationMonitor monitor = new SynchronizationMonitor(this, ls, VisualProxy._labels
        .getString("ApplyingPolicyChanges") + ": " + _name.getText().trim(), VisualProxy._labels
        .getString("FinishedApplyingPolicyChanges")
        + ": " + _name.getText().trim(), VisualProxy._labels.getString("ErrorApplyingPolicyChanges") + ": " + _name.getText().trim());
    _conduit.post(new Runnable() {
      public void run()
      {
        try
        {
          // See if our name is unique
          final String originalName = _name.getText().trim();
          String nameTry = originalName;
          Element policies = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
              new ListElem().add("List")));
          // The suffix counter starts at 2 because the unsuffixed name is the first candidate.
          int uniqueNameCheck = 2;
          boolean uniqueName = false;

          // Find the smallest unique name
          while (!uniqueName)
          {
            uniqueName = true;
            // Child names of the list are compared with _policy. For an existing policy its own
            // entry is skipped, so keeping the current name is not a conflict; a new policy checks
            // against every entry.
            Enumeration names = policies.getChildNames();
            while (names.hasMoreElements() && uniqueName)
            {
              String element = (String) names.nextElement();

              // If we're not a new policy and this is us, skip it
              if (_newPolicy || !element.equals(_policy))
                uniqueName = nameTry.equals(policies.getChild(element).getChild("policyName").stringValue())  ? false : true; 
            }

            // Example: saving "Lab" when "Lab" and "Lab (2)" exist. Pass one clashes and tries
            // "Lab (2)" (counter becomes 3), pass two clashes and tries "Lab (3)", and pass three
            // finds no clash. Suffixes are always appended to the original name, never to a
            // previous try.
            if (!uniqueName)
              nameTry = originalName + " (" + uniqueNameCheck + ")";

            uniqueNameCheck++;
          }
          
          // Show the final name in the panel
          final String finalName = nameTry;
          SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
              _name.getDocument().removeDocumentListener(ManagePolicyPanel.this);
              // The field shows the name actually saved, with the listener detached so this change
              // is not treated as an edit.
              _name.setText(finalName);
              _name.getDocument().addDocumentListener(ManagePolicyPanel.this);
            }
          });
          
          // Package it up to send
          MapElem input = new MapElem();
          // The request holds the final name plus a data map. policyId is included only when an
          // existing policy is updated.
          input.addChild("name", new StringElem(nameTry));
          MapElem policy = new MapElem();
          if (!_newPolicy)
            policy.addChild("policyId", new StringElem(_policy));
          policy.addChild("policyType", new StringElem(_policyType));
          policy.addChild("policyDescription", new StringElem(_description.getText()));
          // The root Node fills this map with the tree's settings before it is attached to the
          // request.
          MapElem settings = new MapElem();
          ((Node) _tree.getModel().getRoot()).getSettings(settings);
          policy.addChild("settings", settings);
          input.addChild("data", policy);

          // Send it off
          _policy = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
              new ListElem().add("Set").add(input))).stringValue();

          // The Set call's string result has already replaced _policy. After the first save of a
          // new or copied policy, the panel switches to edit mode: later saves send that
          // identifier as policyId, Undo fetches again instead of cancelling, and type 1 is raised
          // with the new identifier.
          if (_newPolicy)
          {
            _newPolicy = false;

            // Set our button text from Cancel to Undo
            SwingUtilities.invokeLater(new Runnable() {
              public void run()
              {
                _undoButton.setText(VisualProxy._labels.getString("Undo"));
                eventOccurred(ManagePolicyPanel.this, _policy, 1);
              }
            });
          }

          monitor.finalCall();
        }
        catch (RuleException e)
        {
          monitor.ruleFailed(e);
        }
      }
    });
    // Turns Apply and Undo off as soon as the save has been handed to the conduit, without waiting
    // for its outcome.
    eventOccurred(this, new String(), 3);
  }

  /**
   * Rebuilds the settings tree for a policy type. It fetches the setting descriptions for the
   * type, flattens them into dotted paths, groups them under the category names found in
   * VisualProxy._core, and queues the tree rebuild on the event thread. A RuleException from the
   * service call propagates before any tree change is queued.
   */
  protected void loadDataForType(String type)
      throws RuleException
  {
    _policyType = type;

    ////////////////////////////////////////////////////////////////////////
    // Use this hash to collect the settings for each category
    ////////////////////////////////////////////////////////////////////////
    HashMap allSettings = new HashMap(50);

    ////////////////////////////////////////////////////////////////////////
    // Get the settings for this policy type
    ////////////////////////////////////////////////////////////////////////
    extractSettings("", _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(
        new ListElem().add("GetSettingInfoByType").add(new ListElem().add(_policyType)))), allSettings);

    ////////////////////////////////////////////////////////////////////////
    // Establish the organization of the settings by category
    ////////////////////////////////////////////////////////////////////////
    HashMap organization = new HashMap(10);
    String currentName, currentCategoryName;
    HashMap currentOrganization;
    // Example for type Printer and location "Network.Ipv4.Address": the key
    // "ManagePolicyPanel.Printer.Network.name" is looked up first, then
    // "ManagePolicyPanel.Printer.Network.subcategories.Ipv4.name". Each key that is present opens
    // or reuses a nested map named by its value, and the setting element is stored under the full
    // location in the deepest map reached.
    for (Iterator i = allSettings.keySet().iterator(); i.hasNext();)
    {
      // Tokenize the group and item names from the category path
      String location = (String) i.next();
      StringTokenizer st = new StringTokenizer(location, ".");

      // Set up to work our way through the various group levels
      currentName = "ManagePolicyPanel." + _policyType;
      currentOrganization = organization;

      // Run through the parts of the category path until we hit the item
      // name
      while (st.hasMoreTokens())
      {
        // Remove this level in the path
        String currentToken = st.nextToken();

        // If this is the last token then this is an item
        if (!st.hasMoreTokens())
        {
          // Items are keyed by their full dotted location while categories are keyed by their
          // display name, so both kinds share one map level.
          currentOrganization.put(location, allSettings.get(location));
        }

        else
        {
          // Build the name of the top level category
          currentName = currentName + "." + currentToken;
          // A level with no .name label adds no tree node, and its items and subcategories fall
          // into the nearest labelled ancestor. The key path still grows, so labels on deeper
          // levels are still found.
          currentCategoryName = currentName + ".name";

          // Make sure this is an actual group (it may be intermediary
          // levels in the category path that are hidden from the user)
          if (VisualProxy._core.containsKey(currentCategoryName))
          {
            // Get the name of this category
            String name = VisualProxy._core.getValue(currentCategoryName);

            // If this is the first time we've seen this category add it
            // to the organization
            if (!currentOrganization.containsKey(name))
            {
              // Add it to the organization and set it as the current one
              // to put things under
              currentOrganization.put(name, new HashMap(10));
            }

            // Put the next subcategories under this category
            currentOrganization = (HashMap) currentOrganization.get(name);
          }

          // Get the group name
          currentName = currentName + ".subcategories";
        }
      }
    }

    ////////////////////////////////////////////////////////////////////////
    // Build the tree from the organization
    ////////////////////////////////////////////////////////////////////////

    // Execute on the event thread since this updates the UI
    final HashMap displaySettings = organization;
    // Later steps that read the root (populateTreeSettings, getSettings, isComplete) depend on
    // this runnable having run, which holds when they are queued on the event thread after it.
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        // The model is built with asksAllowsChildren true, so leaf display follows each node's
        // allowsChildren rather than its child count.
        DefaultTreeModel tm = new DefaultTreeModel(new DefaultMutableTreeNode(), true);
        // A fresh CategoryNode becomes the root before its children are added, so the previous
        // root and its settings are dropped on every call.
        CategoryNode cn = new CategoryNode(tm, _policyType);
        tm.setRoot(cn);
        _tree.setModel(tm);
        cn.addChildren(displaySettings, _policyType, _factory, ManagePolicyPanel.this);
        _tree.revalidate();
        _tree.repaint();
      }
    });
  }

  /**
   * Handles the any-printer and any-print-server choices. The tree is built for the given type
   * without stored settings, then the panel is enabled, Apply is re-checked and a type 10 event is
   * raised. If the type's settings cannot be fetched, a type 5 event carrying the PolicySaveError
   * text is sent, followed by types 10 and 1.
   */
  protected void onAnyDevice(String type)
  {
    try
    {
      loadDataForType(type);
      
      SwingUtilities.invokeLater(new Runnable(){
        public void run()
        {
          setEnabled(true);
          setCursor(Cursor.getDefaultCursor());
          actionPerformed(null);
          eventOccurred(ManagePolicyPanel.this, new String(), 10);
          _name.selectAll();
          _name.requestFocus();
        }
      });
    }
    catch (RuleException re)
    {
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          eventOccurred(ManagePolicyPanel.this, VisualProxy._labels.getString("PolicySaveError"), 5);
          eventOccurred(ManagePolicyPanel.this, new String(), 10);
          eventOccurred(ManagePolicyPanel.this, new String(), 1);
        }
      });
    }
  }

  /**
   * Calls clearSettings on the last node of each selected path. The button is enabled only while
   * the selection is non-empty.
   */
  protected void onClear()
  {
    TreePath paths[] = _tree.getSelectionPaths();
    for (int i = 0; i < paths.length; i++)
    {
      ((Node) paths[i].getLastPathComponent()).clearSettings();
    }
  }

  /**
   * Calls setDefaults on the last node of each selected path, under the same selection rule as
   * onClear.
   */
  protected void onDefaults()
  {
    TreePath paths[] = _tree.getSelectionPaths();
    for (int i = 0; i < paths.length; i++)
    {
      ((Node) paths[i].getLastPathComponent()).setDefaults();
    }
  }

  /**
   * Lets the user choose one device and seeds the policy from it. The device's category becomes
   * the policy type, and the GeneratePolicy run supplies the initial settings, with the device
   * name as the comment. Cancelling the dialog sends types 10 and 1 on the event thread.
   */
  protected void onSpecificDevice()
  {
    // Pop up the device selection control
    Hashtable initData = new Hashtable(3);
    // The same filter tokens are sent again to GetFilteredDevices in the wrapper below. A chosen
    // device is accepted only if that check returns it, so a change here belongs in both places.
    initData.put("Capability", "capabilities.menuedOpPanel\nTRUE\nEQUAL\nfamilyId\n65535\nGT\nNOT\nAND\n");
    initData.put("Selection", "Single");
    initData.put("BroadcastDelay", new Integer(0));
    final VisualProxy selection = _conduit.requestVisualProxy("clientui.device.find.TargetSelectionPanel", initData);

    // Blend in all of the events we're interested in
    for (int i = 4; i <= 8; i++)
    {
      // This panel subscribes to events 4 to 8, 11 and 12 of the selection control, while event 0
      // goes to the wrapper panel instead.
      selection.registerForEvent(i, this);
    }
    selection.registerForEvent(11, this);
    selection.registerForEvent(12, this);

    // Wrapper that hosts the selection control in the dialog. Its type 0 handler turns each choice
    // into a type 2 or type 3 event on the wrapper itself.
    MVPanel selectionPanel = new MVPanel(_conduit)
    {
      public boolean eventOccurred(Object source, Object data, int type)
      {
        boolean rc = super.eventOccurred(source, data, type);
        // Only events the superclass accepts are examined, and only type 0 is handled; its data is
        // a device identifier string.
        if (rc)
        {
          String deviceID = (String) data;
          switch (type)
          {
            case 0:
              // Folder entries (identifiers beginning with rootFolder or NoFolder) and the empty
              // identifier are not treated as devices and raise no event.
              if (!deviceID.startsWith("rootFolder") && !deviceID.equals("")
                  && !deviceID.startsWith("NoFolder"))
              {
                _conduit.post(new Runnable()
                {
                  public void run()
                  {
                    try
                    {
                      // Only devices that pass the same capability filter count as a selection
                      final boolean selected = (_conduit.callRule("GetFilteredDevices",
                                                                  new ListElem().add(
                                                                                     new ListElem().add(
                                                                                                        "capabilities.menuedOpPanel")
                                                                                                   .add("TRUE")
                                                                                                   .add("EQUAL")
                                                                                                   .add(
                                                                                                        "familyId")
                                                                                                   .add("65535")
                                                                                                   .add("GT")
                                                                                                   .add("NOT")
                                                                                                   .add("AND")).add(
                                                                                                                    new ListElem().add(
                                                                                                                                       data))))
                          .getNumChildren() == 1;
                      // Exactly one returned device means the chosen identifier passes the filter.
                      // _deviceSelected is set on the event thread even when the check fails, and
                      // the result is raised as type 2 or type 3 through the wrapper's own
                      // eventOccurred.
                      SwingUtilities.invokeLater(new Runnable()
                      {
                        public void run()
                        {
                          _deviceSelected = deviceID;
                          eventOccurred(this, new String(), selected ? 2 : 3);
                        }
                      });
                    }
                    catch (RuleException re)
                    {
                      // A failed check disables the wrapper and each of its direct children.
                      SwingUtilities.invokeLater(new Runnable()
                      {
                        public void run()
                        {
                          setEnabled(false);
                          setCursor(Cursor.getDefaultCursor());
                        }
                      });
                    }
                  }
                });
              }
              break;
          }
        }

        return rc;
      }

      public String getTitle()
      {
        return VisualProxy._labels.getString("DeviceSelection");
      }

      public void shutDown()
      {
        super.shutDown();
        // Closing the wrapper also shuts down the selection control it hosts.
        selection.shutDown();
      }

      public void setEnabled(boolean enabled)
      {
        // Enabling or disabling it does the same to each direct child, including the selection
        // control.
        super.setEnabled(enabled);
        for (int i = 0; i < getComponentCount(); i++)
        {
          getComponent(i).setEnabled(enabled);
        }
      }
    };

    selection.registerForEvent(0, selectionPanel);

    selectionPanel.setLayout(new BorderLayout());

    JComponent label = new JLabel(VisualProxy._labels.getString("PleaseSelectDevice"));
    label.setBackground(Color.white);
    label.setOpaque(true);
    selectionPanel.add(label, BorderLayout.NORTH);
    selectionPanel.add((JComponent) selection, BorderLayout.CENTER);

    // The dialog's owner is the panel's top-level JFrame when there is one. okPressed is read once
    // show returns.
    MVDialog dialog = new MVDialog(getTopLevelAncestor() instanceof JFrame ? (JFrame) getTopLevelAncestor() : null, _conduit,
        selectionPanel, 0);
    dialog.setResizable(true);

    dialog.show();

    if (dialog.okPressed())
    {
      try
      {
        // Reads the chosen device's category and name in one getData call, keyed as
        // "<id>.category" and "<id>.getName".
        Hashtable individual = _conduit.getData(new String[] { _deviceSelected + ".category", _deviceSelected + ".getName" });
        final String name = ((Element) individual.get(_deviceSelected + ".getName")).stringValue();
        // Builds the tree for the device's category. This queues the rebuild ahead of the runnable
        // below that fills it.
        loadDataForType(((Element) individual.get(_deviceSelected + ".category")).stringValue());
        
        // GeneratePolicy request: the selection names this single device by identifier, the policy
        // name is null, and the device name is passed as the description.
        MapElem input = new MapElem();
        MapElem selector = new MapElem();
        selector.addChild("typeName", new StringElem("deviceIdList"));
        selector.addChild("typeData", new ListElem().add(_deviceSelected));
        input.addChild("printerSelection", selector);
        input.addChild("policyName", NullElem.getInstance());
        input.addChild("policyDescription", new StringElem(name));
        input.addChild("policyType", new StringElem(_policyType));

        final Element result = _conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Control").add(
            new ListElem().add("Run").add(new ListElem().add("GeneratePolicy").add(input))));

        SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            _description.getDocument().removeDocumentListener(ManagePolicyPanel.this);
            _description.setText(name);
            _description.getDocument().addDocumentListener(ManagePolicyPanel.this);

            populateTreeSettings(result.getChild("settings"));

            setEnabled(true);
            setCursor(Cursor.getDefaultCursor());
            actionPerformed(null);
            eventOccurred(ManagePolicyPanel.this, new String(), 10);
            _name.selectAll();
            _name.requestFocus();
          }
        });
      }
      catch (OutputConduitException oce)
      {
        // The failure path mirrors onAnyDevice: type 5 with the PolicySaveError text, then types
        // 10 and 1.
        SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            eventOccurred(ManagePolicyPanel.this, VisualProxy._labels.getString("PolicySaveError"), 5);
            eventOccurred(ManagePolicyPanel.this, new String(), 10);
            eventOccurred(ManagePolicyPanel.this, new String(), 1);
          }
        });
      }
    }
    else
    {
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          eventOccurred(ManagePolicyPanel.this, new String(), 10);
          eventOccurred(ManagePolicyPanel.this, new String(), 1);
        }
      });
    }
  }

  /**
   * Hands the settings element to the current root Node. It must run after the tree for the
   * matching type has been built.
   */
  protected void populateTreeSettings(Element settings)
  {
    ((Node) _tree.getModel().getRoot()).updateSettings(settings);
  }

  /**
   * Walks the setting description recursively, joining child names with dots. A child that holds
   * variableInformation is a setting and stops the descent. Example:
   * {Network:{Speed:{variableInformation}}} adds "Network.Speed"; starting from an empty path
   * avoids a leading dot.
   */
  private void extractSettings(String path, Element e, HashMap allSettings)
  {
    // Extract all of the discrete elements
    for (Enumeration names = e.getChildNames(); names.hasMoreElements();)
    {
      String name = (String) names.nextElement();
      Element child = e.getChild(name);
      if (child.hasChild("variableInformation"))
        allSettings.put((path.length() > 0 ? path + "." : "") + name, child);
      else
        extractSettings((path.length() > 0 ? path + "." : "") + name, child,
            allSettings);
    }
  }

  /**
   * Constructor for ManagePolicyPanel.
   * 
   * @param conduit
   */
  public ManagePolicyPanel(OutputConduit conduit, Hashtable initData)
  {
    // Opens the policy named by the Target entry of initData, which may also carry the NewPolicy
    // or CopyOf forms.
    this(conduit, (String) initData.get("Target"));
  }

  /**
   * Constructor for ManagePolicyPanel.
   * 
   * @param conduit
   */
  public ManagePolicyPanel(OutputConduit conduit)
  {
    // Starts a brand-new policy, which shows the scope dialog once the panel is added.
    this(conduit, "NewPolicy");
  }

  /**
   * Constructor for ManagePolicyPanel.
   * 
   * @param conduit
   */
  private ManagePolicyPanel(OutputConduit conduit, String policy)
  {
    super(conduit);

    // Target forms: "NewPolicy" stays as is with _newPolicy true; "CopyOfABC" becomes _policy
    // "ABC" with _newPolicy true; any other identifier is an existing policy. Any identifier
    // starting with NewPolicy sets _newPolicy, but addNotify shows the scope dialog only for
    // exactly "NewPolicy".
    _policy = policy;
    _newPolicy = _policy.startsWith("NewPolicy") || _policy.startsWith("CopyOf");
    if (_policy.startsWith("CopyOf"))
      _policy = _policy.substring("CopyOf".length());

    // Set the layout for this panel
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Put the top portion together
    _nameLabel.setEnabled(false);
    // The fields start disabled. The load paths enable them once data is in place.
    _name.getDocument().addDocumentListener(this);
    _name.getAccessibleContext().setAccessibleName("NameTextField");
    _name.setEnabled(false);
    _descriptionLabel.setEnabled(false);
    _description.getDocument().addDocumentListener(this);
    _description.getAccessibleContext().setAccessibleName("DescriptionTextField");
    _description.setEnabled(false);

    JPanel name_panel = new JPanel();
    name_panel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(0, 0, 5, 5);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    name_panel.add(_nameLabel, gbc);
    gbc.gridx++;
    name_panel.add(_name, gbc);
    gbc.gridx++;
    gbc.weightx = 1.0;
    name_panel.add(new ChicletHelpButton(_name, "Help.DevicePoliciesName"), gbc);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    name_panel.add(_descriptionLabel, gbc);
    gbc.gridx++;
    name_panel.add(_description, gbc);
    gbc.gridx++;
    gbc.weightx = 1.0;
    name_panel.add(new ChicletHelpButton(_description, "Help.DevicePoliciesComment"), gbc);
    add(name_panel, BorderLayout.NORTH);

    // Create the tree that makes up the center of this
    _tree = new JTree() {
      // Keeps the scroll viewport at least 400 pixels wide: a preferred width of 250 becomes 400,
      // while 520 stays 520.
      public Dimension getPreferredScrollableViewportSize()
      {
        Dimension size = super.getPreferredScrollableViewportSize();
        size.width = size.width < 400 ? 400 : size.width;
        return size;
      }

      public boolean isPathEditable(TreePath path)
      {
        // Only policy nodes can be edited
        return path.getLastPathComponent() instanceof PolicyNode;
      }
    };
    // Editing is switched on for the tree, but isPathEditable limits it to PolicyNode rows, and
    // the editor below further limits it to left-button mouse events.
    _tree.setEditable(true);
    _tree.getAccessibleContext().setAccessibleName("PolicyTree");
    _tree.setRootVisible(true);
    _tree.setEnabled(false);
    // Each Node supplies its own renderer component for its selected and expanded state. Anything
    // else is shown as an empty label, and every cell mirrors the tree's enabled state.
    _tree.setCellRenderer(new DefaultTreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                    int row, boolean hasFocus)
      {
        JComponent cell = (value == null || !(value instanceof Node)) ? new JLabel()
            : ((Node) value).getRenderer(sel, expanded);
        cell.setEnabled(tree.isEnabled());
        return cell;
      }
    });
    // The editor has no widget of its own. It returns the node's renderer component drawn as
    // selected, so the node's own component is what shows while editing, and getCellEditorValue
    // returns the node itself.
    _tree.setCellEditor(new TreeCellEditor() {
      Object _currentValue;
      LinkedList _listeners = new LinkedList();

      public void addCellEditorListener(CellEditorListener l)
      {
        _listeners.add(l);
      }

      public void cancelCellEditing()
      {
        ChangeEvent e = new ChangeEvent(this);
        // Listeners are iterated over a copy, so a listener that removes itself during the
        // callback does not disturb the iteration.
        for (Iterator i = ((LinkedList) _listeners.clone()).iterator(); i.hasNext();)
        {
          ((CellEditorListener) i.next()).editingCanceled(e);
        }
      }

      public Object getCellEditorValue()
      {
        return _currentValue;
      }

      public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
      {
        _currentValue = value;
        return tree.getCellRenderer().getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, false);
      }

      public boolean isCellEditable(EventObject anEvent)
      {
        // Only a left-button mouse event starts editing, so editing triggered from the keyboard is
        // refused.
        boolean rc = anEvent instanceof MouseEvent && SwingUtilities.isLeftMouseButton((MouseEvent) anEvent);
        return rc;
      }

      public void removeCellEditorListener(CellEditorListener l)
      {
        _listeners.remove(l);
      }

      public boolean shouldSelectCell(EventObject anEvent)
      {
        // Selection follows any event except a mouse drag.
        boolean rc = !(anEvent instanceof MouseEvent) || ((MouseEvent) anEvent).getID() != MouseEvent.MOUSE_DRAGGED;
        return rc;
      }

      public boolean stopCellEditing()
      {
        ChangeEvent e = new ChangeEvent(this);
        for (Iterator i = ((LinkedList) _listeners.clone()).iterator(); i.hasNext();)
        {
          ((CellEditorListener) i.next()).editingStopped(e);
        }
        return true;
      }

    });
    _tree.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e)
      {
        // Releasing '+' or the right arrow expands the selected row and '-' or the left arrow
        // collapses it; nothing happens when no row is selected.
        switch (e.getKeyCode() == KeyEvent.VK_RIGHT ? '+' : e.getKeyCode() == KeyEvent.VK_LEFT ? '-' : e.getKeyChar())
        {
          case '+':
            TreePath path = _tree.getSelectionPath();
            if (path != null)
            {
              _tree.expandPath(path);
            }
            break;

          case '-':
            path = _tree.getSelectionPath();
            if (path != null)
            {
              _tree.collapsePath(path);
            }
            break;
        }
      }
    });
    // The tree UI subclass is chosen by look and feel name: Metal gets a MetalTreeUI subclass and
    // any other look and feel a WindowsTreeUI subclass. Both override the leg painting with the
    // same geometry.
    final BasicTreeUI tUI;
    if (UIManager.getLookAndFeel().getName().equals("Metal"))
    {
      tUI = new MetalTreeUI() {
        final static JCheckBox _sampleCheckBox = new JCheckBox();

        protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path,
                                                int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
        {

          int clipLeft = clipBounds.x;
          int clipRight = clipBounds.x + (clipBounds.width - 1);
          int clipTop = clipBounds.y;
          int clipBottom = clipBounds.y + (clipBounds.height - 1);
          // Horizontal legs are drawn half a checkbox height plus 2 pixels below the row top, not
          // at the row centre. With a 20-pixel checkbox the line sits 12 pixels down.
          int lineY = bounds.y + _sampleCheckBox.getPreferredSize().height / 2 + 2;
          if (_tree.getComponentOrientation().isLeftToRight())
          {
            int left = bounds.x - getRightChildIndent();
            int right = bounds.x - getHorizontalLegBuffer();
            // A leg is drawn only when its y lies strictly inside the clip and its span overlaps
            // the clip, and it is then trimmed to the clip.
            if (lineY > clipTop && lineY < clipBottom && right > clipLeft && left < clipRight)
            {
              left = Math.max(left, clipLeft);
              right = Math.min(right, clipRight);
              g.setColor(getHashColor());
              paintHorizontalLine(g, tree, lineY, left, right);
            }
          }
          else
          {
            int left = bounds.x + bounds.width + getRightChildIndent();
            int right = bounds.x + bounds.width + getHorizontalLegBuffer() - 1;
            if (lineY > clipTop && lineY < clipBottom && left > clipLeft && right < clipRight)
            {
              left = Math.min(left, clipRight);
              right = Math.max(right, clipLeft);
              g.setColor(getHashColor());
              paintHorizontalLine(g, tree, lineY, right, left);
            }
          }
        }

        protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path)
        {
          // Left-to-right x is (path count + depthOffset) * totalChildIndent -
          // getRightChildIndent() + insets.left. For example, path count 2, depthOffset 0, indent
          // 20, right indent 8 and no inset give x = 32.
          int lineX = _tree.getComponentOrientation().isLeftToRight() ? (path.getPathCount() + depthOffset)
              * totalChildIndent - getRightChildIndent() + insets.left : _tree.getWidth() - (path.getPathCount() - 1 + depthOffset)
              * totalChildIndent - 9;
          int clipLeft = clipBounds.x;
          int clipRight = clipBounds.x + (clipBounds.width - 1);

          // If the vertical leg isn't within the clip bounds, don't
          // paint.
          if (lineX > clipLeft && lineX < clipRight)
          {
            int clipTop = clipBounds.y;
            int clipBottom = clipBounds.y + clipBounds.height;
            Rectangle pBounds = getPathBounds(tree, path);
            Rectangle lastChildBounds = getPathBounds(tree, getLastChildPath(path));
            int top;
            int bottom;
            // Before the override below, the leg starts just under the parent row, or under the
            // top inset when the parent row has no bounds.
            if (pBounds == null)
            {
              top = Math.max(insets.top + getVerticalLegBuffer(), clipTop);
            }
            else
            {
              top = Math.max(pBounds.y + pBounds.height + getVerticalLegBuffer(), clipTop);
            }
            // Start the line at the middle of the root's first child when it is showing
            TreeModel model = getModel();
            if (model != null)
            {
              Object root = model.getRoot();
              if (model.getChildCount(root) > 0)
              {
                Rectangle rootBounds = getPathBounds(tree, path.pathByAddingChild(model.getChild(root, 0)));
                if (rootBounds != null)
                {
                  top = Math.max(insets.top + getVerticalLegBuffer(), rootBounds.y + rootBounds.height / 2);
                }
              }
            }
            // Ends the vertical leg at the same checkbox-based height used for the last child's
            // horizontal leg, so the two lines meet.
            bottom = Math.min(lastChildBounds.y + _sampleCheckBox.getPreferredSize().height / 2 + 2, clipBottom);

            g.setColor(getHashColor());
            paintVerticalLine(g, tree, lineX, top, bottom);
          }
        }
      };
    }
    else
    {
      tUI = new WindowsTreeUI() {
        final static JCheckBox _sampleCheckBox = new JCheckBox();

        protected void paintHorizontalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path,
                                                int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
        {

          int clipLeft = clipBounds.x;
          int clipRight = clipBounds.x + (clipBounds.width - 1);
          int clipTop = clipBounds.y;
          int clipBottom = clipBounds.y + (clipBounds.height - 1);
          // Same row offset as the Metal variant, so both look and feels place legs alike.
          int lineY = bounds.y + _sampleCheckBox.getPreferredSize().height / 2 + 2;
          if (_tree.getComponentOrientation().isLeftToRight())
          {
            int left = bounds.x - getRightChildIndent();
            int right = bounds.x - getHorizontalLegBuffer();
            if (lineY > clipTop && lineY < clipBottom && right > clipLeft && left < clipRight)
            {
              left = Math.max(left, clipLeft);
              right = Math.min(right, clipRight);
              g.setColor(getHashColor());
              paintHorizontalLine(g, tree, lineY, left, right);
            }
          }
          else
          {
            int left = bounds.x + bounds.width + getRightChildIndent();
            int right = bounds.x + bounds.width + getHorizontalLegBuffer() - 1;
            if (lineY > clipTop && lineY < clipBottom && left > clipLeft && right < clipRight)
            {
              left = Math.min(left, clipRight);
              right = Math.max(right, clipLeft);
              g.setColor(getHashColor());
              paintHorizontalLine(g, tree, lineY, right, left);
            }
          }
        }

        protected void paintVerticalPartOfLeg(Graphics g, Rectangle clipBounds, Insets insets, TreePath path)
        {
          int lineX = !_tree.getComponentOrientation().isLeftToRight() ? _tree.getWidth()
              - (path.getPathCount() - 1 + depthOffset) * totalChildIndent - 9 : (path.getPathCount() + depthOffset)
              * totalChildIndent - getRightChildIndent() + insets.left;

          int clipLeft = clipBounds.x;
          int clipRight = clipBounds.x + (clipBounds.width - 1);

          // If the vertical leg isn't within the clip bounds, don't
          // paint.
          if (lineX > clipLeft && lineX < clipRight)
          {
            int clipTop = clipBounds.y;
            int clipBottom = clipBounds.y + clipBounds.height;
            Rectangle pBounds = getPathBounds(tree, path);
            Rectangle lastChildBounds = getPathBounds(tree, getLastChildPath(path));
            int top;
            int bottom;
            if (pBounds == null)
            {
              top = Math.max(insets.top + getVerticalLegBuffer(), clipTop);
            }
            else
            {
              top = Math.max(pBounds.y + pBounds.height + getVerticalLegBuffer(), clipTop);
            }
            // Start the line at the middle of the root's first child when it is showing
            TreeModel model = getModel();

            if (model != null)
            {
              Object root = model.getRoot();
              if (model.getChildCount(root) > 0)
              {
                Rectangle rootBounds = getPathBounds(tree, path.pathByAddingChild(model.getChild(root, 0)));
                if (rootBounds != null)
                {
                  top = Math.max(insets.top + getVerticalLegBuffer(), rootBounds.y + rootBounds.height / 2);
                }
              }
            }

            // As in the Metal variant, the leg stops level with the last child's horizontal leg.
            bottom = Math.min(lastChildBounds.y + _sampleCheckBox.getPreferredSize().height / 2 + 2, clipBottom);
            g.setColor(getHashColor());
            paintVerticalLine(g, tree, lineX, top, bottom);
          }
        }
      };

    }
    _tree.setUI(tUI);
    // A row height of 0 lets each row take its renderer's preferred height, which the
    // checkbox-based leg offsets are drawn against.
    _tree.setRowHeight(0);
    _tree.setShowsRootHandles(true);
    add(new JScrollPane(_tree), BorderLayout.CENTER);

    // Create the bottom panel with the buttons on it
    JPanel button_panel = new JPanel();
    button_panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    // Labelled Cancel for a new policy until its first save relabels it Undo. Either way, clicking
    // it calls refresh.
    _undoButton = new JButton(VisualProxy._labels.getString(_newPolicy ? "Cancel" : "Undo"));
    _undoButton.setEnabled(false);
    _undoButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        refresh();
      }
    });
    button_panel.add(_undoButton);
    _applyButton = new JButton(VisualProxy._labels.getString("Apply"));
    _applyButton.setEnabled(false);
    _applyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        synchronize();
      }
    });
    button_panel.add(_applyButton);
    _clearButton = new JButton(VisualProxy._labels.getString("ClearSelected"));
    _clearButton.setEnabled(false);
    _clearButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        onClear();
      }
    });
    button_panel.add(_clearButton);
    _defaultsButton = new JButton(VisualProxy._labels.getString("SetSelectedDefaults"));
    _defaultsButton.setEnabled(false);
    _defaultsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        onDefaults();
      }
    });
    button_panel.add(_defaultsButton);
    // Clear Selected and Set Selected Defaults follow the selection, since their handlers act on
    // every selected path.
    _tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e)
      {
        boolean enabled = !_tree.isSelectionEmpty();
        _clearButton.setEnabled(enabled);
        _defaultsButton.setEnabled(enabled);
      }
    });
    add(button_panel, BorderLayout.SOUTH);

    // Start up the busy cursor
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

}
