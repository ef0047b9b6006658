package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MDTextField;

import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Shows one community name for a target, or for several targets separated by ";". A "--" label is
 * shown until initialize runs, then it is replaced by a text field or filled in as read-only text.
 */
public class CommunityNamePanel extends MVPanel implements DocumentListener
{
  String _target;
  JTextField _communityName;
  boolean _readonly;


  public void changedUpdate(DocumentEvent ev)
  {
    // synchronize writes only when this flag is set, so every edit has to pass through here.
    _communityName.putClientProperty("Changed", new Boolean(true));

    // let the container know that the user has changed something
    eventOccurred(this, new String(), 2);
  }


  public String getTitle()
  {
    return toString();
  }


  public void initialize()
  {
    try
    {
      // With several targets no current value is read, so the field starts empty and no single
      // device value is shown.
      if (_target.indexOf(";") != -1)
      {
        boolean readonly = _readonly;
        StringTokenizer tokenizer = new StringTokenizer(_target, ";");
        // The loop stops at the first target with a family ID >= 0, so one such target makes the
        // whole panel read-only. If _readonly is already true, no data is requested.
        while (tokenizer.hasMoreTokens() && !readonly)
        {
          String target = tokenizer.nextToken();
          // A family ID >= 0 means that the community name is not configurable.
          readonly = _conduit.getData(target + ".familyId").intValue() >= 0;
        }

        if (readonly)
        {
          // the community name is not configurable
          SwingUtilities.invokeLater
          (
            new Runnable()
            {
              public void run()
              {
                ((JLabel)getComponent(0)).setText(VisualProxy._labels.getString("NotConfigurable"));
                getComponent(0).setFont(ControlFactory.INDETERMINATE_FONT);

                // the size of the component may have changed. Make sure it is laid out
                // appropriately
                revalidate();
                repaint();

                eventOccurred(CommunityNamePanel.this, new String(), 10);
              }
            }
          );
        }
        else
        {
          _communityName = new MDTextField(15);
          _communityName.setDocument(new LimitInputCharactersDocument(25));

          // remove the indeterminacy introduced by the control property change of the document.
          ((MDTextField)_communityName).clearState();
          // The listener is added after the document is set up, so building the field does not
          // mark it Changed.
          _communityName.getDocument().addDocumentListener(this);

          SwingUtilities.invokeLater
          (
            new Runnable()
            {
              public void run()
              {
                // This drops the "--" placeholder. From here on component 0 is the text field, and
                // toString reads _communityName instead of the label.
                removeAll();
                add(_communityName, BorderLayout.CENTER);
                // the size of the component will have changed. Make sure it is laid out
                // appropriately
                revalidate();
                repaint();

                // The panel is marked editable only once the field is actually in place on the
                // event thread.
                putClientProperty("Editable", new Boolean(true));
                eventOccurred(CommunityNamePanel.this, new String(), 10);
              }
            }
          );
        }
      }
      else
      {
        // read the current value of the community name
        final String communityName = _conduit.getData(_target + ".configuration.readCommunityName").stringValue();

        // The value is read before this check, so a failed read leaves the placeholder shown even
        // for a read-only target.
        if ((_readonly == true) ||
            ((_conduit.getData(_target + ".familyId").intValue() >= 0)))
        {
          // the community name is not configurable, so only display it
          SwingUtilities.invokeLater
          (
            new Runnable()
            {
              public void run()
              {
                ((JLabel)getComponent(0)).setText(communityName);

                // the size of the component may have changed. Make sure it is laid out
                // appropriately
                revalidate();
                repaint();

                eventOccurred(CommunityNamePanel.this, new String(), 10);
              }
            }
          );
        }
        else
        {
          _communityName = new JTextField(15);
          _communityName.setDocument(new LimitInputCharactersDocument(25));
          _communityName.setText(communityName);
          // The listener is added after setText, so loading the current value does not mark the
          // field Changed and cause a write on the next synchronize.
          _communityName.getDocument().addDocumentListener(this);

          SwingUtilities.invokeLater
          (
            new Runnable()
            {
              public void run()
              {
                removeAll();
                add(_communityName, BorderLayout.CENTER);
                // the size of the component will have changed. Make sure it is laid out
                // appropriately
                revalidate();
                repaint();

                putClientProperty("Editable", new Boolean(true));
                eventOccurred(CommunityNamePanel.this, new String(), 10);
              }
            }
          );
        }
      }
    }
    catch (GetDataException gde)
    {
      // The placeholder stays and Editable stays false, but event 10 is still sent so the
      // container does not wait forever.
      SwingUtilities.invokeLater
      (
        new Runnable()
        {
          public void run()
          {
            // report the initialization even though the data could not be read
            eventOccurred(CommunityNamePanel.this, new String(), 10);
          }
        }
      );
    }
  }


  public void insertUpdate(DocumentEvent ev)
  {
    // Inserts and removals both count as a change.
    changedUpdate(ev);
  }


  public void removeUpdate(DocumentEvent ev)
  {
    changedUpdate(ev);
  }


  public void setBackground(Color color)
  {
    super.setBackground(color);
    for (int i = 0; i < getComponentCount(); i++)
    {
      getComponent(i).setBackground(color);
    }
  }


  public void setEnabled(boolean state)
  {
    super.setEnabled(state);
    for (int i = 0; i < getComponentCount(); i++)
    {
      getComponent(i).setEnabled(state);
    }
  }


  /**
   * Sets the font of this panel and its components, keeping italic components italic.
   */
  public void setFont(Font font)
  {
    super.setFont(font);
    for (int i = 0; i < getComponentCount(); i++)
    {
      Component component = getComponent(i);
      component.setFont
      (
        ((component.getFont() != null) && (component.getFont().isItalic())) ?
          new Font(font.getName(), Font.ITALIC, font.getSize()) :
          font
      );
    }
  }


  public void setForeground(Color color)
  {
    super.setForeground(color);
    for (int i = 0; i < getComponentCount(); i++)
    {
      getComponent(i).setForeground(color);
    }
  }


  public void synchronize(SynchronizationListener listener)
  {
    // The monitor is created even when nothing changed, so finalCall is always issued.
    SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);

    // only set data if the community name has changed
    if ((_communityName != null) &&
        (_communityName.getClientProperty("Changed") != null))
    {
      // The flag is cleared before sending, so any edit made during the send marks the field
      // again.
      _communityName.putClientProperty("Changed", null);

      StringTokenizer tokenizer = new StringTokenizer(_target, ";");
      Hashtable data = new Hashtable(tokenizer.countTokens());

      while (tokenizer.hasMoreTokens())
      {
        // Every target gets the same text. Duplicate target tokens collapse into one key, which is
        // why the call count uses data.size().
        data.put(tokenizer.nextToken() + ".configuration.readCommunityName",
                 new StringElem(_communityName.getText()));
      }

      // one call for each target attribute
      monitor.incrementCalls(data.size());

      // send the data
      _conduit.setData(data, monitor);
    }

    // let the monitor know that all the calls have been made
    monitor.finalCall();

    // let the listeners know that the synchronization is complete
    eventOccurred(this, new String(), 3);
  }


  public String toString()
  {
    // Before initialize, or when read-only, this returns the label text, which is "--", the value,
    // or the not-configurable message.
    return (_communityName != null ? _communityName.getText() : ((JLabel)getComponent(0)).getText());
  }


  public CommunityNamePanel(OutputConduit conduit, Hashtable params)
  {
    super(conduit);

    this._target = (String)params.get("Target");
    // Both "Target" and "ReadOnly" must be present. A missing "ReadOnly" throws a
    // NullPointerException here.
    this._readonly = ((Boolean)params.get("ReadOnly")).booleanValue();

    setLayout(new BorderLayout());
    setBackground(Color.white);

    // put placeholder text there for now that will be replaced later
    JLabel dummy = new JLabel("--");
    dummy.setVerticalAlignment(JLabel.TOP);
    add(dummy, BorderLayout.CENTER);

    // call this non-editable until the async thread updates it
    putClientProperty("Editable", new Boolean(false));
  }
}
