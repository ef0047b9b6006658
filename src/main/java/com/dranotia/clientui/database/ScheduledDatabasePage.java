package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Database page of the JobAccounting service, which the server runs on its schedule. Its run data
 * is the writer data and the printer selection (devices only); applying saves both, then
 * (ApplyListener, OutsideProfileUpdate) adds the chosen devices that lie outside the discovery
 * profile to it.
 */
public class ScheduledDatabasePage extends DatabasePanelWithPS
{
  public ScheduledDatabasePage(OutputConduit conduit)
  {
    super(conduit, "JobAccounting", "true\n");
  }

  public String getTitle()
  {
    return VisualProxy._labels.getString("JobAccounting");
  }

  /** M{writerData (empty with no database), printerSelection: M{typeName, typeData}} */
  public Element getRunData()
  {
    MapElem root = _databaseType.equals(DatabasePanel.DISPLAY_NONE) ? new MapElem() : (MapElem)super.getRunData();
    MapElem selection = new MapElem();
    if (_selectedPrinters.equals("all"))
    {
      selection.addChild("typeName", new StringElem("all"));
      selection.addChild("typeData", NullElem.getInstance());
    }
    else
    {
      selection.addChild("typeName", new StringElem("deviceIdList"));
      ListElem printers = new ListElem();
      StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");
      while (st.hasMoreTokens())
        printers.add(st.nextToken());
      selection.addChild("typeData", printers);
    }
    root.addChild("printerSelection", selection);
    return root;
  }

  public void synchronize(SynchronizationListener listener)
  {
    // ApplyListener and OutsideProfileUpdate report to the listener; an apply from the task window
    // gives none.
    super.synchronize(new ApplyListener(listener != null ? listener : new SynchronizationMonitor(this, null)));
  }

  /** Loads the saved printer selection of the service. */
  protected void onInitialize() throws OutputConduitException
  {
    try
    {
      MapElem arg = new MapElem();
      arg.addChild("name", new StringElem("printerSelection"));
      Element selection = _conduit.callRule("CallService",
                                            new ListElem().add(_service)
                                                          .add("Configure")
                                                          .add(new ListElem().add("Get").add(arg)));
      String printers = "all";
      if (!selection.getChild("typeName").stringValue().equals("all"))
      {
        printers = "";
        for (ElementIterator it = selection.getChild("typeData").iterator(); it.hasNext();)
          printers = printers + (printers.length() > 0 ? ";" : "") + it.next().stringValue();
      }
      _selectedPrinters = printers;
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _printerPanel.refresh(_selectedPrinters);
        }
      });
    }
    catch (ObjectStoreException ose)
    {
      // Nothing saved yet.
    }
  }

  /** Saves the printer selection of the service. */
  protected void onSynchronize(SynchronizationMonitor monitor)
  {
    MapElem request = new MapElem();
    request.addChild("name", new StringElem("printerSelection"));
    request.addChild("data", getRunData().getChild("printerSelection"));
    monitor.incrementCalls();
    _conduit.callRule("CallService",
                      new ListElem().add(_service)
                                    .add("Configure")
                                    .add(new ListElem().add("Set").add(request)),
                      monitor);
  }

  /**
   * Listener that wraps another listener. Failure is forwarded at once. Success is deferred through
   * the conduit so the run data can be checked first.
   */
  class ApplyListener
    implements SynchronizationListener
  {
    private final SynchronizationListener listener;
    
    /** This method is invoked when synchronization fails
     * 
     * @param source the visual proxy that invoked synchronization failed
     */
    public void synchronizationFailed(VisualProxy source) {
      listener.synchronizationFailed(source);
    }
    
    /** This method is invoked when synchronization succeeds
     * 
     * @param source the visual proxy that invoked synchronization succeeded
     */
    public void synchronizationSucceeded(VisualProxy source) {
      // The original source and listener are carried into the posted task.
      _conduit.post(new OutsideProfileUpdate(source, listener));
    }

    ApplyListener(SynchronizationListener listener) {
      this.listener = listener;
    }
  }

  /**
   * Posted task that prepares a device-id selection before reporting success to the wrapped
   * listener.
   */
  class OutsideProfileUpdate
    implements Runnable
  {
    private final VisualProxy proxy;
    
    private final SynchronizationListener listener;
    
    public void run() {
      try {
        Element data = getRunData().getChild("printerSelection");
        // Only a device id list is passed to addDevicesOutsideProfile. Folder and "all"
        // selections go straight to success.
        if (data.getChild("typeName").stringValue().equals("deviceIdList"))
          (new DiscoveryProfileComparator(_conduit)).addDevicesOutsideProfile(data.getChild("typeData"));
        listener.synchronizationSucceeded(proxy);
      } catch (OutputConduitException e) {
        // Any OutputConduitException, including one from getRunData, becomes a failure for the
        // wrapped listener.
        listener.synchronizationFailed(proxy);
      } 
    }

    OutsideProfileUpdate(VisualProxy proxy, SynchronizationListener listener) {
      this.proxy = proxy;
      this.listener = listener;
    }
  }
}
