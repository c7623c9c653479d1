/*
 * Shows the log of one folder pair's last sync as a list, taking the pair's id and the screen
 * title from extras of the intent that started it.
 */
package com.ixnelia.gdrivepro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.ixnelia.gdrive.R;

/**
 * The log of one folder pair's last sync, titled with its Drive folder.
 */
public class DetailsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details);
		setTitle(getIntent().getStringExtra(AppConstants.EXTRA_NAME));
		SyncDatabaseHelper dbHelper = new SyncDatabaseHelper(this);
		ListView list = (ListView) findViewById(R.id.historylist);
		// A missing id extra falls back to -1, and the list then shows whatever
		// getHistoryForFolder returns for that id.
		list.setAdapter(new HistoryAdapter(this, R.layout.history_item,
				dbHelper.getHistoryForFolder(getIntent().getIntExtra(AppConstants.EXTRA_ID, -1))));
	}
}
