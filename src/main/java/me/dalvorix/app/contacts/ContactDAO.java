/*
 * Reads contacts from the Android contacts provider and merges them with per-contact data kept in
 * a private SharedPreferences file. Each key there is a contact id and each value is
 * ContactRow.toString(). Phone lookups retry the number with each prefix in pref until the
 * provider matches, then use the first matching row. Loaded rows take id and name from the
 * provider, a photo decoded at size 80, and the tone from the saved string; persist and remove
 * write and delete those entries.
 */
package me.dalvorix.app.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.utils.MyUtils;
import me.dalvorix.app.fragment.ContatosFragment;

public class ContactDAO {

	/**
	 * The single instance keeps the context from the first getInstance call; contexts passed later
	 * are ignored.
	 */
	private static ContactDAO instance;
	private static SharedPreferences contactPreferences;
	private Context context;

	/**
	 * Tried in order before the trimmed number: for "123" the lookups are "123", "1123", "+1123",
	 * "0123", "+123", stopping at the first match.
	 */
	private String[] pref = new String[] { "","1", "+1", "0", "+"};

	private ContactDAO(Context context) {
		this.context = context;
		contactPreferences = context.getSharedPreferences("ContactDAO", Context.MODE_PRIVATE);
	}

	public static ContactDAO getInstance(Context context) {
		if (instance != null) {
			return instance;
		} else {
			instance = new ContactDAO(context);
			return instance;
		}
	}

	public ContactRow loadContactByPhone(String phoneNumber) {

		ContactRow result = null;
		if (phoneNumber != null && phoneNumber.trim().length() > 0) {
			
			
			final String[] PHONES_PROJECTION = new String[] {
					Contacts._ID, 
					Contacts.DISPLAY_NAME,
					PhoneLookup.NUMBER};
			
			Cursor c = null;
			boolean ok = false;
			// A query that throws leaves c null and counts as no match; after the loop c is open
			// only when ok is true.
			for (int i=0; !ok && i < pref.length; i++) {
				
				c = null;
				try {
					c = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pref[i] + phoneNumber.trim())), PHONES_PROJECTION, null, null, null);
				} catch (Exception e) {
					
				}
				
				if (c == null || !c.moveToFirst()) {
					ok = false;
					// A cursor without a match is closed before the next prefix is tried.
					if (c != null) {
						c.close();
					}
				} else {
					ok = true;
				}
			}
			
			if (ok) {
				result = new ContactRow();
				final long contactId = c.getLong(0);
				final String name = c.getString(1);
				c.close();
				// The saved entry supplies the tone; if parsing fails, result stays the empty row
				// made above, and in both cases id and name then come from the provider.
				if (contactPreferences.contains(""+contactId)) {
					// retrieve data from shared preferences
					try {
						result = ContactRow.parse(contactPreferences.getString("" + contactId, null));
					} catch (Exception e) {
					}
				}
				result.setContactId(contactId);
				result.setName(name);
				
				Bitmap photo = MyUtils.decodeStream(context.getContentResolver(), contactId, 80);
				// When the first decode gives nothing, the blob from the contact's Photo directory
				// is decoded at the same size; the photo can still be null.
				if (photo == null) {
					final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
	
					Uri photoUri = null;
					
	
					if (contactUri != null) {
						photoUri = Uri.withAppendedPath(contactUri,
								Contacts.Photo.CONTENT_DIRECTORY);
					}
					if (photoUri != null) {
						Cursor cursor = context.getContentResolver().query(photoUri,
								new String[] { Contacts.Photo.PHOTO }, null, null,
								null);
						if (cursor != null) {
							try {
								if (cursor.moveToNext()) {
									byte[] data = cursor.getBlob(0);
									if (data != null) {
										photo = MyUtils.decodeStream(data, 80);
									}
								}
							} finally {
								cursor.close();
							}
						}
					}
				}
				
				result.setPhoto(photo);
			}
		}
		return result;
	}

	/**
	 * A cursor passed in must already sit on this contact's row with the
	 * ContatosFragment.CONTACTS_PROJECTION columns; contactId is not checked against it. Null is
	 * returned only when the method's own query finds nothing.
	 */
	public ContactRow loadContactById(long contactId, Cursor c) {

		ContactRow result = null;
		boolean ok = true;
		// Only a cursor that this method opens is closed here.
		final boolean own = c == null;
		
		if (c == null) {
			// contactId is a long, so the selection holds only its digits.
			String selection = "(" + Contacts._ID + " = " + contactId + ")";
			
			c = context.getContentResolver().query(
					Contacts.CONTENT_URI,
					ContatosFragment.CONTACTS_PROJECTION, selection, null, null);
			if (c == null || !c.moveToFirst()) {
				ok = false;
			} else {
				ok = true;
			}
		}
		
		if (ok) {
			result = new ContactRow();
			// No photo fallback query is made on this path, unlike loadContactByPhone.
			final String name = c.getString(ContatosFragment.COLUMN_CONTACT_NAME);
			if (contactPreferences.contains(""+contactId)) {
				// retrieve data from shared preferences
				try {
					result = ContactRow.parse(contactPreferences.getString("" + contactId, null));
				} catch (Exception e) {
				}
			}
			result.setContactId(contactId);
			result.setName(name);
			
			Bitmap photo = MyUtils.decodeStream(context.getContentResolver(), contactId, 80);
			result.setPhoto(photo);
		}
		if (own && c != null) {
			c.close();
		}
		return result;
	}

	/**
	 * True whenever a saved entry exists, even one whose tone is null.
	 */
	public boolean hasVideoTone(long contactId) {
		return contactPreferences.contains(""+contactId);
	}
	
	/**
	 * Returns null for a blank number, no match, or any failure, including one from parsing the
	 * stored row.
	 */
	public Tone hasVideoTone(String phoneNumber) {
		
		if (phoneNumber != null && phoneNumber.trim().length() > 0) {
			try {
				final String[] PHONES_PROJECTION = new String[] {
						Contacts._ID, 
						PhoneLookup.NUMBER};
				Cursor c = null;
				boolean ok = false;
				for (int i=0; !ok && i < pref.length; i++) {
					
					try {
						c = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pref[i] + phoneNumber.trim())), PHONES_PROJECTION, null, null, null);
					} catch (Exception e) {
						
					}
					
					if (c == null || !c.moveToFirst()) {
						ok = false;
						// A cursor without a match is closed before the next prefix is tried.
						if (c != null) {
							c.close();
						}
					} else {
						ok = true;
					}
				}
				
				if (ok) {
					// With no saved entry the empty default string is parsed; any exception from
					// that is caught below and null is returned.
					final long contactId = c.getLong(0);
					c.close();
					// The stored row is the whole contact; its tone is the third part.
					return ContactRow.parse(contactPreferences.getString(""+contactId, "")).getTone();
				}
			} catch (Throwable t) {
			}
		}
		return null;
	}

	public void persist(ContactRow cont) {
		// Needs a non-null contact id; a later persist of the same id replaces the entry, and
		// commit writes before returning.
		contactPreferences.edit().putString(cont.getContactId().toString(), cont.toString()).commit();
	}
	
	public void remove(long contactId) {
		try {
			// Removing an id with no entry leaves the file unchanged; failures are ignored.
			contactPreferences.edit().remove("" + contactId).commit();
		} catch (Exception e) {
		}
	}
	
}
