/*
 * Each kind maps to one LicenceDialogs call in NotificationQueue.showNext, and some kinds share a
 * dialog.
 */
package com.jalreza.de.units;

/**
 * The notices that NotificationQueue shows through LicenceDialogs.
 */
public enum NotificationType {
	InApp,
	HQVideosInFullVersion,
	DeviceLimitExceeded,
	FirstLernsystemLogin,
	PrelimaryLernsystemLicence,
	LernsystemLoginUnlock,
	AppLocked,
	LernsystemLicenceExpired,
	LernsystemLicenceChangedToBounce
}
