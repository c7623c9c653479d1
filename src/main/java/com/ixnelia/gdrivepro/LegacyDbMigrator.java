package com.ixnelia.gdrivepro;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every table of a database to an XML file on external storage: one root element named
 * after the database, a table element per table, a row element per row and a col element per
 * column in table order. SettingsActivity's import and SyncDatabaseHelper's upgrade read it back.
 */
public class LegacyDbMigrator {

	private SQLiteDatabase db;

	public LegacyDbMigrator(SQLiteDatabase db) {
		this.db = db;
	}

	public void exportToXml(String dbName, String fileName) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), fileName + ".xml");
		OutputStream out = new FileOutputStream(file);
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, dbName);
			Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?",
					new String[] { "table" });
			try {
				while (tables.moveToNext()) {
					String table = tables.getString(0);
					xml.startTag(null, "table").attribute(null, "name", table);
					Cursor rows = db.query("\"" + table + "\"", null, null, null, null, null, null);
					try {
						while (rows.moveToNext()) {
							xml.startTag(null, "row");
							for (int i = 0; i < rows.getColumnCount(); i++) {
								xml.startTag(null, "col");
								if (!rows.isNull(i)) {
									xml.text(rows.getString(i));
								}
								xml.endTag(null, "col");
							}
							xml.endTag(null, "row");
						}
					} finally {
						rows.close();
					}
					xml.endTag(null, "table");
				}
			} finally {
				tables.close();
			}
			xml.endTag(null, dbName);
			xml.endDocument();
		} finally {
			out.close();
		}
	}
}
