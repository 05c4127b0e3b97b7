/*
 * Shows the version label from the package manager's versionName and hands the buy button's clicks
 * to BillingManager.showBuyDialog with this activity.
 */
package com.raldanex.apps.biblegallery;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name, version and about text, with a button to the buy dialog.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Stays empty if the package lookup fails, so the line then shows the label and a trailing
		// space only.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_item_version) + " " + version);
		findViewById(R.id.about_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BillingManager.showBuyDialog(AboutActivity.this);
			}
		});
	}
}
