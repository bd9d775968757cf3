/*
 * Builds the home list at runtime from R.array.activity_000_classes, where each entry is a fully
 * qualified activity class name. The simple name after the last dot picks a string resource for
 * the row label, and a tap starts the class at the same index. titles[i] always labels classes[i],
 * so the rows and the array must stay in step.
 */
package com.mivorio.dev706374.app743157;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the pages of R.array.activity_000_classes by their titles and opens the
 * one tapped.
 */
public class Activity000 extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Example: "com.mivorio.dev706374.app743157.Audio267312" gives "Audio267312", so the
			// label comes from Audio267312_activity_title. A name with no dot is used whole, since
			// lastIndexOf returns -1.
			String page = classes[i].substring(classes[i].lastIndexOf('.') + 1);
			// getIdentifier returns 0 when no such string exists, and getString(0) then throws
			// Resources.NotFoundException, so every listed class needs its title string.
			titles[i] = getString(getResources().getIdentifier(page + "_activity_title", "string", getPackageName()));
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(Activity000.this, classes[position]));
			}
		});
		setContentView(list);
	}
}
