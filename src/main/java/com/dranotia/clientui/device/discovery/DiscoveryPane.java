/*
 * Lists the addresses that discovery includes in a read-only table, which the user edits only
 * through the entry fields with the Add and Remove buttons. initialize() reads the Discovery
 * configuration on the calling thread, then hands it and its rows to the Swing thread.
 * synchronize() copies the table rows, then posts work to the conduit that writes them into that
 * configuration, saves it and, when there are rows, starts a discovery task. The posted work
 * stores the task id in _taskId, and event() compares each taskStatus with it, so only the status
 * of the page's own task ends the observation.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.WrappedLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * The discovery page of the setup wizard: edits the addresses that discovery includes (address,
 * read and write community names) in the configuration of the Discovery service. Synchronizing
 * saves them with Configure Set and starts a discovery of them.
 */
public class DiscoveryPane extends MVPanel implements EventListener
{
   /**
    * COLUMNS and KEYS are parallel: index i gives the label key and the configuration key of one
    * column, in the order address, read name, write name, which onAdd, initialize and synchronize
    * all rely on.
    */
   static final String[] COLUMNS = {"Address", "ReadCommunityName", "WriteCommunityName"};
   static final String[] KEYS = {"address", "readCommunityName", "writeCommunityName"};

   /**
    * Picks the label keys of the blurb and title; "Setup" when params are null or have no
    * identity.
    */
   String _identity;
   /** The configuration read from the service; its include addresses are replaced on save. */
   MapElem _configuration;
   DefaultTableModel _model;
   JTable _table;
   JTextField _address = new JTextField(20);
   JTextField _readCommunityName = new JTextField("public", 10);
   JTextField _writeCommunityName = new JTextField("public", 10);
   JButton _add = new JButton(VisualProxy._labels.getString("Add"));
   JButton _remove = new JButton(VisualProxy._labels.getString("Remove"));
   /** The discovery task started by the last save, or null. */
   String _taskId;

   public DiscoveryPane(OutputConduit conduit, Hashtable params)
   {
      super(conduit);
      _identity = params != null && params.containsKey("identity") ? (String)params.get("identity") : "Setup";
      setLayout(new BorderLayout(5, 5));
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      add(new WrappedLabel(VisualProxy._labels.getString("DiscoveryPane." + _identity + ".Blurb")), BorderLayout.NORTH);

      Object[] titles = new Object[COLUMNS.length];
      for (int i = 0; i < COLUMNS.length; i++)
         titles[i] = VisualProxy._labels.getString(COLUMNS[i]);
      // No cell is editable, so every row is one that onAdd accepted or initialize read.
      _model = new DefaultTableModel(titles, 0)
      {
         public boolean isCellEditable(int row, int column)
         {
            return false;
         }
      };
      _table = new JTable(_model);
      _table.getAccessibleContext().setAccessibleName("DiscoveryAddresses");
      _table.setPreferredScrollableViewportSize(new Dimension(450, 150));
      add(new JScrollPane(_table), BorderLayout.CENTER);

      final AddressDocument document = new AddressDocument(true, true, false, true);
      _address.setDocument(document);
      _address.getAccessibleContext().setAccessibleName("DiscoveryAddress");
      // Add starts disabled; the document listener enables it only while the text is a valid IP
      // address or host name.
      _add.setEnabled(false);
      document.addDocumentListener(new DocumentListener()
      {
         public void insertUpdate(DocumentEvent e)
         {
            // Inserts and removals both go to changedUpdate, so every edit checks the address
            // again.
            changedUpdate(e);
         }
         public void removeUpdate(DocumentEvent e)
         {
            changedUpdate(e);
         }
         public void changedUpdate(DocumentEvent e)
         {
            _add.setEnabled(document.isValidIP() || document.isValidHostName());
         }
      });
      _add.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onAdd(document.getValidatedTextForIP(), _readCommunityName.getText(), _writeCommunityName.getText());
            // Clearing the field is a removal, so the listener checks the now empty text again.
            _address.setText("");
         }
      });
      _remove.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // getSelectedRows is ascending, so rows are removed from the highest down: with rows 1
            // and 3 selected, removing 1 first would shift row 3 to 2 and delete the wrong one.
            int[] rows = _table.getSelectedRows();
            for (int i = rows.length - 1; i >= 0; i--)
               _model.removeRow(rows[i]);
         }
      });

      JPanel entry = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(2, 2, 2, 2);
      gbc.anchor = GridBagConstraints.WEST;
      // Field i goes in grid column i, with the label of COLUMNS[i] in grid row 0 above it.
      JTextField[] fields = {_address, _readCommunityName, _writeCommunityName};
      for (int i = 0; i < fields.length; i++)
      {
         gbc.gridx = i;
         gbc.gridy = 0;
         entry.add(new JLabel(VisualProxy._labels.getString(COLUMNS[i])), gbc);
         gbc.gridy = 1;
         entry.add(fields[i], gbc);
      }
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(_add);
      buttons.add(_remove);
      JPanel south = new JPanel(new BorderLayout());
      south.add(entry, BorderLayout.CENTER);
      south.add(buttons, BorderLayout.SOUTH);
      add(south, BorderLayout.SOUTH);
   }

   /** Adds an address to the list, unless the same entry is there already. */
   void onAdd(String address, String read, String write)
   {
      for (int row = 0; row < _model.getRowCount(); row++)
         if (address.equals(_model.getValueAt(row, 0)) && read.equals(_model.getValueAt(row, 1)) && write.equals(_model.getValueAt(row, 2)))
            return;
      _model.addRow(new Object[] {address, read, write});
   }

   /**
    * Reads the discovery configuration and lists its include addresses. Without one, a plain
    * IP configuration is started.
    */
   public void initialize()
   {
      MapElem configuration;
      try
      {
         // Any OutputConduitException leaves an empty configuration with an empty "data" map, so
         // the lookups below and a later save still find "data".
         configuration = (MapElem)_conduit.callRule("CallService",
            new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")));
      }
      catch (OutputConduitException e)
      {
         configuration = new MapElem();
         configuration.addChild("data", new MapElem());
      }
      final MapElem config = configuration;
      final Vector rows = new Vector();
      // Without an IP configuration or its include addresses the table ends up empty.
      Element ip = config.getChild("data").hasChild("IP") ? config.getChild("data").getChild("IP") : null;
      if (ip != null && ip.hasChild("include addresses"))
      {
         for (ElementIterator it = ip.getChild("include addresses").iterator(); it.hasNext();)
         {
            Element entry = it.next();
            Object[] row = new Object[KEYS.length];
            for (int i = 0; i < KEYS.length; i++)
               row[i] = entry.hasChild(KEYS[i]) ? entry.getChild(KEYS[i]).stringValue() : "";
            rows.add(row);
         }
      }
      // _configuration and the table change together on the Swing thread, after the rows are built
      // off it.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _configuration = config;
            // Clearing first keeps a repeated initialize from listing the rows twice.
            _model.setRowCount(0);
            for (int i = 0; i < rows.size(); i++)
               _model.addRow((Object[])rows.get(i));
         }
      });
   }

   /**
    * Saves the listed addresses in the discovery configuration and starts a discovery of them.
    */
   public void synchronize(final SynchronizationListener listener)
   {
      // Rows are read when synchronize is called, so edits made while the posted save runs don't
      // change it.
      final ListElem addresses = new ListElem();
      for (int row = 0; row < _model.getRowCount(); row++)
      {
         MapElem entry = new MapElem();
         for (int i = 0; i < KEYS.length; i++)
            entry.addChild(KEYS[i], new StringElem((String)_model.getValueAt(row, i)));
         addresses.add(entry);
      }
      // Before initialize has set _configuration, a new map is saved, filled in with "data" and a
      // default IP configuration below.
      final MapElem configuration = _configuration != null ? _configuration : new MapElem();
      _conduit.post(new Runnable()
      {
         public void run()
         {
            try
            {
               if (!configuration.hasChild("data"))
                  configuration.addChild("data", new MapElem());
               Element data = configuration.getChild("data");
               // An IP configuration that exists already keeps its other settings; only its
               // include addresses are replaced.
               if (!data.hasChild("IP"))
                  data.addChild("IP", ipConfiguration(new ListElem()));
               // The table replaces the include addresses entirely; an empty table saves an empty
               // list.
               data.getChild("IP").setChild("include addresses", addresses);
               _conduit.callRule("CallService",
                  new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(configuration)));
               // With no addresses the configuration is saved, but no discovery starts.
               if (addresses.getNumChildren() > 0)
               {
                  eventOccurred(DiscoveryPane.this, VisualProxy._labels.getString("StartingDiscovery"), 7);
                  // The page listens for taskStatus before the task runs, so no status of the new
                  // task can come before it listens.
                  _conduit.addObserver("discoveryService", "taskStatus", DiscoveryPane.this);
                  // _taskId is set before the run, since event() matches statuses against it.
                  _taskId = _conduit.callRule("CallService",
                     new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDID"))).stringValue();
                  MapElem task = new MapElem();
                  task.addChild("type", new StringElem("specified"));
                  task.addChild("taskId", new StringElem(_taskId));
                  // The task covers only the saved addresses, with IP Unicast and both adapter
                  // types.
                  task.addChild("data", new MapElem().add("IP", ipConfiguration(addresses)));
                  _conduit.callRule("CallService",
                     new ListElem().add("Discovery").add("Control").add(new ListElem().add("run").add(task)));
               }
               // Success is reported only after every call has returned; any
               // OutputConduitException reports failure instead, even when Set had succeeded.
               if (listener != null)
                  listener.synchronizationSucceeded(DiscoveryPane.this);
            }
            catch (OutputConduitException e)
            {
               eventOccurred(DiscoveryPane.this, VisualProxy._labels.getString("DiscoveryFailed"), 5);
               if (listener != null)
                  listener.synchronizationFailed(DiscoveryPane.this);
            }
         }
      });
   }

   /** Tells when the discovery this page started has finished. */
   public void event(String objName, String eventName, Element data)
   {
      // Child 0 is the status and child 1 the task id; both "complete" and "stop pending" end the
      // page's task.
      if (eventName.equals("taskStatus") && data.getChild(1).stringValue().equals(_taskId)
          && (data.getChild(0).stringValue().equals("complete") || data.getChild(0).stringValue().equals("stop pending")))
      {
         // Stops listening once the page's task has ended, then shows the finish message as event
         // 7, like the start message.
         _conduit.removeObserver(objName, "taskStatus", this, new RemoveObserverAdapter());
         eventOccurred(this, VisualProxy._labels.getString("DiscoveryFinished"), 7);
      }
   }

   public String getTitle()
   {
      // With the default identity the key is "DiscoveryPane.Setup".
      return VisualProxy._labels.getString("DiscoveryPane." + _identity);
   }

   /** An IP Unicast configuration with both adapter types for the given addresses. */
   static MapElem ipConfiguration(ListElem addresses)
   {
      // With an empty list this is the default IP configuration for a save; with the table's
      // addresses it is the data of a discovery task.
      MapElem ip = new MapElem();
      ip.addChild("methods", new ListElem().add("IP Unicast"));
      ip.addChild("adapter types", new ListElem().add("Dranotia").add("Generic SNMP"));
      ip.addChild("include addresses", addresses);
      return ip;
   }
}
