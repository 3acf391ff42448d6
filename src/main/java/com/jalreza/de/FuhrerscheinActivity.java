/*
 * Main menu screen: after the base menu setup, it shows either a buy button that opens billing or
 * a search button, depending on the full-version flag. It also makes the learn item open
 * LearnActivity or, when no classes are selected, the class selection dialog.
 */
package com.jalreza.de;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalreza.de.units.BillingLauncher;

public class FuhrerscheinActivity extends BaseMenuActivity {

	@Override
	public void updateMenu() {
		// The base setup runs first, so the button visibility set below is the last one applied.
		super.updateMenu();
		if (!userData.isFullVersion()) {
			buyButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
			buyButton.setOnClickListener (new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                BillingLauncher.launchBillingActivity(context);
	            }
	        });
		} else {
			buyButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
		}
		learnItem = findViewById(R.id.mainMenuLearnItem);
		learnItem.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		        // Learning needs at least one selected class; with none, the user is asked to pick
		        // classes instead.
		        if(userData.getSelectedClassNumbers().size()>0) {
		            Intent intent = new Intent(FuhrerscheinActivity.this,LearnActivity.class);
		            startActivity(intent);
		        }
		        else {
		            BaseMenuActivity.showSelectClassesDialog(FuhrerscheinActivity.this);
		        }
		    }
		});

	}
}
