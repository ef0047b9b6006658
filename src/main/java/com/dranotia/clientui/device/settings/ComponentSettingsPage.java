package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

/**
 * A page that stacks one visual proxy for each key under settings + ".panels", laid out
 * vertically. It can be rebuilt at any time through refresh.
 */
public class ComponentSettingsPage extends MVPanel
{
  Vector _proxies;
  Hashtable _params;

  boolean _refreshOnSynchronization;

  static
  {
    // The font is derived once, at class load, as a bold copy of the look-and-feel label font.
    TITLE_FONT =
      new Font(UIManager.getFont("Label.font").getName(),
               Font.BOLD,
               UIManager.getFont("Label.font").getSize());
  }


  /**
   * Returns true if this Scrollable component is only one component
   * and that component returns a true value from getScrollableTracksViewportHeight. This
   * method supports this relationship in the case where each page contains only one
   * component that is to be scrolled.
   *
   * @return true if this Scrollable container is only one component and that component returns a true value from getScrollableTracksViewportHeight; false otherwise.
   */
  public boolean getScrollableTracksViewportHeight()
  {
    // Every proxy must implement Scrollable, or this cast fails.
    if (_proxies.size() == 1)
    {
      return ((Scrollable)_proxies.firstElement()).getScrollableTracksViewportHeight();
    }

    return false;
  }


  /**
   * Returns true if all the sub-components of this ComponentSettingsPage return
   * true for getScrollableTracksViewportWidth().
   *
   * @return true if all the sub-components of this ComponentSettingsPage return true for getScrollableTracksViewportWidth().
   */
  public boolean getScrollableTracksViewportWidth()
  {
    Enumeration e = _proxies.elements();
    while (e.hasMoreElements())
    {
      // A single proxy that does not track the width sends the answer to the superclass. With no
      // proxies at all, the result is true.
      if (!((Scrollable)e.nextElement()).getScrollableTracksViewportWidth())
      {
        return super.getScrollableTracksViewportWidth();
      }
    }

    return true;
  }


  public void refresh()
  {
    // A "ConfigResource" parameter overrides _core for the panel keys. The apply and
    // refreshOnSynchronization flags are still always read from _core.
    ConfigResource resource = _params.containsKey("ConfigResource") ?
                              (ConfigResource)_params.get("ConfigResource") :
                              VisualProxy._core;
    String settings = (String)_params.get("Settings");

    // shut-down the existing panels
    Enumeration e = _proxies.elements();
    // The old proxies are shut down before being dropped, because refresh runs both at
    // construction and after each successful synchronization.
    while (e.hasMoreElements())
    {
      ((VisualProxy)e.nextElement()).shutDown();
    }

    _proxies.removeAllElements();
    removeAll();

    // add the new panels
    for (e = resource.getKeys(settings + ".panels"); e.hasMoreElements();)
    {
      String proxySettings =
        settings + ".panels." + (String)e.nextElement();

      // load the panel
      Hashtable params = (Hashtable)_params.clone();
      params.put("Settings", proxySettings);
      MVEventSource proxy =
        _conduit.requestVisualProxy
        (
          resource.getValue(proxySettings + ".proxy"),
          params
        );

      // register for the events of the panel
      proxy.registerForEvent(2, this);
      // Events 3, 9 and 10 are not registered from the child panels.
      proxy.registerForEvent(1, this);
      for (int i = 4; i <= 8; i++)
      {
        proxy.registerForEvent(i, this);
      }
      proxy.registerForEvent(11, this);
      proxy.registerForEvent(12, this);

      // With no title key, the panel gets a plain border and no TitledBorder, so onSynchronize
      // leaves it out of the group name.
      try
      {
        // set the border for this panel
        String title = resource.getValue(proxySettings + ".title");
        // If no translation exists, the raw title is used.
        try  // to translate this title
        {
          title = VisualProxy._labels.getStringWithException(title);
        }
        catch (MissingResourceException mre) {}

        ((JComponent)proxy).setBorder
        (
          BorderFactory.createCompoundBorder
          (
            BorderFactory.createTitledBorder
            (
              BorderFactory.createEmptyBorder(),
              title,
              TitledBorder.LEFT,
              TitledBorder.ABOVE_TOP,
              TITLE_FONT
            ),
            BorderFactory.createEmptyBorder(0, 10, 5, 10)
          )
        );
      }
      catch (MissingResourceException mre)
      {
        // no title to use
        ((JComponent)proxy).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      }

      // add the proxy to the list of proxies in use by this panel
      _proxies.addElement(proxy);
    }

    // lay out the new components vertically
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx =1;
    constraints.gridx = 0;
    constraints.gridy = 0;

    boolean apply;
    try
    {
      // A missing key or any value other than "true" (ignoring case) gives false.
      apply = new Boolean(VisualProxy._core.getValue(settings + ".apply")).booleanValue();
    }
    catch (MissingResourceException mre)
    {
      apply = false;
    }

    String target = (String)_params.get("Target");

    setBackground(Color.white);
    // The multiple-device notice appears only for apply pages with a ";"-separated target, and it
    // pushes the panels down to row 1.
    if (apply &&
        (target.indexOf(";") != -1))
    {
      JLabel label = new JLabel(VisualProxy._labels.getString("MultipleDeviceBlurb"));
      Font font = label.getFont();
      label.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
      label.setBackground(Color.white);

      constraints.insets = new Insets(0, 0, 5, 0);
      constraints.weighty = 0;
      add(label, constraints);

      constraints.insets = new Insets(0, 0, 0, 0);
      constraints.gridy = 1;
    }

    e = _proxies.elements();
    while (e.hasMoreElements())
    {
      JComponent element = (JComponent)e.nextElement();

      // if the component is the last element or it is a settings table, stretch out
      // vertically
      constraints.weighty =
        ((e.hasMoreElements()) && !(element instanceof SettingsTable)) ?
          0 :
          1;
      add(element, constraints);

      constraints.gridy += 1;
    }

    // let the container know that a new set of components have
    // been added
    revalidate();
    repaint();
    eventOccurred(this, new String(), 3);
  }


  /**
   * Sets all internal components to match the enabled state of this container.
   *
   * @param  enabled  the enabled state of this container and all its sub-components
   */
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    Enumeration e = _proxies.elements();
    while (e.hasMoreElements())
    {
      ((JComponent)e.nextElement()).setEnabled(enabled);
    }
  }


  public void shutDown()
  {
    super.shutDown();
    Enumeration e = _proxies.elements();

    while (e.hasMoreElements())
    {
      ((VisualProxy)e.nextElement()).shutDown();
    }
  }


  /**
   * With refreshOnSynchronization set, only a successful synchronization rebuilds the page. A
   * failure is passed on without any refresh.
   */
  public void synchronize(final SynchronizationListener listener)
  {
    // synchronize the proxies
    SynchronizationListener slistener = null;
    if (_refreshOnSynchronization)
    {
      slistener =
        new SynchronizationListener()
        {
          public void synchronizationFailed(VisualProxy proxy)
          {
            listener.synchronizationFailed(proxy);
          }

          public void synchronizationSucceeded(VisualProxy proxy)
          {
            listener.synchronizationSucceeded(proxy);
            // refresh replaces Swing components, so it runs later on the event thread rather than
            // inside this callback.
            SwingUtilities.invokeLater
            (
              new Runnable()
              {
                public void run()
                {
                  refresh();
                }
              }
            );
          }
        };
    }
    else
    {
      // no need to intercept the completion listener
      slistener = listener;
    }

    onSynchronize(slistener);
  }


  private void onSynchronize(SynchronizationListener listener)
  {
    // determine the name of this group
    String group = "";
    Enumeration e = _proxies.elements();
    while (e.hasMoreElements())
    {
      // Only titled panels carry a CompoundBorder. For example, titles "Network" and "SNMP" give
      // the progress message "...: Network, SNMP".
      Border border = ((JComponent)e.nextElement()).getBorder();
      if (border instanceof CompoundBorder)
      {
        group =
          group +
          (group.length() > 0 ?
             ", " :
             "") +
          ((TitledBorder)((CompoundBorder)border).getOutsideBorder()).getTitle();
      }
    }

    SynchronizationMonitor monitor =
      new SynchronizationMonitor
      (
        this,
        listener,
        VisualProxy._labels.getString("ApplyingSettingsChanges") +
        (group.length() > 0 ?
           ": " + group :
           ""),
        VisualProxy._labels.getString("FinishedApplyingSettingsChanges") +
        (group.length() > 0 ?
           ": " + group :
           ""),
        VisualProxy._labels.getString("ErrorApplyingSettingsChanges") +
        (group.length() > 0 ?
           ": " + group :
           ""),
        false
      );

    for (e = _proxies.elements(); e.hasMoreElements();)
    {
      // The count is raised before each call, so the monitor cannot reach zero early. finalCall
      // after the loop closes the count.
      monitor.incrementCalls();
      ((VisualProxy)e.nextElement()).synchronize(monitor);
    }

    // let the monitor know that all the calls have been made
    monitor.finalCall();

    // let the container know that all the calls have been made
    eventOccurred(this, new String(), 3);
  }


  public ComponentSettingsPage(OutputConduit conduit, Hashtable params)
  {
    super(conduit);

    setLayout(new GridBagLayout());

    _proxies = new Vector(5, 5);
    _params = params;

    try
    {
      _refreshOnSynchronization =
        new Boolean
        (
          VisualProxy._core.getValue
          (
            (String)params.get("Settings") + ".refreshOnSynchronization"
          )
        ).booleanValue();
    }
    catch (MissingResourceException mre)
    {
      _refreshOnSynchronization = false;
    }

    // The fields are set before this call, because refresh reads _params and _proxies.
    refresh();
  }


  static Font TITLE_FONT;
}
