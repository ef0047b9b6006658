package com.dranotia.util;

import java.awt.Font;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
* JLabels default to not wrapping text. This class is a label subclass which
* breaks text on newline characters. The text is reformatted as html whenever
* the text, font, icon or enabled state is set.
*/
public class WrappedLabel extends JLabel
{
	/**
	 * This field has no initializer. An initializer would run after JLabel's constructor and wipe
	 * the text stored by its setText call.
	 */
	String _originalText;
   
	/**
	* Overrides JLabel.setEnabled to call setText to update text color.
	*/
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// The HTML embeds the font and the disabled colour, so every change that affects them
		// rebuilds the text.
		setText(_originalText);
	}
	/**
    * set font and update text display
    * @param f Font object
    */
   public void setFont(Font f)
   {
      super.setFont(f);
      setText(_originalText);
   }
   /**
    * set icon. This is only done to make sure our own setText is called, which reformats the text.
    * @param i Icon image
    */
   public void setIcon(Icon i)
   {
      super.setIcon(i);
      setText(_originalText);
   }
	/**
    * Set the text and update it on the screen
    * @param s Text for label
    */
	public void setText(String s)
	{
		_originalText = s;
		Font f = getFont();
		// Inside JLabel's constructor the font is still null, so the label is blank at first. The
		// later font install calls setFont, which formats the stored text.
		if (_originalText != null && f != null)
		{
			// The characters that HTML reads as markup are escaped, so the text shows as given.
			s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			if (_originalText.indexOf("\n") != -1)
			{
				// StringTokenizer skips empty tokens, so "a\n\nb" becomes "a<br>b" and leading or
				// trailing newlines are dropped.
				StringTokenizer st = new StringTokenizer(s,"\n");
				s = "";
				while (st.hasMoreTokens())
				{
					s = s + st.nextToken() + (st.hasMoreTokens() ? "<br>" : "");
				}
			}

			super.setText("<html>" +
							"<font face=\"" + f.getName() + "\""
							+ " size="+(f.getSize()/6)
							+ (isEnabled() ? "" : " color=\"gray\"") + ">" //set color to gray when disabled
							+ (f.isBold() ? "<b>" : "")
							+ (f.isItalic() ? "<i>" : "")
							+ s
							+ (f.isItalic() ? "</i>" : "")
							+ (f.isBold() ? "</b>" : "")
							+ "</font>"
							+ "</html>");
		}
		else
		{
			super.setText(null);
		}

	}
   /**
    * default constructor creates blank label.
    */
   public WrappedLabel()
   {
      this("", null, JLabel.LEADING);
   }
	/**
	* calls JLabel constructor with (String,Icon,int)
	* @param s String label
	* @param icon Icon image
	* @param horizontalAlignment JLabel.CENTER, JLabel.LEADING, etc.
    @see javax.swing.JLabel
	*/
	public WrappedLabel(String s, Icon icon, int horizontalAlignment)
	{
		super(s,icon,horizontalAlignment);
	}
   /**
    * calls JLabel constructor with (String,int)
    * @param s String label
    * @param i JLabel.CENTER, JLabel.LEADING, etc.
    @see javax.swing.JLabel
    */
   public WrappedLabel(String s, int i)
   {
      this(s, null, i);
   }
   /**
    * calls JLabel constructor with (String)
    * @param s String label
    @see javax.swing.JLabel
    */
   public WrappedLabel(String s)
   {
      this(s, null, LEADING); // default to leading alignment
   }

}
