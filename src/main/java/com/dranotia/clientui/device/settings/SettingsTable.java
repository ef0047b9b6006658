package com.dranotia.clientui.device.settings;

/**
 * A settings panel that shows its settings as a table; a settings page gives it the height that
 * is left.
 */
public interface SettingsTable {
}
