/*
 * Holds notices in arrival order and shows them through the most recently registered
 * LicenceDialogs. Each showNext call takes one notice off the head, so the rest wait for the next
 * registration or the next showNotification.
 */
package com.jalreza.de.units;

import com.jalreza.de.R;

import java.util.ArrayDeque;

/**
 * Notices for the user that wait until a screen can show them: a screen registers its
 * LicenceDialogs on resume, and the queued notices are shown through it one at a time.
 */
public class NotificationQueue {

	private static class Notice {
		final NotificationType type;
		final String argument;

		Notice(NotificationType type, String argument) {
			this.type = type;
			this.argument = argument;
		}
	}

	private final ArrayDeque<Notice> pending = new ArrayDeque<>();
	private LicenceDialogs dialogs;

	public void push(NotificationType type) {
		pending.add(new Notice(type, null));
	}

	public void pushWithArgument(NotificationType type, String argument) {
		pending.add(new Notice(type, argument));
	}

	/**
	 * Queues a notice and shows it at once when a screen is registered.
	 */
	public void showNotification(NotificationType type) {
		push(type);
		if (dialogs != null) {
			// Shows the oldest waiting notice, which is the one just pushed only when the queue
			// was empty.
			showNext(dialogs);
		}
	}

	/**
	 * Registers the current screen's dialogs and shows the next waiting notice there.
	 */
	public void setDialogs(LicenceDialogs dialogs) {
		this.dialogs = dialogs;
		showNext(dialogs);
	}

	public void showNext(LicenceDialogs dialogs) {
		// poll removes the notice before it is shown, so each notice is shown at most once; an
		// empty queue does nothing.
		Notice notice = pending.poll();
		if (notice == null) {
			return;
		}
		switch (notice.type) {
			case DeviceLimitExceeded:
				dialogs.showDeviceLimit();
				break;
			case FirstLernsystemLogin:
				dialogs.showSyncFirstLogin();
				break;
			case PrelimaryLernsystemLicence:
				dialogs.showSyncPreliminary();
				break;
			case LernsystemLoginUnlock:
				// Only pushWithArgument sets the argument; a notice queued with push hands null
				// here.
				dialogs.showSnack(notice.argument);
				break;
			case AppLocked:
			case LernsystemLicenceExpired:
				dialogs.showLicenceExpired();
				break;
			case LernsystemLicenceChangedToBounce:
				dialogs.showLicenceBounce();
				break;
			case InApp:
			case HQVideosInFullVersion:
				dialogs.showHqVideoDialog(R.string.cVIDEO_HQ_AVAILABLE);
				break;
		}
	}
}
