/*
 * Re-checks the licence each time the app returns to the foreground, through its base class's
 * onAppResumed hook, always passing true.
 */
package com.jalreza.de.units;

import android.app.Activity;

public class SettingsBinder extends AppStateChangeDetector {
    private LicenceManager licenceManager;
    public SettingsBinder(Activity activity, LicenceManager licenceManager) {
        super(activity);
        this.licenceManager = licenceManager;
    }

    @Override
    protected void onAppResumed() {
        applyEnabled(true);
    }

    @Override
    public void resume(){
        super.resume();
    }

    /**
     * useAlarm is passed unchanged to checkLicence.
     */
    public void applyEnabled(boolean useAlarm) {
        licenceManager.checkLicence(useAlarm);
    }

}
