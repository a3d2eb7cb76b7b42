// Stands in for com.solsavia.aboutlib.AboutFragmentActivity (the maker's about library, not fetched).
package com.solsavia.aboutlib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent extras = getIntent();
		String appName = extras.getStringExtra("app_name");
		int pad = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView name = new TextView(this);
		name.setText(appName);
		name.setTextSize(24);
		name.setTextColor(extras.getIntExtra("theme_color", Color.BLACK));
		layout.addView(name);

		TextView version = new TextView(this);
		try {
			version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			version.setText("Version unknown");
		}
		layout.addView(version);

		addButton(layout, "Email", extras.getIntExtra("email_icon", 0),
				new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, appName));
		addButton(layout, "Website", extras.getIntExtra("web_icon", 0),
				new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getStringExtra("server_data_path"))));
		addButton(layout, "Download", extras.getIntExtra("download_icon", 0),
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	private void addButton(LinearLayout layout, String text, int icon, final Intent intent) {
		Button button = new Button(this);
		button.setText(text);
		button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});
		layout.addView(button);
	}
}
