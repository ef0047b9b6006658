package com.dranotia.clientui.device.settings;

/**
 * Runs on a conduit worker after a successful apply on a page that resets on synchronization:
 * the page is built again from the devices' new settings.
 */
class SettingsPage$7 implements Runnable {
	final SettingsPageSyncListener this$1;

	public void run() {
		this$1.page.reset();
	}

	SettingsPage$7(SettingsPageSyncListener listener) {
		this$1 = listener;
	}
}
