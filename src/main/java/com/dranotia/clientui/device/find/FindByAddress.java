package com.dranotia.clientui.device.find;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.ChicletHelpButton;
import com.dranotia.util.WrappedLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.BadLocationException;

// --------------------------------------------------------------------------------
//
// class:  FindByAddress
//
//---------------------------------------------------------------------------------

/**
 * UI component, allows the user to search for one or more address.
 */
public class FindByAddress extends FindByFilter
{

//---------------------------------------------------------------------------------
//
// Public Methods
//
//---------------------------------------------------------------------------------

   /**
    * Invoked when an subscribed event occurs.
    * @param objName  String - object that occurred
    * @param eventName  String - change that occurred to the object
    * @param data  Element - associated data for the object
    */
   public void event(String objName, String eventName, Element data)
   {
      super.event(objName, eventName, data);
      if(eventName.equals("MarkVision.FindByAddressCommunityNames"))
      {
         _readCommunityName = data.getChild("read").stringValue();
         _writeCommunityName = data.getChild("write").stringValue();
      }
      else if (eventName.equals("taskStatus"))
      {
         // An ObjectStoreException while reading the status or type leaves the counter untouched.
         try
         {
            String status = data.getChild(0).stringValue();
            String type = data.getChild(1).stringValue();
            // Tasks whose type starts with "slpDiscovery" are not counted in _discoveries, so
            // their status changes must not decrement it.
            if(type.startsWith("slpDiscovery") == false)
            {
               if (status.equals("stop pending") || status.equals("complete"))
               {
                  // Each non-SLP task that reaches "stop pending" or "complete" closes one
                  // discovery counted in startDiscovery. The discovery service observer stays
                  // registered until every counted discovery has finished.
                  _discoveries--;
                  if(_discoveries == 0)
                  {
                     // This is reached once per batch, when the last counted discovery ends. The
                     // cleanup is posted to the conduit rather than run inline, because it
                     // unregisters the observer that is delivering this very event and then asks
                     // the server for the device count.
                     _conduit.post(new Runnable()
                     {

                        public void run()
                        {
                           // objName is the object that raised the event, which is the object the
                           // taskStatus observer was added on.
                           _conduit.removeObserver(objName, "taskStatus", FindByAddress.this, new RemoveObserverAdapter());
                           // show how discovery completed
                           eventOccurred(FindByAddress.this, VisualProxy._labels.getString("DiscoveryFinished"), 7);
                           // clear out text field
                           eventOccurred(FindByAddress.this, new String(), 12);
                           // show how many devices were discovered
                           broadcastFoundNetworkMessage();
                        }
                     });
                  }
               }
               else if(status.equals("running"))
               {
                  // startDiscovery disables the combo box, and a running task returns it to the
                  // panel's own enabled state. Swing components are touched only on the event
                  // dispatch thread.
                  SwingUtilities.invokeLater(new Runnable()
                  {

                     public void run()
                     {
                        _address.setEnabled(isEnabled());
                     }
                  });
               }
            }
         }
         catch(ObjectStoreException e)
         {
         }
      }
   }


   /**
    * Called automatically when added to the panel container, can be called if this
    * class is used on its own. This method adds observers and loads the pull down
    * list memory with default values for initial display
    */
   public void initialize()
   {
      super.initialize();
      
      try
      {
         try
         {
            // check to see if the user has discovery privileges
            String user = _conduit.callRule("GetCurrentUser").stringValue();
            try
            {
               // user has discovery privilege
               _conduit.callMethod(user, "getPrivilege", new ListElem().add("DiscoveryUsingQuickFind"));
               // getPrivilege throws MethodException when the privilege is missing, so reaching
               // this line means it is granted.
               _hasDiscoveryPrivilege = true;
            }
            catch(MethodException e)
            {
               // user doesn't have discovery privilege, check groups
               Element groups = _conduit.callMethod(user, "getGroups");
               // Only the first group returned is checked. Later groups are not consulted.
               if(groups.getNumChildren() > 0)
               {
                  try
                  {
                     // user has discovery privilege through a group.
                     _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege",
                                                                       new ListElem().add("DiscoveryUsingQuickFind"));
                     _hasDiscoveryPrivilege = true;
                  }
                  catch(MethodException ee)
                  {
                     // group doesn't have discovery privilege
                     _hasDiscoveryPrivilege = false;
                  }
               }
               else
               {
                  // user doesn't have discovery privilege, not part of any groups
                  _hasDiscoveryPrivilege = false;
               }
            }
         }
         catch (RuleException e)
         {
            // assume that user has discovery privilege.
            _hasDiscoveryPrivilege = true;
         }

         // The community name observer and defaults are set up only with the discovery privilege,
         // and shutDown removes the observer under the same condition. If the stored names cannot
         // be read, the "public" defaults remain.
         if(_hasDiscoveryPrivilege)
         {
            // get persistentData to make sure we start where they want us to.
            _persistentGlobalData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            // add an observer to get community name updates
            _conduit.addObserver(_persistentGlobalData, "MarkVision.FindByAddressCommunityNames", this);
            // The stored names are fed through event(), so both fields are set by the same code
            // that handles later change notifications.
            try
            {
               // set default community names
               event(_persistentGlobalData, "MarkVision.FindByAddressCommunityNames",
                     _conduit.callMethod(_persistentGlobalData, "getData",
                                         new ListElem().add("MarkVision").add("FindByAddressCommunityNames")));
            }
            catch(MethodException e)
            {
            }
         }

         try
         {

            // The saved list is read on the calling thread and copied into a plain list, so only
            // strings that have already been read are handed to the Swing thread.
            final LinkedList recentEntries = new LinkedList();

            // pull the strings out of the ElementIterator returned by getData and put them into a LinkedList
            for(ElementIterator it = (_conduit.callMethod(_persistentData,
                                                          "getData",
                                                          new ListElem().add("MarkVision").add("FindByAddress")))
                     .iterator(); it.hasNext();)
            {
               recentEntries.add(it.next().stringValue());
            }

            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  // Adds the string values to the DefaultComboBoxModel.
                  DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
                  // The list is capped at _pulldownSize: with 12 saved entries and a size of 10,
                  // only the first 10 are shown.
                  int count = 0;
                  // add no more than _pulldownSize entries to the list
                  for (Iterator it = recentEntries.iterator(); it.hasNext() && count < _pulldownSize; count++)
                  {
                     model.addElement(it.next());
                  }
                  // initially select nothing
                  _address.setSelectedItem(null);
                  // This enables the combo box that getDataEntryPanel created disabled, now that
                  // the saved entries are loaded.
                  _address.setEnabled(isEnabled());
               }
            });
         }
         // if the saved list of addresses can't be read, nothing is added to the pull down list.
         catch(MethodException e)
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  _address.setEnabled(isEnabled());
               }
            });
         }
      }
      // the conduit failed, so keep the panel disabled
      catch (OutputConduitException e)
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
      }
      catch (NullPointerException e)
      {
         // ignored
      }
   }

   public void setEnabled(boolean b)
   {
      super.setEnabled(b);
      _address.setEnabled(b);
      _addressLabel.setEnabled(b);
   }

   /**
    * Called automatically when removed to the panel container.
    */
   public void shutDown()
   {
      super.shutDown();
      RemoveObserverAdapter removeAdapter = new RemoveObserverAdapter();
      // remove Mark Vision FindByAddress community names observer
      if(_hasDiscoveryPrivilege)
      {
         try
         {
            _conduit.removeObserver(_persistentGlobalData, "MarkVision.FindByAddressCommunityNames", this, removeAdapter);
         }
         catch (NullPointerException e)
         {
            // ignored
         }
      }
      // remove discovery service observer listening for completed tasks
      if(_discoveries > 0)
      {
         // A positive count means the taskStatus observer added in startDiscovery is still
         // registered.
         _conduit.removeObserver("discoveryService", "taskStatus", this, removeAdapter);
         _discoveries = 0;
         // clear out text field
         eventOccurred(this, new String(), 12);
      }
   }

//---------------------------------------------------------------------------------
//
// Protected Methods
//
//---------------------------------------------------------------------------------

   /**
    * Broadcasts a device finding message.
    */
   protected void broadcastFindingMessage()
   {
      eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindFinding"), new Object[]
         {
            getFindString(), VisualProxy._labels.getString("QuickFindServer")
         }), 7);
   }

   /**
    * Broadcasts a network starting to find.
    */
   protected void broadcastFindingNetworkMessage()
   {
      eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindFinding"), new Object[]
         {
            getFindString(), VisualProxy._labels.getString("QuickFindNetwork")
         }), 7);
   }

   /**
    * Broadcasts a network finished to find.
    */
   protected void broadcastFoundNetworkMessage()
   {
      try
      {
         // This counts the devices in _filteredFolder, and a count of zero selects the "not found"
         // messages.
         int count = _conduit.callMethod(_filteredFolder, "getDeviceCount").intValue();
         String searchText = getSearchText();
         if(count != 0)
         {
            if(searchText == null)
            {
               eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindFoundXDevices"), new Object[]
                  {
                     String.valueOf(count), VisualProxy._labels.getString("QuickFindNetwork")
                  }), 7);
            }
            else
            {
               eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindFoundXDevicesWith"), new Object[]
                  {
                     String.valueOf(count), searchText, VisualProxy._labels.getString("QuickFindNetwork")
                  }), 7);
            }
         }
         else
         {
            if(searchText == null)
            {
               eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFound"), new Object[]
                  {
                     VisualProxy._labels.getString("QuickFindNetwork")
                  }), 7);
            }
            else
            {
               eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFoundWith"), new Object[]
                  {
                     searchText, VisualProxy._labels.getString("QuickFindNetwork")
                  }), 7);
            }
         }
      }
      // if for some reason this doesn't work, then disable the address panel until it can be reenabled.
      catch(MethodException e)
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
      }
   }

   /**
    * The key function of this filter, in charge of putting together the whole panel
    *
    * @return JComponent to display
    */
   protected JComponent getDataEntryPanel()
   {

      JPanel panel = new JPanel();
      panel.setBackground(Color.white);

      final GridBagLayout layout = new GridBagLayout();
      panel.setLayout(layout);
      GridBagConstraints gbc = new GridBagConstraints();

      //----------- create Address text field and describing label

      // Note: These components are declared as instance variables,
      // so that they can be enabled and disabled when discovery starts and ends
      _address = new JComboBox();
      _address.getAccessibleContext().setAccessibleName("AddressComboBox");
      _address.setEnabled(false);  //Until the persistant data is loaded, it is disabled.
                                   //This prevents any attempts to call a method while the
                                   //Quick Find panel is coming up.
      _addressLabel = new WrappedLabel(
         VisualProxy._labels.getString("SelectOrTypeAnAddress"));

      gbc.insets = new Insets(0, 0, 5 ,5);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;
      gbc.gridy = 0;
      // The label stretches across the first column, while the help button keeps its own size
      // beside it.
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel.add(_addressLabel, gbc);

      // Note: this button is not an instance variable
      JComponent helpButton = new ChicletHelpButton(_address, "Help.Address");
      helpButton.setBackground(Color.white);
      gbc.gridx++;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      panel.add(helpButton, gbc);


      //------------- create and add Address combo box

      _address.setEditable(true);

      // the AddressDocument validates the entered address text
      final AddressDocument document = new AddressDocument(true, true, false, true);
      ComboBoxEditor editor;
      // The editor matches the current look and feel. Its text field gets the AddressDocument
      // before the editor is installed, so all typed text is validated and the listener below sees
      // every edit.
      if (UIManager.getLookAndFeel().getName().equals("Metal"))
         editor = new MetalComboBoxEditor();
      else
          editor = new BasicComboBoxEditor();
      final JTextField textField = (JTextField)editor.getEditorComponent();
      textField.setDocument(document);
      _address.setEditor(editor);

      // adds a listener to the document, so that when the text changes the enableFind method gets called
      document.addDocumentListener(new DocumentListener()
      {
         // used to store old value of address text
         String oldValue = "";

         public void insertUpdate(DocumentEvent e)
         {
            changedUpdate(e);
         }
         public void removeUpdate(DocumentEvent e)
         {
            changedUpdate(e);
         }
         public void changedUpdate(DocumentEvent e)
         {
            // insertUpdate and removeUpdate both delegate here, so every edit passes this check.
            // Find stays disabled when an event leaves the text unchanged.
            String text = textField.getText();
            // only enable find if the old value and the new value differ and the address is valid
            enableFind(!text.equals(oldValue) && (document.isValidHostName() || document.isValidIP()));
            // save the old value
            oldValue = text;
         }
      });

      gbc.insets = new Insets(0, 0, 0, 0);
      // The combo box spans both columns on the second row. weighty 1.0 gives it the leftover
      // height, so both rows stay anchored at the top.
      gbc.weighty = 1.0;
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      panel.add(_address, gbc);

      return panel;
   }

   /**
    * Returns the search text
    * @return searched text
    */
   protected String getSearchText()
   {
      // The result stays null only when getText fails. An empty field gives "", which
      // broadcastFoundNetworkMessage treats as search text.
      String text = null;
      final AddressDocument document = (AddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();
      try
      {
         text = document.getText(0, document.getLength());
      }
      catch(BadLocationException e)
      {
      }
      return text;
   }

   /**
    * Build the find filter string
    *
    * @return join of filter parameters
    */
   protected String getFindString()
   {
      return MessageFormat.format(VisualProxy._labels.getString("QuickFindByAddress"), new Object[]
         {
            getSearchText()
         });
   }

   /**
    * Build the find filter parameter list
    *
    * @return string expresion to filter components
    */
   protected ListElem getFilterParameters()
   {
      final AddressDocument document = (AddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();
      ListElem filterParameters = new ListElem();
      // see if string is valid IP address format
      try
      {
         String text = document.getText(0, document.getLength());
         // If the field is a valid IP address, find all devices with that IP address (addresses might not
         // be on the same subnet
         if(document.isValidIP())
         {
            // Each match is three entries: property path, value and operator.
            filterParameters.add("getAddresses.*.ipAddress");
            filterParameters.add(document.getValidatedTextForIP());
            filterParameters.add("CONTAINSIPADDRESS");
         }
         // If the field can be a valid host name, look for any devices that have that host name.
         if(document.isValidHostName())
         {
            filterParameters.add("getAddresses.*.hostName");
            // The host name is matched against the raw text, whereas the IP triple uses the
            // validated form.
            filterParameters.add(text);
            filterParameters.add("EQUAL");
         }
         // if there were IP and(!) host name filters, then put an "OR" on there. Note that it is possible for the
         // field to contain a hostname representation of an IP address (i.e. 10.3.5.1 could be a valid address
         // written out or it might be hostname 10.3.5.1)
         if(filterParameters.getNumChildren() > 3)
         {
            filterParameters.add("OR");
         }
      }
      // getText(int, int) declares a BadLocationException
      catch(BadLocationException e)
      {
      }
      return filterParameters;
   }

   //---------------------------------------------------------------------------------
   protected void onFind()
   {
      try
      {
         final AddressDocument document = (AddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();
         final String addressText = document.getText(0, document.getLength());

         // find string in list of strings to avoid duplicates
         final DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
         // notFound is cleared and index points just past the entry if the string is already in the list
         boolean notFound = true;
         // After the loop, index points one past a match. With [a, b, c] and "b", the test at
         // index 1 clears notFound and the increment leaves index at 2, so --index removes
         // position 1. Without a match, the last entry is dropped only when the list is full, so
         // the insert at 0 keeps the size at most _pulldownSize: a full list of 5 stays at 5.
         int index = 0;

         // find the index of the typed entry in the list if it is already in the list.
         for(; index < model.getSize() && notFound; index++)
            notFound = addressText.equals(model.getElementAt(index)) ?
               false : true;
         // if this string has not been entered already
         if(notFound)
         {
            // if we are at the max number of entries
            if(model.getSize() == _pulldownSize)
               model.removeElementAt(_pulldownSize - 1);
         }
         // this string has been entered already
         else
            model.removeElementAt(--index);

         // put the entered string at the beginning of the list
         model.insertElementAt(addressText, 0);
         _address.setSelectedIndex(0);  // shows first entry in list (what the user entered)

         // Now save the list to persistent data
         _conduit.post(new Runnable()
         {
            // This runs on the conduit, so persistence, server rule calls and discovery all happen
            // off the Swing thread. Discovery is considered only when the user has the privilege,
            // the text has no "?", and it has no "*" unless it is a valid IP. Otherwise the filter
            // is applied on its own.
            public void run()
            {
               // copy data to an ListElem object for persistent storage
               ListElem list = new ListElem();
               for(int i = 0; i < model.getSize(); i++)
               {
                  list.add(model.getElementAt(i));
               }
               // The whole list, newest first, is stored under MarkVision/FindByAddress, the key
               // that initialize reads back. This happens before the discovery decision, so the
               // list is saved even when no discovery runs.
               _conduit.callMethod(_persistentData, "putData",
                                   new ListElem().add("MarkVision").add("FindByAddress").add(list),
                                   new MethodAdapter());

               // Do discovery if the user has the privileges, and the string:
               // -does not have a "*" in it (unless it is a full IP address)
               // -does not have a "?" in it
               if( _hasDiscoveryPrivilege &&
                  (addressText.indexOf("?") == -1) &&
                  (document.isValidIP() || (addressText.indexOf("*") == -1)) )
               {
                  // check to see if they are trying to discover an entire network
                  if(document.isValidIP() &&
                                       ((addressText.indexOf("*") != -1) ||
                                        (addressText.indexOf("/") != -1) ||
                                        (addressText.indexOf(".0.") != -1) ||
                                        addressText.startsWith("0.") ||
                                        addressText.endsWith(".0"))
                                        )
                  {
                     // they are trying to do an entire network.
                     // If successful, filter on the new discoveries
                     broadcastFindingNetworkMessage();
                     // Here the text is a valid IP that contains "*", "/" or ".0.", starts with
                     // "0." or ends with ".0", such as 10.3.*.* or 10.3.5.0. It is treated as a
                     // whole network, so discovery starts without first asking the server for
                     // matching devices.
                     // The filter is set first, without the default count message: the
                     // discovery may complete at once, and its completion counts the devices
                     // of this filter.
                     superSetFilter(false);
                     startDiscovery(addQuickFound());
                  }
                  else
                  {
                     // fire the find message.
                     broadcastFindingMessage();
                     // The filter list is wrapped in a further ListElem so that it reaches
                     // GetFilteredDevices as one argument. An empty result leads to a "not found
                     // on server" message followed by discovery.
                     try
                     {
                        // check to see if device is in category
                        if(((ListElem)_conduit.callRule("GetFilteredDevices", new ListElem().add(getFilterParameters()))).getNumChildren() ==  0)
                        {
                           eventOccurred(FindByAddress.this, MessageFormat.format(VisualProxy._labels.getString("QuickFindNotFoundWith"),
                                  new Object[] { getSearchText(), VisualProxy._labels.getString("QuickFindServer") }), 7);
                           broadcastFindingNetworkMessage();
                           // The device is not in there: filter on this address first...
                           superSetFilter(false);
                           // ...Then do discovery.
                           // When the task does complete, back in event(), the found devices are reported.
                           startDiscovery(addQuickFound());
                        }
                        else
                        {
                           // The device is already known. If quick-found addresses are kept, the
                           // address is still added to the discovery configuration with the
                           // current community names, and addToConfiguration skips it when an
                           // identical entry exists.
                           if(addQuickFound())
                           {
                              MapElem spec = new MapElem();
                              spec.addChild("readCommunityName", new StringElem(_readCommunityName));
                              spec.addChild("writeCommunityName", new StringElem(_writeCommunityName));
                              spec.addChild("address", new StringElem(document.getValidatedTextForIP()));
                              addToConfiguration(spec);
                           }
                           // device is already in the category, just set filter text.
                           superSetFilter(true);
                        }
                     }
                     // if for some reason this doesn't work, then disable the address panel until it
                     // can be reenabled.
                     catch(RuleException e)
                     {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                           public void run()
                           {
                              setEnabled(false);
                           }
                        });
                     }
                  }
               }
               else
               {
                  // fire the find message.
                  superBroadcastFindingMessage();
                  // filter without running discovery
                  superSetFilter(true);
               }
            }});
      }
      // getText(int, int) declares a BadLocationException
      catch(BadLocationException e)
      {
      }
   }

   //---------------------------------------------------------------------------------
   protected void setPullDownSize(int size)
   {
      super.setPullDownSize(size);
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
            // Entries are removed from the end, where onFind leaves the least recently entered
            // addresses, until the list fits a reduced size. This runs on the Swing thread because
            // it edits the model.
            while(model.getSize() > _pulldownSize)
            {
               model.removeElement(model.getElementAt(model.getSize() - 1));
            }
         }
      });
   }

   //---------------------------------------------------------------------------------
   protected boolean shouldEnableFind()
   {
      JTextField field = (JTextField)_address.getEditor().getEditorComponent();
      // Any non-empty text counts here, unlike the document listener, which also requires changed
      // text that is a valid host name or IP.
      return ((field.getDocument().getLength()) > 0);
   }

   //---------------------------------------------------------------------------------
   /**
    * Returns whether addresses found by quick find should be added to the discovery configuration.
    * Returns true by default
    * @return the stored MarkVision.AddQuickFound setting, or true if it can't be read
    */
    protected boolean addQuickFound()
    {
        // The result is true when the MarkVision/AddQuickFound setting is absent or the rule call
        // fails.
        boolean returnValue = true;
        try
        {
           // The global persistent data name is read again rather than taken from
           // _persistentGlobalData, which is set only for users with the discovery privilege.
           String persistentGlobalData = (_conduit.callRule("GetPersistentData", new ListElem().add("global"))).stringValue();
           try
           {
              returnValue = _conduit.callMethod(persistentGlobalData, "getData",
                              new ListElem().add("MarkVision").add("AddQuickFound")).booleanValue();
           }
           catch(MethodException e)
           {
           }
        }
        // connection lost
        catch(RuleException e)
        {
          e.printStackTrace();
        }
        return returnValue;
    }
    
    protected boolean addToConfiguration(MapElem newEntry)
    {
        boolean success = true;
        try
        {
            MapElem configInfo;
            try
            {
                // The current discovery configuration is read so the new address can be appended
                // and the whole map written back with Set.
                configInfo = (MapElem)_conduit.callRule("CallService",
                    new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get")));
            }
            // no configuration could be read, start from a default IP configuration
            catch(RuleException e)
            {
                configInfo = new MapElem();
                MapElem iPData = new MapElem();
                MapElem iPEntry = new MapElem();
                ListElem methods = new ListElem();
                methods.add("IP Unicast");
                ListElem adapterTypes = new ListElem();
                adapterTypes.add("Dranotia");
                adapterTypes.add("Generic SNMP");
                iPEntry.addChild("methods", methods);
                iPEntry.addChild("adapter types", adapterTypes);
                iPData.addChild("IP", iPEntry);
                configInfo.addChild("data", iPData);
            }
            ListElem addresses;
            // add list of addresses
            try
            {
               MapElem iPEntry = (MapElem)configInfo.getChild("data").getChild("IP");
               try
               {
                  addresses = (ListElem)iPEntry.getChild("include addresses");
               }
               // thrown if there is an IP discoverer but no "addresses"
               catch(NoSuchElementException e)
               {
                  addresses = new ListElem();
                  iPEntry.addChild("include addresses", addresses);
               }
            }
            // thrown if there is no IP discoverer
            catch(NoSuchElementException e)
            {
               // When there is no IP entry, a new one holding only "include addresses" is added
               // under "data".
               addresses = new ListElem();
               MapElem iPData = new MapElem();
               iPData.addChild("include addresses", addresses);
               configInfo.getChild("data").addChild("IP", iPData);
            }
            boolean duplicate = false;
            for(ElementIterator iter = addresses.iterator(); iter.hasNext();)
            {
                MapElem old = (MapElem)iter.next();
                try
                {
                    // A duplicate needs the same address and both community names. The same
                    // address with other names is added as a separate entry.
                    if(old.getChild("address").equals(newEntry.getChild("address")) &&
                       old.getChild("readCommunityName").equals(newEntry.getChild("readCommunityName")) &&
                       old.getChild("writeCommunityName").equals(newEntry.getChild("writeCommunityName")))
                    {
                        duplicate = true;
                    }
                }
                // old one did not have an address and/or community name
                catch(NoSuchElementException e)
                {
                }
            }
            // The configuration is written back only when something was added, so repeated finds
            // of the same address do not call Set.
            if(!duplicate)
            {
                addresses.add(newEntry);
                _conduit.callRule("CallService",
                    new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Set").add(configInfo)));
            }
            return success;
        }
        // connection lost
        catch(RuleException e)
        {
            // Only a failed Set reaches this point. A failed Get falls back to the default map
            // instead.
            success = false;
        }
        return success;
    }

   //---------------------------------------------------------------------------------
   protected void startDiscovery(final boolean addDiscoveredElements)
   {
      // The combo box is disabled at once on the caller's thread so that no second find starts
      // while this one is being set up. A "running" status from the service re-enables it in
      // event(), and a discovery that fails to start re-enables it below.
      _address.setEnabled(false);
      _conduit.post(new Runnable()
      {
         public void run()
         {
            final AddressDocument document = (AddressDocument)((JTextField)_address.getEditor().getEditorComponent()).getDocument();
            // if the document is not a valid IP address AND not a valid hostname, don't do anything
            if(document.isValidIP() || document.isValidHostName())
            {
               try
               {
                  // get the address text
                  String addressText = document.getText(0, document.getLength());

                  //Let the user know that discovery is starting...
                  eventOccurred(FindByAddress.this, VisualProxy._labels.getString("StartingDiscovery") + ": " + addressText, 7);

                  // get the community names for this address
                  MapElem data = new MapElem();
                  data.addChild("readCommunityName", new StringElem(_readCommunityName));
                  data.addChild("writeCommunityName", new StringElem(_writeCommunityName));
                  data.addChild("address", new StringElem(document.getValidatedTextForIP()));

                  String discoveryType;
                  boolean success = true;
                  
                  // "specified" adds the address to the stored configuration first. If that write
                  // fails, no task is started.
                  if(addDiscoveredElements)
                  {
                      discoveryType = "specified";
                      success = addToConfiguration(data);                     
                      if(!success)
                      {
                          // Nothing was counted or observed for this address yet; only the combo box
                          // disabled above is given back.
                          SwingUtilities.invokeLater(new Runnable()
                          {
                              public void run()
                              {
                                  _address.setEnabled(isEnabled());
                              }
                          });
                          //Discovery failed, show the message in the text field
                          eventOccurred(FindByAddress.this, VisualProxy._labels.getString("DiscoveryFailed") + ": " + addressText, 5);
                      }
                  }
                  else
                  {
                      discoveryType = "session-based";
                  }
                  if(success)
                  {
                      try
                      {
                         // configure a ListElem only set to discover from a single address
                         ListElem addresses = new ListElem();
                         // The task's own configuration lists only this address for IP Unicast
                         // with both adapter types, independent of the stored configuration.
                         addresses.add(data);
                         MapElem config = new MapElem();
                         MapElem iPData = new MapElem();
                         config.addChild("IP", iPData);
                         ListElem methods = new ListElem();
                         methods.add("IP Unicast");
                         iPData.addChild("methods", methods);
                         ListElem adapterTypes = new ListElem();
                         adapterTypes.add("Dranotia");
                         adapterTypes.add("Generic SNMP");
                         iPData.addChild("adapter types", adapterTypes);
                         iPData.addChild("include addresses", addresses);
      
                         // If the discoveries are not yet observed
                         if(_discoveries == 0)
                         {
                            // ...set an observer on the discover service to inform when task is complete.
                            _conduit.addObserver("discoveryService", "taskStatus", FindByAddress.this);
      
                            // Signal to PanelContainer that discovery operation is beginning
                            eventOccurred(FindByAddress.this, new String(), 11);
                         }
                         // The observer is added only for the first outstanding discovery. The
                         // count is raised before the rule calls, so a RuleException below can
                         // undo it. An AddObserverException is thrown before the increment, so
                         // that path leaves the count unchanged.
                         _discoveries++;
      
                         // configure and startup the discovery
                         // get unique id for this map
                         StringElem taskID = (StringElem)_conduit.callRule("CallService",
                                                                           new ListElem().add("Discovery").add("GetUniqueId").add(new ListElem().add("MDID")));
      
                         MapElem task = new MapElem();
                         // The type chosen above is reused here, and the task id comes from the
                         // service's GetUniqueId call.
                         task.addChild("type", new StringElem(discoveryType));
                         task.addChild("taskId", taskID);
                         task.addChild("data", config);
      
                         _conduit.callRule("CallService",
                                           new ListElem().add("Discovery").add("Control").add(new ListElem().add("run").add(task)));
                      }
                      // the task didn't start: undo the count and remove the observer once no discoveries are left
                      catch(RuleException e)
                      {
                         _discoveries--;
                         if (_discoveries == 0)
                         {
                            _conduit.removeObserver("discoveryService", "taskStatus", FindByAddress.this, new RemoveObserverAdapter());
                            // clear out text field
                            eventOccurred(FindByAddress.this, new String(), 12);
                         }
                         SwingUtilities.invokeLater(new Runnable()
                         {
                            public void run()
                            {
                               _address.setEnabled(isEnabled());
                            }
                         });
                         //Discovery failed, show the message in the text field
                         eventOccurred(FindByAddress.this, VisualProxy._labels.getString("DiscoveryFailed") + ": " + addressText, 5);
                      }
                      catch(AddObserverException e)
                      {
                         SwingUtilities.invokeLater(new Runnable()
                         {
                            public void run()
                            {
                               _address.setEnabled(isEnabled());
                            }
                         });
                         //Discovery failed, show the message in the text field
                         eventOccurred(FindByAddress.this, VisualProxy._labels.getString("DiscoveryFailed") + ": " + addressText, 5);
                      }
                   }
               }
               catch(BadLocationException e)
               {
               }
            }
         }
      });
   }

   //---------------------------------------------------------------------------------
   /**
    * Simply passes setFilter down to the superclass. Used for calling setFilter from a
    * runnable when the user clicks on the find button.
    * @param changeText Determines whether the Status Text Label's text is changed if setFilter is successful
    */
   protected void superSetFilter(boolean changeText)
   {
      super.setFilter(changeText);
   }

   //---------------------------------------------------------------------------------
   /**
    * Simply passes broadcastFindingMessage down to the superclass. Used for calling
    * broadcastFindingMessage from inside the runnable, without copying in the code for
    * it.
    */
   protected void superBroadcastFindingMessage()
   {
      // This calls the inherited message, bypassing this class's override that names the server as
      // the place searched.
      super.broadcastFindingMessage();
   }

//---------------------------------------------------------------------------------
//
// Constructors
//
//---------------------------------------------------------------------------------

   /**
    * Constructor
    * @param conduit  OutputConduit - connection to MarkVision
    */
   public FindByAddress(OutputConduit conduit)
   {
      super(conduit);
   }


//---------------------------------------------------------------------------------
//
// Data Members
//
//---------------------------------------------------------------------------------

   /**
    * The name of the persistentGlobalData element, used to determine community
    * names specific to this class.
    */
   String _persistentGlobalData;
   /**
    * The describing label for the "Address" JComboBox.
    */
   WrappedLabel _addressLabel;
   /**
    * List the user can select from or type an address
    */
   JComboBox _address;
   /**
    * Number of discoveries started whose completion has not been observed yet. The
    * discovery service observer is only removed when this drops back to zero.
    */
   int _discoveries = 0;
   /**
    * The read community name sent when discovery is run.
    *    Defaults to "public"
    */
   String _readCommunityName = DEFAULT_READCOMMUNITYNAME;
   static final String DEFAULT_READCOMMUNITYNAME = "public";
   /**
    * The write community name sent when discovery is run.
    *    Defaults to "public"
    */
   String _writeCommunityName = DEFAULT_WRITECOMMUNITYNAME;
   static final String DEFAULT_WRITECOMMUNITYNAME = "public";

   /**
    * Does the user have the privilege to run discoveries from quick find?
    */
   boolean _hasDiscoveryPrivilege;


}
