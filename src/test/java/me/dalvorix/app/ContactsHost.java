package me.dalvorix.app;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's contacts, the host's part: a contacts provider with the queries that the app makes
 * (contacts, their phones and e-mails, and the lookup of a number).
 */
public class ContactsHost extends TestHost.Provider {

	private static final List<Object[]> CONTACTS = new ArrayList<Object[]>();
	private static final List<Cursor> GIVEN = new ArrayList<Cursor>();
	private static final Pattern ID = Pattern.compile("= (\\d+)");

	/** Puts a contact on the device; a null phone leaves it without one. */
	public static void add(long id, String name, String phone) {
		CONTACTS.add(new Object[] { id, name, phone });
	}

	/** How many of the cursors that the provider gave are still open. */
	public static int openCursors() {
		int open = 0;
		for (Cursor c : GIVEN) {
			open += c.isClosed() ? 0 : 1;
		}
		return open;
	}

	/** Empties the device's contacts and installs the provider. */
	public static void install() {
		CONTACTS.clear();
		GIVEN.clear();
		Robolectric.setupContentProvider(ContactsHost.class, ContactsContract.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		Long only = null;
		if (selection != null) {
			Matcher m = ID.matcher(selection);
			only = m.find() ? Long.valueOf(m.group(1)) : null;
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] c : CONTACTS) {
			boolean wanted;
			if (path.get(0).equals("phone_lookup")) {
				wanted = path.get(1).equals(c[2]);
			} else if (path.equals(List.of("contacts"))) {
				wanted = only == null || only.equals(c[0]);
			} else if (path.equals(List.of("data", "phones"))) {
				wanted = only.equals(c[0]) && c[2] != null;
			} else {
				wanted = false;
			}
			if (wanted) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					String column = projection[i];
					row[i] = column.equals("display_name") ? c[1]
							: column.equals("number") || column.equals("data1") ? c[2] : c[0];
				}
				cursor.addRow(row);
			}
		}
		GIVEN.add(cursor);
		return cursor;
	}
}
