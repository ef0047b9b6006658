package com.dranotia.clientui.device.settings;

/**
 * Runs on the Swing thread after a successful apply: the page's changes are applied.
 */
class SettingsPage$8 implements Runnable {
	final SettingsPageSyncListener this$1;

	public void run() {
		this$1.page.onApplied();
	}

	SettingsPage$8(SettingsPageSyncListener listener) {
		this$1 = listener;
	}
}
