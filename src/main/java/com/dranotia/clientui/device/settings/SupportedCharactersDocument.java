package com.dranotia.clientui.device.settings;

import com.dranotia.util.LimitInputCharactersDocument;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

// Document limited to a maximum number of characters that rejects any input
// containing a character outside the supported set.
class SupportedCharactersDocument extends LimitInputCharactersDocument
  {
    private final ControlFactory.VMTextAreaControl control;
    private final String supportedCharacters;

    /**
     * Any unsupported character rejects the whole insert, including a paste, so nothing is
     * partially inserted. Empty input goes straight to the length-limited superclass.
     */
    public void insertString(int location, String input, AttributeSet as) throws BadLocationException {
      for (int i = 0; i < input.length(); i++) {
        if (supportedCharacters.indexOf(input.charAt(i)) == -1) {
          return;
        }
      }
      super.insertString(location, input, as);
    }

    SupportedCharactersDocument(ControlFactory.VMTextAreaControl control, String supportedCharacters, int maxCharacters) {
      super(maxCharacters);
      this.supportedCharacters = supportedCharacters;
      this.control = control;
    }
  }
