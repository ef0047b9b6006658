package com.dranotia.clientui.device.settings;

/**
 * Runs on the Swing thread after an apply failed: the changes are still there to apply again or
 * undo.
 */
class SettingsPage$6 implements Runnable {
	final SettingsPageSyncListener this$1;

	public void run() {
		this$1.page.onApplyFailed();
	}

	SettingsPage$6(SettingsPageSyncListener listener) {
		this$1 = listener;
	}
}
