/*
 * Holds one contact for the list and for saving: provider data (id, name, photo), the assigned
 * Tone, phone and email, and visible and send flags that start true. Only id, name and tone
 * survive a toString and parse round trip; photo, phone, email and the flags come back at their
 * defaults, so callers fill them again after parsing.
 */
package me.dalvorix.app.contacts;

import android.graphics.Bitmap;

import me.dalvorix.app.exception.VideoTonezException;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.utils.StringTokenizer;

public class ContactRow implements Comparable<ContactRow> {

	private Long contactId;
	private CharSequence name;
	private Bitmap photo;
	private Tone tone;
	private String email;
	private String phone;
	private boolean visible = true;
	private boolean sendSMS = true;
	private boolean sendEmail = true;
	
	public ContactRow() {
		
	}
	
	public ContactRow(Long contactId, CharSequence name, Bitmap photo) {
		super();
		this.contactId = contactId;
		this.name = name;
		this.photo = photo;
		this.tone = null;
	}

	public ContactRow(Long contactId, CharSequence name, Bitmap photo, Tone tone) {
		super();
		this.contactId = contactId;
		this.name = name;
		this.photo = photo;
		this.tone = tone;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	
	public Bitmap getPhoto() {
		return photo;
	}
	public CharSequence getName() {
		return name;
	}
	public Long getContactId() {
		return contactId;
	}
	
	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
	public void setName(CharSequence name) {
		this.name = name;
	}
	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}
	
	public Tone getTone() {
		return tone;
	}

	
	public void setTone(Tone tone) {
		this.tone = tone;
	}

	public String getEmail() {
		return email;
	}

	
	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean hasPhoneOrEmail() {
		return (phone != null || email != null);
	}
	

	public boolean hasPhone() {
		return phone != null;
	}

	public boolean hasEmail() {
		return email != null;
	}
	
	
	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}
	public void setSendSMS(boolean sendSMS) {
		this.sendSMS = sendSMS;
	}
	
	
	public boolean isSendEmail() {
		return sendEmail;
	}
	public boolean isSendSMS() {
		return sendSMS;
	}


	@Override
	public int compareTo(ContactRow another) {
		
		// Names compare ignoring case; a null name on either side throws inside the try, and 0 is
		// returned, so that row sorts equal to any other.
		int i = 0;
		try {
			i =  name.toString().compareToIgnoreCase(another.getName().toString());
		} catch (Exception e) {
		}
		return i;
	}
	
	@Override
	public String toString() {
		// A null tone is written as the text null, which parse turns back into null.
		return contactId + "|_|" + name + "|_|" + tone;
	}
	
	public static ContactRow parse(String cont) throws VideoTonezException {

		ContactRow r = new ContactRow();
		String lsep = "|_|";
		StringTokenizer tk = new StringTokenizer(cont, lsep);
		// The split must give exactly three tokens, id, name and tone, or the string is rejected.
		if (tk.countTokens() != 3) {
			throw new VideoTonezException("Invalid Contact Input String.");
		}
		try {
			r.setContactId(Long.parseLong(tk.nextToken()));
			r.setName(tk.nextToken());
			String vt = tk.nextToken();
			r.setTone(vt.length() == 0 || vt.equals("null") ? null : Tone.parse(vt));
		} catch (NumberFormatException nex) {
			throw new VideoTonezException("Invalid Input String.");
		} 
		return r;
	}
}
