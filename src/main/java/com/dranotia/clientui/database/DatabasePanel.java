/*
 * Provides a Swing panel for picking a database type and editing its URL, user name and password,
 * and for sending that choice to a named service as "writerData". initialize fetches the supported
 * types and the stored settings through the conduit, then fills the fields on the event thread.
 * synchronize first asks the service to test the settings and sends them with Set only if the test
 * does not report ERROR. onTypeSelection keeps the values typed for each type in _databaseData, so
 * switching back to a type restores them. Edits to the type or to any field are announced through
 * eventOccurred as the type and the URL joined by a newline.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import javax.swing.event.DocumentEvent;

/**
 * A utility panel to be used by other panels that have to do with database
 * configuration.
 */
public class DatabasePanel extends MVPanel
            implements java.awt.event.ActionListener,
                       javax.swing.event.DocumentListener,
                       com.dranotia.clientui.schedule.ScheduledService
{
  /**
   * Sentinel put into the password field in place of a stored password, so the stored value is
   * never shown; getRunData and synchronize swap it back for _initialPassword.
   */
  static String PASSWORD_PLACEHOLDER = "+_)(*&^%$#@!";
  /**
   * Display entry for "no database"; the constructor puts it in the combo model, and while it is
   * selected the text fields stay disabled.
   */
  static String DISPLAY_NONE = "<" + VisualProxy._labels.getString("None") + ">";

  /**
   * Name of the service that every CallService request is addressed to.
   */
  String _service;
  /**
   * When not null, initialize reads writerParams from this element instead of asking the service.
   */
  Element _initialData;

  javax.swing.JComboBox _dbType = new javax.swing.JComboBox(new com.dranotia.util.SortedComboBoxModel());
  javax.swing.JTextField _userId = new javax.swing.JTextField(15);
  javax.swing.JLabel _userIdLabel;
  javax.swing.JPasswordField _password = new javax.swing.JPasswordField(15);
  javax.swing.JLabel _passwordLabel;
  /**
   * Password read from the stored settings; it is sent in place of the field's text while the
   * field still holds the placeholder.
   */
  String _initialPassword;
  javax.swing.JTextField _url = new javax.swing.JTextField(20);
  javax.swing.JLabel _urlLabel;

  /**
   * Per-type cache of {userId, password, url}, keyed by type name and filled when the selection
   * moves away from a type.
   */
  java.util.Hashtable _databaseData = new java.util.Hashtable(5);
  /**
   * Type whose values the fields currently hold; it lags the combo until onTypeSelection copies
   * the new selection.
   */
  String _databaseType = DISPLAY_NONE;

  /**
   * Called whenever the selected database type changes.
   */
  public void actionPerformed(ActionEvent ae)
  {
    eventOccurred(this, new String(), 2);
    StringBuffer sb = new StringBuffer();
    sb.append(_dbType.getSelectedItem().toString())
      .append("\n")
      .append(_url.getText());
    // 9 when no database is selected, 10 otherwise
    eventOccurred(this, new String(sb), _dbType.getSelectedItem().equals(DISPLAY_NONE)? 9: 10);
  }

  /**
   * Called whenever the text of the user information changes.
   */
  public void changedUpdate(DocumentEvent de)
  {
    // The document event is ignored, so any text edit is reported exactly like a type change.
    actionPerformed(null);
  }

  protected void onInitialize() throws OutputConduitException {}

  protected void onSynchronize(SynchronizationMonitor monitor) {}

  /**
   * Builds writerData = {writerName, writerParams={type, dbDriverClassName, url, userId,
   * userPassword}}, taking the writer and driver from properties "DatabasePanel.<type>.writer" and
   * "DatabasePanel.<type>.driver".
   */
  public Element getRunData()
  {
    MapElem root = new MapElem();

    MapElem writerData = new MapElem();
    writerData.addChild("writerName", new StringElem(VisualProxy._core.getValue("DatabasePanel." + _databaseType + ".writer")));
    MapElem writerParams = new MapElem();
    writerParams.addChild("type", new StringElem(_databaseType));
    writerParams.addChild("dbDriverClassName",
              new StringElem(VisualProxy._core.getValue("DatabasePanel." + _databaseType + ".driver")));
    writerParams.addChild("url", new StringElem(_url.getText()));
    writerParams.addChild("userId", new StringElem(_userId.getText()));
    String password = String.valueOf(_password.getPassword());
    // An unchanged field still holds the placeholder, so the stored password is sent instead of
    // the sentinel text.
    writerParams.addChild("userPassword",
         new StringElem(((password.equals(PASSWORD_PLACEHOLDER))? _initialPassword: password)));
    writerData.addChild("writerParams", writerParams);
    root.addChild("writerData", writerData);
    
    return root;
  }

  /**
   * Reads the supported types and stored settings, then hands all UI updates to the event thread
   * with invokeLater; the combo and fields stay disabled until one of those runnables calls
   * setEnabled(true).
   */
  public void initialize()
  {
    final java.util.Vector types;
    try
    {
      // The parameter is a comma-separated list, e.g. "A,B,C" yields the three types A, B and C.
      StringTokenizer tokenizer = new StringTokenizer(_conduit.callRule("Parameter",
                                                      new ListElem().add("get")
                                                                    .add("databaseWriter.supportedTypes")).stringValue(), ",");

      types = new java.util.Vector(tokenizer.countTokens(), 1);
      while (tokenizer.hasMoreTokens()) {types.addElement(tokenizer.nextToken());}

      final Element result;
      try
      {
        if (_initialData != null)
        {
          result = ((MapElem)_initialData.getChild("writerData")).getChild("writerParams");
        }
        else
        {
          MapElem arg = new MapElem();
          arg.addChild("name", new StringElem("writerData"));
          Element stuffElem = _conduit.callRule("CallService",
                                                new ListElem().add(_service)
                                                              .add("Configure")
                                                              .add(new ListElem().add("Get").add(arg)));
          result = stuffElem.getChild("writerParams");
        }
        // Kept so the stored password can be sent back unchanged while the field shows only the
        // placeholder.
        _initialPassword = result.getChild("userPassword").stringValue();
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // Populate the fields.
            _dbType.removeActionListener(DatabasePanel.this);
            // Detaching this panel keeps each field update below from posting its own event; one
            // event is posted at the end instead.
            _userId.getDocument().removeDocumentListener(DatabasePanel.this);
            _password.getDocument().removeDocumentListener(DatabasePanel.this);
            _url.getDocument().removeDocumentListener(DatabasePanel.this);

            ((com.dranotia.util.SortedComboBoxModel)_dbType.getModel()).addItems(types);
            _dbType.setEnabled(true);
            // Only this panel's listeners were detached, so the constructor's listener still runs
            // onTypeSelection here and loads cached or default values, which the setText calls
            // that follow then overwrite with the stored ones.
            _dbType.setSelectedItem(result.getChild("type").stringValue());
            _userId.setText(result.getChild("userId").stringValue());
            // The placeholder is only shown when a password is stored. An empty stored password
            // empties the field, dropping the type's default password.
            if (DatabasePanel.this._initialPassword.length() > 0)
            {
              _password.setText(PASSWORD_PLACEHOLDER);
            }
            else
            {
              _password.setText("");
            }
            _url.setText(result.getChild("url").stringValue());

            // Listeners are reattached only after every field holds its stored value.
            _dbType.addActionListener(DatabasePanel.this);
            _userId.getDocument().addDocumentListener(DatabasePanel.this);
            _password.getDocument().addDocumentListener(DatabasePanel.this);
            _url.getDocument().addDocumentListener(DatabasePanel.this);

            setEnabled(true);
            StringBuffer sb = new StringBuffer();
            sb.append(_dbType.getSelectedItem().toString())
              .append("\n")
              .append(_url.getText());
            eventOccurred(DatabasePanel.this, new String(sb), _dbType.getSelectedItem().equals(DISPLAY_NONE)? 9: 10);
          }
        });
        // Runs on the calling thread, so it can run before the queued runnable has filled the
        // fields.
        onInitialize();
      }
      catch (ObjectStoreException ose)
      {
        // Populate the list without selecting anything.
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            ((com.dranotia.util.SortedComboBoxModel)_dbType.getModel()).addItems(types);
            // With the none entry still selected, enabling the panel leaves the text fields
            // disabled, as setEnabled requires a real type for them.
            setEnabled(true);
          }
        });
      }
      catch (OutputConduitException oce)
      {
        // Populate the list without selecting anything.
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            ((com.dranotia.util.SortedComboBoxModel)_dbType.getModel()).addItems(types);
            setEnabled(true);
          }
        });
      }
    }
    catch (RuleException re)
    {
    }
  }

  public void insertUpdate(DocumentEvent de)
  {
    changedUpdate(de);
  }

  protected void layoutPanel()
  {
    setLayout(new java.awt.BorderLayout());

    javax.swing.JPanel panel = new javax.swing.JPanel();
    panel.setLayout(new java.awt.GridBagLayout());
    panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 0, 10));

    java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
    gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.insets = new java.awt.Insets(0, 0, 5, 5);
    panel.add(new javax.swing.JLabel(VisualProxy._labels.getString("Database")), gbc);

    gbc.gridy++;
    panel.add(_dbType, gbc);
    javax.swing.JComponent help = new com.dranotia.util.ChicletHelpButton(_dbType, "Help.Database");
    gbc.gridx++;
    panel.add(help, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    panel.add(_urlLabel, gbc);

    gbc.gridy++;
    // The URL field spans three columns, so its help button sits in column 3, one column further
    // right than the other help buttons.
    gbc.gridwidth = 3;
    panel.add(_url, gbc);
    javax.swing.JComponent urlHelp = new com.dranotia.util.ChicletHelpButton(_url, "Help.URL");
    gbc.gridx = 3;
    // A weightx of 1 gives column 3 all spare width, keeping the other columns at their preferred
    // size.
    gbc.weightx = 1;
    gbc.gridwidth = 1;
    panel.add(urlHelp, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weightx = 0;
    panel.add(_userIdLabel, gbc);

    gbc.gridy++;
    gbc.gridwidth = 2;
    // Only the user name and password fields stretch horizontally; fill is reset to NONE for each
    // help button.
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    panel.add(_userId, gbc);
    javax.swing.JComponent userNameHelp = new com.dranotia.util.ChicletHelpButton(_userId, "Help.UserName");
    gbc.gridx = 2;
    gbc.gridwidth = 1;
    gbc.fill = java.awt.GridBagConstraints.NONE;
    panel.add(userNameHelp, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    panel.add(_passwordLabel, gbc);

    gbc.gridy++;
    // A weighty of 1 on the last row takes all spare height, so with NORTHWEST anchoring the rows
    // stay at the top.
    gbc.weighty = 1;
    gbc.gridwidth = 2;
    gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
    panel.add(_password, gbc);
    javax.swing.JComponent passwordHelp = new com.dranotia.util.ChicletHelpButton(_password, "Help.Password");
    gbc.gridx = 2;
    gbc.gridwidth = 1;
    gbc.fill = java.awt.GridBagConstraints.NONE;
    panel.add(passwordHelp, gbc);

    // Focus moves through the four inputs first, then through the help buttons.
    _dbType.setNextFocusableComponent(_url);
    _url.setNextFocusableComponent(_userId);
    _userId.setNextFocusableComponent(_password);
    _password.setNextFocusableComponent(help);
    help.setNextFocusableComponent(userNameHelp);
    userNameHelp.setNextFocusableComponent(passwordHelp);
    passwordHelp.setNextFocusableComponent(urlHelp);

    add(panel, java.awt.BorderLayout.CENTER);
  }

  protected void onTypeSelection()
  {
    // The values of the type being left are saved first, so a later return to it restores them;
    // the none entry is never cached.
    if (!_databaseType.equals(DISPLAY_NONE))
      _databaseData.put(_databaseType,
                        new String[]
                        {
                           _userId.getText(),
                           new String(_password.getPassword()),
                           _url.getText()
                        });
    _databaseType = (String)_dbType.getSelectedItem();
    if (_databaseType.equals(DISPLAY_NONE))
    {
      _userId.setText("");
      _password.setText("");
      _url.setText("");
    }
    else if (_databaseData.containsKey(_databaseType))
    {
      String[] stuff = (String[])_databaseData.get(_databaseType);
      _userId.setText(stuff[0]);
      _password.setText(stuff[1]);
      _url.setText(stuff[2]);
    }
    else
    {
      // A type not seen before gets defaults from properties "DatabasePanel.<type>.defaultuserId",
      // ".defaultpassword" and ".defaulturl"; the URL pattern's {0} is replaced by the conduit
      // name.
      _userId.setText(VisualProxy._core.getValue("DatabasePanel." + _databaseType + ".defaultuserId"));
      _password.setText(VisualProxy._core.getValue("DatabasePanel." + _databaseType + ".defaultpassword"));
      _url.setText(java.text.MessageFormat.format(VisualProxy._core.getValue("DatabasePanel." + _databaseType + ".defaulturl"),
                                                 new Object[]{_conduit.getConduitName()}));
    }
    // Reapplies the current enabled state so the fields follow the new type, e.g. choosing the
    // none entry disables them.
    setEnabled(isEnabled());
  }

  public void refresh()
  {
    // The panel stays disabled until initialize's queued runnable enables it again.
    setEnabled(false);
    _conduit.post(new Runnable()
    {
      public void run()
      {
        initialize();
      }
    });
    eventOccurred(this, new String(), 3);
  }

  public void refresh(Object entity)
  {
    // Re-announces the current type and URL in the same form as actionPerformed.
    StringBuffer sb = new StringBuffer();
    sb.append(_dbType.getSelectedItem().toString())
      .append("\n")
      .append(_url.getText());
    eventOccurred(this, new String(sb), _dbType.getSelectedItem().equals(DISPLAY_NONE)? 9: 10);
  }

  public void removeUpdate(DocumentEvent de)
  {
    changedUpdate(de);
  }

  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    // The text fields and their labels are enabled only when the panel is enabled and a real type
    // is shown; the combo follows b alone.
    boolean fieldsEnabled = b && !_databaseType.equals(DISPLAY_NONE);
    _dbType.setEnabled(b);
    _userId.setEnabled(fieldsEnabled);
    _userIdLabel.setEnabled(fieldsEnabled);
    _password.setEnabled(fieldsEnabled);
    _passwordLabel.setEnabled(fieldsEnabled);
    _url.setEnabled(fieldsEnabled);
    _urlLabel.setEnabled(fieldsEnabled);
  }

  public void synchronize(final SynchronizationListener listener)
  {
    final SynchronizationMonitor monitor =
      new SynchronizationMonitor(this, listener);
    
    _conduit.post(new Runnable()
    {
      public void run()
      {
        boolean nullDatabase = _databaseType.equals(DISPLAY_NONE);
        try
        {
          // With no database chosen, Set is sent with an empty data map and no test is made.
          if (nullDatabase)
          {
            MapElem request = new MapElem();
            request.addChild("name", new StringElem("writerData"));

            MapElem stuff = new MapElem();

            request.addChild("data", stuff);
            _conduit.callRule("CallService",
                              new ListElem().add(_service)
                                            .add("Configure")
                                            .add(new ListElem().add("Set").add(request)));
          }
          else
          {
/**
1.      Test (name=writerData, data={ 
2.         writerName=postgresDatabaseWriter, 
3.         writerParams={
4.           type=POSTGRES, 
5.           dbDriverClassName=org.postgresql.Driver, 
6.           url=jdbc:postgresql://db.example/sampledb, 
7.           userId=sampleuser, 
8.           userPassword=<password>
9.       } 
10.    } 
11. )

12. Set (name=writerData, data={ 
13.   writerName=postgresDatabaseWriter, 
14.   writerParams={
15.      type=POSTGRES, 
16.      dbDriverClassName=org.postgresql.Driver, 
17.     url=jdbc:postgresql://db.example/sampledb, 
18.     userId=sampleuser, 
19.     userPassword=<password>
20.    } 
21.  } 
22.)
*/
            // 1.
            ListElem list = new ListElem();
            list.add("Test");

            // 3.
            MapElem params = new MapElem();

            // 4.
            params.addChild("type", new StringElem(_databaseType));
            params.addChild("dbDriverClassName",
                            new StringElem(VisualProxy._core.getValue("DatabasePanel." + _databaseType + ".driver")));
            params.addChild("url", new StringElem(_url.getText()));
            params.addChild("userId", new StringElem(_userId.getText()));
            String password = String.valueOf(_password.getPassword());
            params.addChild("userPassword",
                            new StringElem(((password.equals(PASSWORD_PLACEHOLDER))? _initialPassword: password)));

            // 2.
            MapElem data = new MapElem();
            data.addChild("writerName", new StringElem(VisualProxy._core.getValue("DatabasePanel." + _databaseType + ".writer")));
            data.addChild("writerParams", params);

            // 1.
            MapElem save = new MapElem();
            save.addChild("name", new StringElem("writerData"));
            save.addChild("data", data);
            list.add(save);

            // Test the connection.
            ListElem testRequest = new ListElem().add(_service)
                                                 .add("Configure")
                                                 .add(list);
            // A response whose "state" child is "ERROR" becomes a RuleException, so the failure
            // path below runs and Set is never sent.
            if (_conduit.callRule("CallService", testRequest).getChild("state").stringValue().equals("ERROR"))
            {
              throw new RuleException("Configure", list, new Exception());
            }
            
            // If the test was a success, then start the save.
            list.setChild(0, new StringElem("Set"));
            _conduit.callRule("CallService", testRequest);
          }
          // Reached only when every call above returned without a RuleException.
          onSynchronize(monitor);
          monitor.finalCall();
        }
        catch (RuleException re)
        {
          // Fills the label's pattern with the panel title as {0} and the chosen type as {1}.
          String message = java.text.MessageFormat.format(VisualProxy._labels.getString("DatabaseNotFound"),
                                                          new Object[]{DatabasePanel.this.getTitle(), _databaseType});
          eventOccurred(DatabasePanel.this, message, 5);
          // On failure the monitor counts the call before it is told of the rule failure.
          monitor.incrementCalls();
          monitor.ruleFailed(re);
        }
      }
    });
  }

  /**
   * Takes the service name from key "Service" and the optional initial settings from key
   * "InitialData".
   */
  public DatabasePanel(OutputConduit conduit, java.util.HashMap settings)
  {
    this(conduit);
    _service = (String)settings.get("Service");
    _initialData = (Element)settings.get("InitialData");
  }

  public DatabasePanel(OutputConduit conduit, String service)
  {
    this(conduit);
    _service = service;
  }

  /**
   * Starts with only the none entry in the combo, selected, and with every input disabled;
   * initialize later adds the types and enables the panel.
   */
  private DatabasePanel(OutputConduit conduit)
  {
    super(conduit);

    _dbType.setRenderer(new DatabaseTypeRenderer());
    ((com.dranotia.util.SortedComboBoxModel)_dbType.getModel()).addItem(DISPLAY_NONE);
    _dbType.setSelectedItem(DISPLAY_NONE);
    _dbType.getAccessibleContext().setAccessibleName("DatabaseComboBox");
    // Unlike the panel's own listener, this one is never detached, so onTypeSelection runs on
    // every selection change, including programmatic ones.
    _dbType.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        onTypeSelection();
      }
    });
    _dbType.addActionListener(this);
    _dbType.setEnabled(false);

    _urlLabel = new javax.swing.JLabel(VisualProxy._labels.getString("URL"));
    _urlLabel.setEnabled(false);
    _url.getAccessibleContext().setAccessibleName("URLTextField");
    _url.getDocument().addDocumentListener(this);
    _url.setEnabled(false);

    _userIdLabel = new javax.swing.JLabel(VisualProxy._labels.getString("UserName"));
    _userIdLabel.setEnabled(false);
    _userId.getAccessibleContext().setAccessibleName("UserNameTextField");
    _userId.setEnabled(false);
    _userId.getDocument().addDocumentListener(this);

    _passwordLabel = new javax.swing.JLabel(VisualProxy._labels.getString("Password"));
    _passwordLabel.setEnabled(false);
    _password.getAccessibleContext().setAccessibleName("PasswordTextField");
    _password.setEnabled(false);
    _password.getDocument().addDocumentListener(this);

    layoutPanel();
  }
}
