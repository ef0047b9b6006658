package com.dranotia.clientui.device.find;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base of the find panels: a data entry panel given by the subclass and a Find button. A find
 * narrows the devices of the root folder to those matching getFilterParameters() through a temp
 * folder, and tells the device list with event 1 ("rootFolder;<temp folder>").
 */
public abstract class FindByFilter extends MVPanel implements EventListener
{
   /** The folder a find searches: every device the server knows. */
   static final String ROOT_FOLDER = "rootFolder";
   static final int DEFAULT_PULLDOWN_SIZE = 10;

   /** The user's persistent data object, where subclasses remember their entries. */
   String _persistentData;
   /** The temp folder holding the devices of the last find, or null before the first find. */
   String _filteredFolder;
   /** The number of remembered entries in the pull-down list. */
   int _pulldownSize = DEFAULT_PULLDOWN_SIZE;

   JButton _findButton;

   public FindByFilter(OutputConduit conduit)
   {
      super(conduit);
      setLayout(new BorderLayout(5, 5));
      setBackground(Color.white);
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      add(getDataEntryPanel(), BorderLayout.CENTER);

      _findButton = new JButton(VisualProxy._labels.getString("Find"));
      _findButton.getAccessibleContext().setAccessibleName("FindButton");
      _findButton.setEnabled(false);
      _findButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onFind();
         }
      });
      JPanel buttonPanel = new JPanel(new BorderLayout());
      buttonPanel.setBackground(Color.white);
      buttonPanel.add(_findButton, BorderLayout.NORTH);
      add(buttonPanel, BorderLayout.EAST);
   }

   /**
    * Finds nothing of its own; subclasses hear the events they observe.
    */
   public void event(String objName, String eventName, Element data)
   {
   }

   /**
    * Reads the id of the user's persistent data. Without it nothing can be remembered.
    */
   public void initialize()
   {
      try
      {
         _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
      }
      catch (OutputConduitException e)
      {
         _persistentData = null;
      }
   }

   public void setEnabled(boolean b)
   {
      super.setEnabled(b);
      _findButton.setEnabled(b && shouldEnableFind());
   }

   /**
    * Destroys the temp folder of the last find.
    */
   public void shutDown()
   {
      super.shutDown();
      if (_filteredFolder != null)
      {
         _conduit.callRule("DestroyTempFolder", new ListElem().add(_filteredFolder), new RuleAdapter());
         _filteredFolder = null;
      }
   }

   /**
    * Enables the Find button, only while the panel itself is enabled.
    */
   public void enableFind(final boolean b)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _findButton.setEnabled(b && isEnabled());
         }
      });
   }

   protected void setPullDownSize(int size)
   {
      _pulldownSize = size;
   }

   /**
    * Tells that a find has started.
    */
   protected void broadcastFindingMessage()
   {
      eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString("FindingX"), new Object[]
         {
            getFindString()
         }), 7);
   }

   /**
    * Narrows the device list to the devices matching getFilterParameters(): the first find
    * creates the temp folder over the root folder, later finds change its filter. The list is
    * told with event 1. With changeText, the number of devices found is shown (event 7).
    */
   protected void setFilter(boolean changeText)
   {
      try
      {
         ListElem filter = getFilterParameters();
         if (_filteredFolder == null)
         {
            MapElem params = new MapElem();
            params.addChild("filter", filter);
            params.addChild("folder", new StringElem(ROOT_FOLDER));
            _filteredFolder = _conduit.callRule("CreateTempFolder", new ListElem().add(params)).stringValue();
         }
         else
         {
            _conduit.callMethod(_filteredFolder, "setFilter", new ListElem().add(filter));
         }
         final String target = ROOT_FOLDER + ";" + _filteredFolder;
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               eventOccurred(FindByFilter.this, target, 1);
            }
         });
         if (changeText)
         {
            int count = _conduit.callMethod(_filteredFolder, "getDeviceCount").intValue();
            eventOccurred(this, MessageFormat.format(VisualProxy._labels.getString(count != 0 ? "FoundXDevicesWithY" : "NoDevicesFoundWithX"),
                                                     count != 0 ? new Object[] {String.valueOf(count), getFindString()}
                                                                : new Object[] {getFindString()}), 7);
         }
      }
      // the server can't search: keep the panel disabled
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
   }

   /** The panel in which the user enters what to find. */
   protected abstract JComponent getDataEntryPanel();

   /** The text entered. */
   protected abstract String getSearchText();

   /** What is being found, as shown in messages. */
   protected abstract String getFindString();

   /** The filter terms (postfix) that the found devices match. */
   protected abstract ListElem getFilterParameters();

   /** Runs a find; called by the Find button. */
   protected abstract void onFind();

   /** Whether the entry allows a find. */
   protected abstract boolean shouldEnableFind();
}
