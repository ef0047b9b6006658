/*
 * A panel of radio buttons over a list lets the user pick all printers, some devices or some
 * folders, and reports the pick as a selection string. initialize fetches the device ids, their
 * names and the folder tree through the conduit, then hands the entries to the Swing thread with
 * invokeLater. Until then, a selection given to refresh is held in _pending and shown once loading
 * ends. _adjusting is set around every change the panel makes to its own controls, so only the
 * user's changes go out as events 0 and 2.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Chooses the printers a database page works on: all printers, chosen devices, or (unless the
 * "FolderSelection" parameter is false) chosen folders. Only devices that meet the "Capability"
 * filter are offered. Each choice goes out as event 0: "all", the chosen ids joined by ";", or
 * empty; refresh(selection) shows a saved selection.
 */
public class PrinterSelectionPanel extends MVPanel implements ActionListener, ListSelectionListener
{
  /**
   * Id of the top folder: the folder tree and the device filter start from it, and a selection
   * that contains it is shown as a folder selection.
   */
  static final String ROOT_FOLDER = "rootFolder";

  /** One device or folder of the list: its id and the name shown. */
  static class Entry
  {
    final String id;
    final String name;

    Entry(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    public String toString()
    {
      return name;
    }
  }

  /**
   * Filter tokens separated by newlines; null or "true\n" means every device is offered.
   */
  String _capability;
  boolean _folderSelection = true;

  JRadioButton _allButton = new JRadioButton(VisualProxy._labels.getString("AllPrinters"));
  JRadioButton _devicesButton = new JRadioButton(VisualProxy._labels.getString("SelectedPrinters"));
  JRadioButton _foldersButton = new JRadioButton(VisualProxy._labels.getString("SelectedFolders"));
  DefaultListModel _model = new DefaultListModel();
  JList _list = new JList(_model);

  /**
   * The list entries, replaced together on the Swing thread when loading ends and empty until
   * then.
   */
  Vector _devices = new Vector();
  Vector _folders = new Vector();
  boolean _loaded = false;
  /** A selection to show once the entries are loaded. */
  String _pending;
  /** True while the panel changes the controls itself, so no choice is reported. */
  boolean _adjusting = false;

  public PrinterSelectionPanel(OutputConduit conduit, HashMap params)
  {
    super(conduit);
    // When present, Capability must be a String and FolderSelection a Boolean, or these casts
    // throw ClassCastException.
    _capability = (String)params.get("Capability");
    if (params.get("FolderSelection") != null)
      _folderSelection = ((Boolean)params.get("FolderSelection")).booleanValue();

    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    JPanel buttons = new JPanel(new GridLayout(0, 1));
    buttons.setOpaque(false);
    ButtonGroup group = new ButtonGroup();
    // Without folder selection, the folders button is left out of the panel and the group, so it
    // is never selected and fillList always shows devices.
    JRadioButton[] all = _folderSelection ? new JRadioButton[]{_allButton, _devicesButton, _foldersButton}
                                          : new JRadioButton[]{_allButton, _devicesButton};
    for (int i = 0; i < all.length; i++)
    {
      all[i].setOpaque(false);
      all[i].addActionListener(this);
      group.add(all[i]);
      buttons.add(all[i]);
    }
    _devicesButton.setSelected(true);
    add(buttons, BorderLayout.NORTH);
    _list.getAccessibleContext().setAccessibleName("PrinterSelectionList");
    _list.setVisibleRowCount(8);
    _list.addListSelectionListener(this);
    add(new JScrollPane(_list), BorderLayout.CENTER);
  }

  /** Loads the capable devices and the folders with their names. */
  public void initialize()
  {
    try
    {
      ListElem devices;
      // With a filter, the devices come from a temporary folder built from the filter tokens over
      // the root folder; for example, a _capability of "a\nb\n" gives the filter [a, b].
      if (_capability == null || _capability.equals("true\n"))
        devices = (ListElem)_conduit.callMethod(ROOT_FOLDER, "getDevices");
      else
      {
        ListElem filter = new ListElem();
        StringTokenizer st = new StringTokenizer(_capability, "\n");
        while (st.hasMoreTokens())
          filter.add(st.nextToken());
        MapElem arg = new MapElem();
        arg.addChild("filter", filter);
        arg.addChild("folder", new StringElem(ROOT_FOLDER));
        String capable = _conduit.callRule("CreateTempFolder", new ListElem().add(arg)).stringValue();
        try
        {
          devices = (ListElem)_conduit.callMethod(capable, "getDevices");
        }
        finally
        {
          // The temporary folder is destroyed even if reading its devices fails.
          _conduit.callRule("DestroyTempFolder", new ListElem().add(capable));
        }
      }
      final Vector deviceEntries = new Vector();
      String[] paths = new String[devices.getNumChildren()];
      for (int i = 0; i < paths.length; i++)
        paths[i] = devices.getChild(i).stringValue() + ".getName";
      // All the names come in one getData call keyed by paths such as dev1.getName; with no
      // devices, the call is skipped.
      Hashtable names = paths.length > 0 ? _conduit.getData(paths) : new Hashtable();
      for (int i = 0; i < paths.length; i++)
        deviceEntries.add(new Entry(devices.getChild(i).stringValue(), ((Element)names.get(paths[i])).stringValue()));

      final Vector folderEntries = new Vector();
      if (_folderSelection)
        addFolders(folderEntries, ROOT_FOLDER, "");

      // The entry vectors and flags change only on the Swing thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _devices = deviceEntries;
          _folders = folderEntries;
          _loaded = true;
          // Without a selection to show nothing is reported: the page may be setting its own.
          if (_pending != null)
            showSelection(_pending);
          else
          {
            _adjusting = true;
            fillList();
            _adjusting = false;
          }
          _pending = null;
        }
      });
    }
    catch (OutputConduitException e)
    {
      // A failed load is reported as event 5 with the error message; _loaded stays false, so
      // selections keep waiting in _pending.
      eventOccurred(this, e.getMessage(), 5);
    }
  }

  /** Adds the folder and the folders below it, each indented under its parent. */
  void addFolders(Vector entries, String folder, String indent) throws OutputConduitException
  {
    // Depth-first with parents before children, each level indented four more spaces: a root named
    // Top with a child Lab lists "Top", then "    Lab".
    entries.add(new Entry(folder, indent + _conduit.callMethod(folder, "getName").stringValue()));
    for (ElementIterator it = _conduit.callMethod(folder, "getFolders").iterator(); it.hasNext();)
      addFolders(entries, it.next().stringValue(), indent + "    ");
  }

  /** Shows a saved selection ("all", ids joined by ";", or empty) and reports it as event 0. */
  public void refresh(Object selection)
  {
    if (!(selection instanceof String))
    {
      super.refresh(selection);
      return;
    }
    // Before loading ends, only the latest selection is kept; the load's completion shows it.
    if (_loaded)
      showSelection((String)selection);
    else
      _pending = (String)selection;
  }

  public void refresh()
  {
    // The current choice is saved in _pending, so when initialize completes again it shows the
    // same selection.
    if (_loaded)
      _pending = getSelection();
    super.refresh();
  }

  void showSelection(String selection)
  {
    _adjusting = true;
    // A selection counts as a folder selection only when it contains the root folder id and
    // folders are offered, so "rootFolder;f2" selects the folders button; any other string that
    // isn't "all" selects devices.
    if (selection.equals("all"))
      _allButton.setSelected(true);
    else if (selection.indexOf(ROOT_FOLDER) != -1 && _folderSelection)
      _foldersButton.setSelected(true);
    else
      _devicesButton.setSelected(true);
    fillList();
    Vector ids = new Vector();
    StringTokenizer st = new StringTokenizer(selection, ";");
    while (st.hasMoreTokens())
      ids.add(st.nextToken());
    // Ids in the string that aren't in the list are ignored.
    for (int i = 0; i < _model.size(); i++)
      if (ids.contains(((Entry)_model.get(i)).id))
        _list.addSelectionInterval(i, i);
    _adjusting = false;
    // Reported once here, as event 0 only, after _adjusting is cleared.
    eventOccurred(this, getSelection(), 0);
  }

  /** Lists the devices or the folders, as the chosen button says. */
  void fillList()
  {
    _model.clear();
    // Clearing the model drops the list's selection, so switching buttons starts with nothing
    // chosen.
    Vector entries = _foldersButton.isSelected() ? _folders : _devices;
    for (int i = 0; i < entries.size(); i++)
      _model.addElement(entries.get(i));
    // The list can be used only when the panel is enabled and "all" isn't chosen.
    _list.setEnabled(isEnabled() && !_allButton.isSelected());
  }

  /** "all", the chosen ids joined by ";", or empty. */
  String getSelection()
  {
    if (_allButton.isSelected())
      return new String("all");
    StringBuffer sb = new StringBuffer();
    // Chosen entries come in list order, so choosing devices d1 and d3 gives "d1;d3"; choosing
    // nothing gives an empty string.
    Object[] chosen = _list.getSelectedValues();
    for (int i = 0; i < chosen.length; i++)
      sb.append(i > 0 ? ";" : "").append(((Entry)chosen[i]).id);
    return sb.toString();
  }

  void choiceChanged()
  {
    if (_adjusting)
      return;
    eventOccurred(this, getSelection(), 0);
    // Each user change sends event 0 with the selection, then event 2 with an empty string.
    eventOccurred(this, new String(), 2);
  }

  public void actionPerformed(ActionEvent e)
  {
    // Refilling fires list selection events, which _adjusting mutes; one event pair then goes out
    // for the new button.
    _adjusting = true;
    fillList();
    _adjusting = false;
    choiceChanged();
  }

  public void valueChanged(ListSelectionEvent e)
  {
    // Events during a drag are skipped, so only the settled selection is reported.
    if (!e.getValueIsAdjusting())
      choiceChanged();
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    _allButton.setEnabled(enabled);
    _devicesButton.setEnabled(enabled);
    _foldersButton.setEnabled(enabled);
    // The list stays disabled while "all" is chosen, even when the panel is enabled.
    _list.setEnabled(enabled && !_allButton.isSelected());
  }
}
