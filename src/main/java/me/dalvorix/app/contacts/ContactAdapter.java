/*
 * Renders each ContactRow into a list row: name, photo, a label for the current video tone, and
 * SMS/email checkboxes that write straight back into the row object. The forRecommed flag shows
 * either the tone pane or the recommendation pane in every row. Building a row can also drop a
 * tone whose video file is gone, through ToneDAO, so rendering changes stored tones.
 */
package me.dalvorix.app.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import me.dalvorix.app.R;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.ToneDAO;

public class ContactAdapter extends ArrayAdapter<ContactRow> {

	private ToneDAO toneDAO;
	/**
	 * When true, rows hide tone_pane and show recomment_pane, and the reverse when false; rows
	 * already on screen change only when getView runs again.
	 */
	private boolean forRecommed = false;

	public ContactAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		toneDAO = ToneDAO.getInstance(context);
	}

	public void setForRecommed(boolean forFb) {
		this.forRecommed = forFb;
	}
	
	public boolean isForRecommed() {
		return forRecommed;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.ringer_contact_row_view, null);
		}

		// Any exception in these steps, including a missing pane view, is swallowed and the partly
		// filled view is still returned.
		try {
			final ContactRow cont = getItem(position);

			final TextView nameView = (TextView) v
					.findViewById(R.id.contactName);
			if (nameView != null) {
				nameView.setText(cont.getName());
			}
			final ImageView bt = (ImageView) v.findViewById(R.id.badge);
			if (bt != null) {
				bt.setImageBitmap(cont.getPhoto() != null ? cont.getPhoto()
						: ConfigParams.contactPhoto);
			}
			final TextView contactVideoTone = (TextView) v
					.findViewById(R.id.contactVideoTone);
			if (contactVideoTone != null) {
				// No tone shows Default, a NO_TONE tone shows its format name without a file
				// check, and any other tone shows its name only while its video file exists.
				if (cont.getTone() == null) {
					contactVideoTone.setText("Default");
				} else if (cont.getTone().getType() == Tone.ToneType.NO_TONE) {
					contactVideoTone.setText(cont.getTone().getFormatName());
				} else {
					Tone t = cont.getTone();
					File f = new File(t.getVideoPath());
					if (f.exists()) {
						contactVideoTone.setText(t.getFormatName());
					} else {
						// The tone is dropped from ToneDAO and cleared on this row in memory; the
						// saved contact entry is not rewritten here.
						toneDAO.remove(t.getFormatName());
						cont.setTone(null);
						contactVideoTone.setText("Default");
					}
				}
			}
			
			LinearLayout tone_pane = (LinearLayout) v.findViewById(R.id.tone_pane);
			tone_pane.setVisibility(forRecommed ? View.GONE :View.VISIBLE);
			
			final CheckBox sms = (CheckBox) v.findViewById(R.id.contact_sms);
			if (sms != null) {
				// The listener is replaced before setChecked so the change event it fires updates
				// this contact, not the one a recycled view showed before; without a phone the box
				// is forced unchecked, which also sets sendSMS to false.
				sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						cont.setSendSMS(isChecked);
					}
				});
				
				sms.setChecked(cont.hasPhone() && cont.isSendSMS());
				sms.setVisibility(cont.hasPhone() ? View.VISIBLE : View.GONE);
			}
			
			final CheckBox email = (CheckBox) v.findViewById(R.id.contact_email);
			if (email != null) {
				email.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						cont.setSendEmail(isChecked);
					}
				});
				
				email.setChecked(cont.hasEmail() && cont.isSendEmail());
				email.setVisibility(cont.hasEmail() ? View.VISIBLE : View.GONE);
			}
			
			LinearLayout recomment_pane = (LinearLayout) v.findViewById(R.id.recomment_pane);
			recomment_pane.setVisibility(forRecommed ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
		}
		return v;
	}

}
