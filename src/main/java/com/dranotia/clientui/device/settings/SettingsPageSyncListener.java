package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;

import javax.swing.SwingUtilities;

// forwards synchronization results to a wrapped listener and then updates the page
class SettingsPageSyncListener implements SynchronizationListener {
	final SettingsPage page;

	/**
	 * This is called for us to tell if synchronization failed.
	 */
	public void synchronizationFailed(VisualProxy source) {
	   // The wrapped listener is told first; the page update is then queued on the Swing thread.
	   _listener.synchronizationFailed(source);
	   SwingUtilities.invokeLater(new ApplyFailed());
	      }

	/** 
	 * This is called for us to tell if synchronization succeeded.
	 */
	public void synchronizationSucceeded(VisualProxy source) {
	      _listener.synchronizationSucceeded(source);
	      // When the page resets on synchronization, the work is posted to the conduit instead of
	      // the Swing thread.
	      if (page._resetOnSynchronization) {
	         OutputConduit conduit = page._conduit;
	         conduit.post(new PageReset());
	      } else {
	         SwingUtilities.invokeLater(new Applied());
	      }
	      }

	private final SynchronizationListener _listener;

	SettingsPageSyncListener(SettingsPage page, SynchronizationListener listener) {
	      this.page = page;
	   _listener = listener;
	}

	/**
	 * Runs on the Swing thread after an apply failed: the changes are still there to apply again or
	 * undo.
	 */
	class ApplyFailed implements Runnable {
		public void run() {
			page.onApplyFailed();
		}
	}

	/**
	 * Runs on a conduit worker after a successful apply on a page that resets on synchronization:
	 * the page is built again from the devices' new settings.
	 */
	class PageReset implements Runnable {
		public void run() {
			page.reset();
		}
	}

	/**
	 * Runs on the Swing thread after a successful apply: the page's changes are applied.
	 */
	class Applied implements Runnable {
		public void run() {
			page.onApplied();
		}
	}
}
