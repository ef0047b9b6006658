/*
 * Shows a printer's speed as a label. initialize reads the speed and its units through the
 * conduit, formats them with a localized pattern chosen by the unit, and sets the text on the
 * Swing thread. A target containing ';' gets the NotConfigurable label instead. Each handled path
 * of initialize ends by firing eventOccurred on the Swing thread. toString gives a zero-padded
 * speed, so sorting by string follows numeric order.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVLabel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.Element;

import java.awt.Color;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A label with specific text and layout for printer speed values.
 */
public class PrinterSpeedPanel extends MVLabel {

    public void initialize() {
        try {
           if (_target.indexOf(";") == -1) {
            Hashtable targets = _conduit.getData(new String[] { _target+".configuration.summary.speed",
                                                                _target+".configuration.summary.speedUnits" });

            _speed = ((Element)targets.get(_target+".configuration.summary.speed")).intValue();
            String units = ((Element)targets.get(_target+".configuration.summary.speedUnits")).stringValue();

            String display;
            try {
               // The unit picks a key from VisualProxy._core, and that key's label is a pattern
               // filled with the speed. If the label lookup fails, the text falls back to "12 - X"
               // for speed 12 and units X.
               display = MessageFormat.format(VisualProxy._labels.getString(VisualProxy._core.getValue("PrinterSpeedPanel.speedunitoptions."+units)), new String[] {String.valueOf(_speed)});
            } catch (MissingResourceException mre) {
               display = String.valueOf(_speed) + " - " + units;
            }
            // A final copy is needed because the anonymous Runnable can only capture final locals.
            final String finalDisplay = display;

            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  setText(finalDisplay);
                  revalidate();
                  repaint(); 

                  eventOccurred(PrinterSpeedPanel.this, new String(), 10);
               }
            });
            } else {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     setText(VisualProxy._labels.getString("NotConfigurable"));
                     setFont(ControlFactory.INDETERMINATE_FONT);
                     eventOccurred(PrinterSpeedPanel.this, new String(), 10);
                  }
               });               
            }

         } catch (GetDataException gde) {
            // When the data can't be read, the text stays at the constructor's "--", but the event
            // still fires.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  eventOccurred(PrinterSpeedPanel.this, new String(), 10);
               }
            });
         }
      }

      public void setFont(Font newFont) {
         // If the current font is italic, new fonts stay italic, so switching to a plain 12pt face
         // gives that face in italic at 12pt.
         Font font = (getFont() != null && getFont().isItalic()) ? new Font(newFont.getName(), Font.ITALIC, newFont.getSize()) : newFont;
         super.setFont(font);
      }

      public void setForeground(Color newColor) {
         super.setForeground(newColor);

         for (int i = 0; i < getComponentCount(); ++i) {
            getComponent(i).setForeground(newColor);
        }
      }

      public String getTitle() {
         return getText();
      }

      /**
       * Needed for sorting.
       */
      public String toString() {
         String num = String.valueOf(_speed);
         // Pads to 20 digits, so speed 45 becomes eighteen zeros followed by 45, and text
         // comparison orders speeds numerically.
         return PAD.substring(0, PAD.length() - num.length()) + num;
      }

      static String PAD = "00000000000000000000";
      int _speed = 0;
      String _target;

      public PrinterSpeedPanel(OutputConduit newConduit, Hashtable params) {
         super(newConduit);
         _target = (String)params.get("Target");

         setVerticalAlignment(JLabel.TOP);
         setText("--");
         putClientProperty("Editable", new Boolean(false));
      }
}
