package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.accessibility.AccessibleContext;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
* The Spinner is a simple spin button class holding an integer value
* between a minimum and a maximum. The text field is wide enough for
* the longer of the minimum and maximum values. The Spinner
* accepts up and down arrow keystrokes, or a mouse click on the arrow
* buttons to change the value displayed on the component; the
* value is freely typeable within the min/max values in the interim
* between up and down clicks.
*/
public class Spinner extends JPanel
{
	JTextField _textField;
	JScrollBar _bar;
	int _minimum;
	int _maximum;
	LinkedList _listeners = new LinkedList();
   AccessibleContext _accessibleContext = null;
   
	/**
	* Adds an action listener to the Spinner.
	*/
	public void addActionListener(ActionListener al)
	{
		_listeners.add(al);
	}
	/**
	* Adds a mouse listener to the Spinner.
	*/
	public void addMouseListener(MouseListener ml)
	{
		// Clicks on the subcomponents do not reach the panel's own listeners, so each listener is
		// added to all three.
		super.addMouseListener(ml);
		_textField.addMouseListener(ml);
		_bar.addMouseListener(ml);
	}
	/**
	* Clears the Spinner's value.
	*/
	public void clearValue()
	{
		_textField.setText("");
	}
	/**
	* Overrides contains to test for the point being contained by either
	* subcomponent or by the Spinner itself.
	*/
	public boolean contains(int x, int y)
	{
		return _textField.contains(x,y) || _bar.contains(x,y) || super.contains(x,y);
	}
   /**
    * Overridden so that the Spinner can get its own AccessibleContext.
    *
    * @return AccessibleSpinner object for this Spinner.
    */
   public AccessibleContext getAccessibleContext()
   {
      // The context is created once and the same instance is returned afterwards.
      if(_accessibleContext == null)
         _accessibleContext = new AccessibleSpinner(this);
      return (_accessibleContext);
   }
	/**
	* Returns the maximum value of the Spinner.
	*/
	public int getMaximum()
	{
		return _maximum;
	}
	/**
	* Returns the minimum value of the Spinner.
	*/
	public int getMinimum()
	{
		return _minimum;
	}
	/**
	* Returns the current text displayed on the Spinner.
	*/
	public String getText()
	{
		return _textField.getText();
	}
	/**
	* Returns the current value of the Spinner.
	*/
	public int getValue() throws NumberFormatException
	{
		// This throws NumberFormatException on empty text, for example after clearValue.
		return Integer.parseInt(_textField.getText());
	}
	/**
	* Returns the boolean indicating if the Spinner has a value set within its range.
	*/
	public boolean isValueSet()
	{
		try
		{
			int i = getValue();
			// The range check is inclusive at both ends. Empty or non-numeric text gives false.
			return i>=_minimum && i<=_maximum;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
	/**
	* Removes an action listener from the Spinner.
	*/
	public void removeActionListener(ActionListener al)
	{
		_listeners.remove(al);
	}
	/**
	* Remove a mouse listener from the Spinner.
	*/
	public void removeMouseListener(MouseListener ml)
	{
		super.removeMouseListener(ml);
		_textField.removeMouseListener(ml);
		_bar.removeMouseListener(ml);
	}
	/**
	* Overrides JComponent.setEnabled. Enables all subcomponents as well.
	*/
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		_textField.setEnabled(b);
		_bar.setEnabled(b);
	}
	/**
	* Sets a new font for the textfield and scrollbar subcomponents. Does not set it
	* directly on itself since it isn't used to display. Calls made before the
	* subcomponents exist are ignored.
	*/
	public void setFont(Font f)
	{
		// JPanel's constructor sets the font before _textField is assigned. The resulting
		// NullPointerException is ignored.
		try
		{
			_textField.setFont(f);
			_bar.setFont(f);
		}
		catch(NullPointerException e){}
	}
	/**
	* Sets the maximum value of the Spinner and of its scroll bar.
	*/
	public void setMaximum(int maximum)
	{
		_bar.setMaximum(maximum);
		_maximum = maximum;
	}
	/**
	* Sets the minimum value of the Spinner and of its scroll bar.
	*/
	public void setMinimum(int minimum)
	{
		_bar.setMinimum(minimum);
		_minimum = minimum;
	}
	/**
	* Sets the tooltip text and propagates it through the subcomponents.
	*/
	public void setToolTipText(String s)
	{
		super.setToolTipText(s);
		_textField.setToolTipText(s);
		_bar.setToolTipText(s);
	}
	/**
	* Sets the current value of the Spinner.
	*/
	public void setValue(int i)
	{
		_textField.setText(String.valueOf(i));
		getValue();
	}
	/**
	* Creates the TextField member. Override to use your own JTextField subclass.
	*/
	protected void createTextField(int minColumns, int maxColumns)
	{
		// This runs from the Spinner constructor before _bar exists and before any subclass fields
		// are initialized. The width is the character count of the longer limit, so a minimum of
		// -100 gives 4 columns.
		_textField = new JTextField( minColumns > maxColumns ? minColumns : maxColumns);
	}
	/**
	* Constructor which sets minimum and maximum values. Creates the TextField
	* and ScrollBar members.
	*/
	public Spinner(int min, int max)
	{
		_minimum = min;
		_maximum = max;

		this.setLayout(new BorderLayout());

		createTextField(String.valueOf(_minimum).length(),String.valueOf(_maximum).length());
		add(_textField, BorderLayout.CENTER);
		_textField.setDocument(new PlainDocument()
		{
		   public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
		   {
			  /*To only allow the input of numbers into the field, we override the
				insertString() method. Non-digit characters are dropped with a beep,
				but for a leading minus sign when the minimum is negative, and the
				remaining characters are inserted.*/
			  char [] source = str.toCharArray();
			  char [] result = new char[source.length];
			  int j = 0;

			  for(int i=0;i<result.length;i++)
			  {
				 if (Character.isDigit(source[i]) || (source[i] == '-' && offset + j == 0 && _minimum < 0))
					result[j++] = source[i];
				 else
					java.awt.Toolkit.getDefaultToolkit().beep();
			  }
			  // Each dropped character beeps once.
			  super.insertString(offset, new String(result, 0, j), a);
		   }
		});

		/*The default arrow key behaviors don't do much for us, so we register
		key bindings for the arrow keys which move the value up and down.*/

		_textField.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				int i;
			   try
			   {
				  i = Integer.parseInt(_textField.getText());
			   }
			   catch (NumberFormatException e)
			   {
			   	// Empty or non-numeric text counts as one below the minimum, so up shows the
			   	// minimum. At the maximum, up wraps to the minimum.
			   	i = _minimum-1;
			   }
			   _textField.setText( i<_maximum ? String.valueOf(i+1) : String.valueOf(_minimum) );
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_UP,0,false),WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		_textField.registerKeyboardAction(new ActionListener()
        {
			public void actionPerformed(ActionEvent ae)
			{
                int i;
                try
               {
                  i = Integer.parseInt(_textField.getText());
               }
               catch (NumberFormatException e)
               {
                  // Empty or non-numeric text counts as one above the maximum, so down shows the
                  // maximum. At the minimum, down wraps to the maximum.
                  i = _maximum+1;
               }
            _textField.setText( i>_minimum ? String.valueOf(i-1) : String.valueOf(_maximum) );
            }
        },KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0,false),WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		//----------------- Scroll Bar -----------------

		_bar = new JScrollBar(JScrollBar.VERTICAL, _maximum, 0, _minimum-1, _maximum+1);
		// The bar takes the text field's preferred height so the two line up in one row.
		_bar.setPreferredSize(new Dimension(_bar.getPreferredSize().width, _textField.getPreferredSize().height));
		_bar.addAdjustmentListener(new AdjustmentListener()
		{

			public void adjustmentValueChanged(AdjustmentEvent ae)
            {
				// When typed text moves the bar, this listener runs inside the document's own
				// notification. There Swing refuses the setText with IllegalStateException, and it
				// is swallowed so the typed text stays.
				try
				{
					// The bar runs from one below the minimum to one above the maximum and is
					// inverted. Its two end positions pin the text to the nearest limit. Inside
					// the range the text is min+max minus the bar value; with min 1 and max 10,
					// bar 3 shows 8.
					if (_bar.getValue() == _minimum-1)
						 _textField.setText(String.valueOf(_minimum));
					else if (_bar.getValue() == _maximum+1)
						 _textField.setText(String.valueOf(_maximum));
					else
						 _textField.setText(String.valueOf( (_minimum+_maximum) - _bar.getValue() )); //Bar is inverted so scrolling up increases the value
				}
				catch (IllegalStateException e)
				{
				}
			}
		});

		_textField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e){}
			public void insertUpdate(DocumentEvent e)
			{
				try
				{
					// This is the inverse of the bar mapping: with min 1 and max 10, text 8 gives
					// bar 3. The bar is only set when it differs, so it does not echo back into
					// the text.
					int val = _minimum + _maximum - Integer.parseInt(_textField.getText());
					if (_bar.getValue() != val)
					_bar.setValue(val);
				}
				catch(NumberFormatException ex){}

				// Listeners fire on every insert and removal, including the removal half of each
				// setText. They may therefore see empty or non-numeric text, and getValue can
				// throw there.
				Iterator it = _listeners.iterator();
				while(it.hasNext())
					((ActionListener)it.next()).actionPerformed(new ActionEvent(Spinner.this, ActionEvent.ACTION_FIRST, ""));
			}
			public void removeUpdate(DocumentEvent e){insertUpdate(e);}
		});

		_textField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent fe){}
			public void focusLost(FocusEvent fe)
            {
				try
				{
					int val = Integer.parseInt(_textField.getText());
					if (val < _minimum || val > _maximum)
					{
						// Out-of-range text is replaced on focus loss with the nearest limit. Empty
						// or non-numeric text is left as it is.
						_textField.setText(String.valueOf(val < _minimum ? _minimum : _maximum));
					}
				}
				catch(NumberFormatException ex){}
			}
		});

		this.add(_bar,BorderLayout.EAST);

		// This must come after _bar is created, because the override also sets the tooltip on both
		// subcomponents.
		this.setToolTipText(" " + _minimum + " - " + _maximum);
	}
   
   /**
    * Accessibility support.  Set names for the textfield and scrollbar subcomponents.
    */
   protected static class AccessibleSpinner extends JPanel.AccessibleJPanel
   {
      final private Spinner spinner;
      public void setAccessibleName(String accessibleName)
      {
         super.setAccessibleName(accessibleName);
         // A name such as "Copies" becomes "Copies-TextField" and "Copies-ScrollBar".
         spinner._textField.getAccessibleContext().setAccessibleName(accessibleName + "-TextField");
         spinner._bar.getAccessibleContext().setAccessibleName(accessibleName + "-ScrollBar");
      }
      AccessibleSpinner(Spinner spinner)
      {
         // AccessibleJPanel is an inner class of JPanel, so this static class must name the
         // enclosing instance explicitly.
         spinner.super();
         this.spinner = spinner;
      }
   }
}
