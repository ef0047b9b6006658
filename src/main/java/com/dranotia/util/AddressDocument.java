package com.dranotia.util;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text document for an address field. It says whether its text can be an IP address (with the
 * network forms "10.1.2.*" and "10.1.2.0/24" when allowed) or a host name (letters, digits, '-',
 * '_', and the wildcards '*' and '?'), and gives the IP text in its plain form.
 */
public class AddressDocument extends PlainDocument
{
   boolean _allowIP;
   boolean _allowHostName;
   boolean _allowEmpty;
   boolean _allowNetwork;

   /**
    * @param allowIP  text may be an IP address
    * @param allowHostName  text may be a host name
    * @param allowEmpty  empty text counts as valid
    * @param allowNetwork  IP addresses may use '*' parts and a "/bits" suffix
    */
   public AddressDocument(boolean allowIP, boolean allowHostName, boolean allowEmpty, boolean allowNetwork)
   {
      _allowIP = allowIP;
      _allowHostName = allowHostName;
      _allowEmpty = allowEmpty;
      _allowNetwork = allowNetwork;
   }

   String text()
   {
      try
      {
         return getText(0, getLength());
      }
      catch (BadLocationException e)
      {
         return "";
      }
   }

   public boolean isValidIP()
   {
      String text = text();
      if (text.length() == 0)
         return _allowEmpty;
      return _allowIP && normalizeIP(text, _allowNetwork) != null;
   }

   public boolean isValidHostName()
   {
      String text = text();
      if (text.length() == 0)
         return _allowEmpty;
      if (!_allowHostName || text.length() > 253)
         return false;
      String[] labels = text.split("\\.", -1);
      for (int i = 0; i < labels.length; i++)
      {
         String label = labels[i];
         if (label.length() == 0 || label.length() > 63 || label.startsWith("-") || label.endsWith("-"))
            return false;
         for (int j = 0; j < label.length(); j++)
         {
            char c = label.charAt(j);
            if (!(Character.isLetterOrDigit(c) && c < 128) && "-_*?".indexOf(c) == -1)
               return false;
         }
      }
      return true;
   }

   /**
    * The text as an IP address without leading zeros ("010.1.2.03" gives "10.1.2.3"), or the
    * text itself when it is not a valid IP address.
    */
   public String getValidatedTextForIP()
   {
      String text = text();
      String ip = _allowIP ? normalizeIP(text, _allowNetwork) : null;
      return ip != null ? ip : text;
   }

   /**
    * The plain form of a dotted IPv4 address, or null when the text is not one. With network
    * forms, a part may be '*' and a "/bits" suffix (0-32) may follow.
    */
   static String normalizeIP(String text, boolean network)
   {
      String suffix = "";
      int slash = text.indexOf('/');
      if (slash != -1)
      {
         if (!network)
            return null;
         Integer bits = number(text.substring(slash + 1), 32);
         if (bits == null)
            return null;
         suffix = "/" + bits;
         text = text.substring(0, slash);
      }
      String[] parts = text.split("\\.", -1);
      if (parts.length != 4)
         return null;
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < 4; i++)
      {
         if (i > 0)
            result.append('.');
         if (network && parts[i].equals("*") && slash == -1)
            result.append('*');
         else
         {
            Integer part = number(parts[i], 255);
            if (part == null)
               return null;
            result.append(part);
         }
      }
      return result.append(suffix).toString();
   }

   /** The value of a string of 1 to 3 digits no greater than max, else null. */
   static Integer number(String s, int max)
   {
      if (s.length() == 0 || s.length() > 3)
         return null;
      for (int i = 0; i < s.length(); i++)
         if (s.charAt(i) < '0' || s.charAt(i) > '9')
            return null;
      int value = Integer.parseInt(s);
      return value <= max ? Integer.valueOf(value) : null;
   }
}
