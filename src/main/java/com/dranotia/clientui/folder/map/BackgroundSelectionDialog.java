/*
 * A modal dialog lets the user pick a map background from the image files the server keeps under
 * the "Maps" directory, or a "None" entry. The constructor builds the list and buttons, then posts
 * a job to the conduit that calls fileStore getDirList and fills the sorted list on the Swing
 * thread, preselecting the current background. Browse lets the user choose JPEG or GIF files and
 * uploads each in chunks through startPutTransaction and putNext, reporting progress through the
 * shared event handler. After the dialog closes, okPressed and getBackgroundGraphic expose the
 * choice.
 */
package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

class BackgroundSelectionDialog extends JDialog implements ListSelectionListener, MVEventSource {

  static String MAP_LOCATION = "Maps";
  /**
   * Built from the localized "None" label wrapped in angle brackets; getBackgroundGraphic maps
   * this entry to an empty path rather than a file under Maps.
   */
  static String BACKGROUND_NONE = new StringBuffer().append("<")
                                       .append(LabelResourceManager.getLabelResource("Label").getString("None"))
                                       .append(">").toString();

  /**
   * Items are bare file names without the "Maps/" prefix; the model is cast to SortedListModel
   * wherever items are added.
   */
  JList<String> _list = new JList<String>(new SortedListModel());
  JButton _okButton;
  /**
   * Set only by onOk, so it stays false when the dialog is closed by Cancel or the window's close
   * box.
   */
  boolean _okPressed = false;
  String _folder,
         _background;
  OutputConduit _conduit;
  MVEventHandler _handler = new MVEventHandler();
  
  /**
   * Defined by MVEventSource
   */
  public boolean eventOccurred(Object src, Object data, int type)
  { return _handler.eventOccurred(src, data, type); }  
  
  
  /**
   * Defined by MVEventSource
   */
  public void registerForEvent(int type, MVEventListener handler)
  { _handler.registerForEvent(type, handler); }

  
  /**
   * Defined by MVEventSource
   */
  public void unregisterForEvent(int type, MVEventListener handler)
  { _handler.unregisterForEvent(type, handler); }


  /**
   * Enables OK on any selection change and nothing disables it again; the constructor detaches
   * this listener while it preselects, so only a later selection enables OK.
   */
  public void valueChanged(ListSelectionEvent e)
  { _okButton.setEnabled(true); }


  protected String getBackgroundGraphic()
  {
   // Needs a selected value, or the equals call throws. Selecting "forest.jpg" yields
   // "Maps/forest.jpg"; selecting the None entry yields "".
   return (_list.getSelectedValue().equals(BACKGROUND_NONE)) ? ""
                                                         : (new StringBuffer().append(MAP_LOCATION).append("/")
                                                                              .append(_list.getSelectedValue()).toString());
  } 
 
 
  protected boolean okPressed()
  { return _okPressed; }


  protected void onBrowse()
  {  
    final LabelResource labelResource = LabelResourceManager.getLabelResource("Label");
    final JFileChooser chooser = new JFileChooser();

    // If the setting cannot be read, the chooser keeps its default starting directory.
    try
    { chooser.setCurrentDirectory(new File(_conduit.getData("LocalSettings.MapDirectory").stringValue())); }
    catch (GetDataException getDataException)
    { }

    chooser.setDialogTitle(labelResource.getString("NewBackground"));

    final FileFilter imageFilter =
      new FileFilter()
      {
        public boolean accept(File file)
        {  
          // Directories are accepted so the user can navigate into them; files pass only by a
          // case-insensitive extension test, so "MAP.JPG" is shown and "map.png" is not.
          if (file.isFile()) 
          {
            String name = file.getName().toLowerCase();

            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif"))
              return true;
            else
              return false;
          }
          else
            return true;
        }

        public String getDescription()
        { return labelResource.getString("JPGAndGIFImages"); }
      };

    // Interact with the user
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setMultiSelectionEnabled(true);
    chooser.addChoosableFileFilter(imageFilter);
    chooser.setFileFilter(imageFilter);
    // With the accept-all filter removed, the image filter is the only choice offered.
    chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
   
    if (chooser.showDialog(this, labelResource.getString("Create")) == JFileChooser.APPROVE_OPTION)
    {  
      Hashtable<String,Element> dirSetting = new Hashtable<String,Element>(1);
      
      // Stores the directory the user ended in, so the next browse starts there; the setData
      // result is handled by a plain adapter.
      dirSetting.put("LocalSettings.MapDirectory", new StringElem(chooser.getCurrentDirectory().getPath()));      
      _conduit.setData(dirSetting, new SetDataAdapter());
      
      final File[] selectedFiles = chooser.getSelectedFiles();

      if (selectedFiles.length > 0)
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Sends event 11 when the upload starts; the matching event 12 is sent from the final
        // Swing callback together with restoring the cursor.
        eventOccurred(this, new String(), 11);
        // The uploads run as a job posted to the conduit, and the list is updated afterwards
        // through invokeLater.
        _conduit.post
        (
          new Runnable()
          {
            public void run()
            {
              // Collects only the names of files whose upload completed without an exception.
              final Vector<String> addedFiles = new Vector<String>(selectedFiles.length, 1); 

              for (int i = 0; i < selectedFiles.length; i++)
              {
                FileInputStream fileIS = null;

                try
                {
                  eventOccurred(BackgroundSelectionDialog.this, new StringBuffer().append(labelResource.getString("UploadingFile")).append(": ")
                                                                                  .append(selectedFiles[i].getName()).toString(), 7);
                  
                  fileIS = new FileInputStream(selectedFiles[i]);

                  MapElem request1 = new MapElem();
                          
                  request1.addChild("fileName", new StringElem((MAP_LOCATION + "/" + selectedFiles[i].getName())));
    
                  // The server answers with a transaction id, which ties the following putNext
                  // calls to this file, and the chunk size to use.
                  Element response1 = _conduit.callMethod("fileStore", "startPutTransaction", (new ListElem()).add(request1));
    
                  Element transactionId = response1.getChild("transactionId");
                  int transferSize = (int)response1.getChild("transferSize").intValue();
                  // fileRemainder counts the bytes still to send and drives the chunk loop below.
                  long total = selectedFiles[i].length(), fileRemainder = total;
                  
                  // Upload the file in chunks of at most transferSize bytes
                  while(fileRemainder > 0)
                  {
                    byte[] data;
    
                    // Example: a 2500-byte file with transferSize 1000 is sent as chunks of 1000,
                    // 1000 and 500 bytes; a zero-length file sends no putNext at all.
                    if (fileRemainder > transferSize)
                    {
                      data = new byte[transferSize];
                      fileRemainder -= transferSize;
                    }
                    else
                    {
                      data = new byte[(int)fileRemainder];
                      fileRemainder = 0;
                    }
                    fileIS.read(data);
                      
                    MapElem request2 = new MapElem();
                    
                    request2.addChild("transactionId", transactionId);
                    request2.addChild("data", new ObjectElem(data));
                      
                    _conduit.callMethod("fileStore", "putNext", (new ListElem()).add(request2));
                  }

                  fileIS.close();
                  // The name is recorded only after every chunk has been sent, so a partial upload
                  // is never added to the list.
                  addedFiles.addElement(selectedFiles[i].getName());
                  eventOccurred(BackgroundSelectionDialog.this, new StringBuffer().append(labelResource.getString("FinishedUploadingFile")).append(": ")
                                                                                  .append(selectedFiles[i].getName()).toString(), 7);
                }
                catch(Exception e)
                {
                  // Any exception for one file closes its stream, sends event 5, shows an error
                  // box and then moves on to the next file instead of stopping the batch.
                  try
                  { if (fileIS != null) fileIS.close(); }
                  catch (IOException ioException)
                  { }

                  eventOccurred(BackgroundSelectionDialog.this, new StringBuffer().append(labelResource.getString("ErrorUploadingFiles")).append(": ")
                                                                                  .append(selectedFiles[i].getName()).toString(), 5);
                  JOptionPane.showMessageDialog(BackgroundSelectionDialog.this,
                                                new StringBuffer().append(labelResource.getString("ErrorUploadingFiles")).append("\n  ")
                                                                  .append(selectedFiles[i].getName()).toString(),        
                                                labelResource.getString("Error"),
                                                JOptionPane.ERROR_MESSAGE);
                }  
              }

              SwingUtilities.invokeLater
              (
                new Runnable()
                {
                  public void run()
                  {
                    // The list changes only if at least one file uploaded; selecting the first
                    // added name fires valueChanged, which enables OK.
                    if (addedFiles.size() > 0)
                    {
                      ((SortedListModel)_list.getModel()).addItems(addedFiles);
                      _list.setSelectedValue(addedFiles.firstElement(), true);
                      _list.revalidate();
                      _list.repaint();
                    }

                    // Runs whether or not any upload succeeded, so the wait cursor and the started
                    // event are always paired with their end.
                    BackgroundSelectionDialog.this.setCursor(Cursor.getDefaultCursor());
                    eventOccurred(BackgroundSelectionDialog.this, new String(), 12);
                  }
                }
              );
            }
          }
        );
      }
    }
  }


  protected void onOk()
  {  
    // The flag is set before dispose so that the caller of the modal dialog sees it once the
    // dialog returns.
    _okPressed = true;
    dispose();
  }


  protected BackgroundSelectionDialog(JFrame parent, OutputConduit conduit, String folder, String background)
  {
    super(parent);

    _folder = folder;
    _conduit = conduit;
    _background = background;

    LabelResource labelResource = LabelResourceManager.getLabelResource("Label");  
    setTitle(labelResource.getString("SelectBackground"));

    JPanel mainContent = (JPanel)getContentPane();
    mainContent.setLayout(new BorderLayout());
    mainContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    _list.getAccessibleContext().setAccessibleName("BackgroundList");
    _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _list.addMouseListener
    (
      new MouseAdapter()  
      {  
        public void mouseClicked(MouseEvent e)
        {
          // A double click accepts the dialog straight away, the same as pressing OK.
          if (e.getClickCount() > 1)
            onOk();
        }
      } 
    );
    _list.addListSelectionListener(this);

    ((SortedListModel)_list.getModel()).addItem(BACKGROUND_NONE);
 
    mainContent.add(new JScrollPane(_list), BorderLayout.CENTER);

    JPanel buttons = new JPanel();
    buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
    
    _okButton = new JButton(labelResource.getString("Ok"));
    // Disabled until the user changes the selection, so OK cannot be pressed on the initial state.
    _okButton.setEnabled(false);
    _okButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        { onOk(); }
      }
    );
    buttons.add(_okButton);
    
    JButton cancelButton = new JButton(labelResource.getString("Cancel"));
    cancelButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        { dispose(); }
      }
    );
    buttons.add(cancelButton);

    JButton browseButton = new JButton(labelResource.getString("Browse..."));
    browseButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        { onBrowse(); }
      }
    );
    buttons.add(browseButton);

    mainContent.add(buttons, BorderLayout.SOUTH);

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setResizable(false);
    // Modal, so making the dialog visible blocks the caller until it is disposed.
    setModal(true);
    pack();
    setLocationRelativeTo(parent);

    // Loads the listing asynchronously; on a MethodException the list keeps only the None entry
    // and no error is shown.
    _conduit.post
    (
      new Runnable()
      {
        public void run()
        {
          try
          {
            Element response = _conduit.callMethod("fileStore", "getDirList", (new ListElem()).add(MAP_LOCATION));
            // The child count of the response only sizes the vector; the names come from the
            // "files" child.
            final Vector<String> fileList = new Vector<String>(response.getNumChildren(), 1);
            ElementIterator iterator = response.getChild("files").iterator();

            while(iterator.hasNext())
              fileList.addElement(iterator.next().stringValue());

            SwingUtilities.invokeLater
            (
              new Runnable()
              {
                public void run()
                {
                  ((SortedListModel)_list.getModel()).addItems(fileList);
                  // The listener is removed around this programmatic selection so that
                  // preselecting the current background does not enable OK.
                  _list.removeListSelectionListener(BackgroundSelectionDialog.this);
                  // Strips the "Maps/" prefix to match list items: "Maps/forest.jpg" becomes
                  // "forest.jpg", and an empty background selects the None entry.
                  _list.setSelectedValue((_background.length() > 0) ? _background.substring(MAP_LOCATION.length() + 1) : BACKGROUND_NONE, true);
                  _list.addListSelectionListener(BackgroundSelectionDialog.this);
                  _list.revalidate();
                  _list.repaint();
                }
              }
            );
          }
          catch(MethodException me)
          { }
        }
      }
    );  
  }
}
