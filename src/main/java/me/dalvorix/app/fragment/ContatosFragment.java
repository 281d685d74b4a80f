/*
 * Lists the device's contacts that have a phone number in a grid and lets the user give each one
 * its own tone, no tone or the default tone. onCreate shows a progress dialog and starts a worker
 * thread that runs getContacts to fill items. The worker then sends message 0 to the refresh
 * handler, which copies the listable rows into the adapter on the handler's thread and dismisses
 * the dialog. Tapping a row opens an option dialog whose buttons call chooseTone, noTone, editTone
 * or useDefaultTone. Each of these changes the ContactRow's tone, persists or removes it through
 * ContactDAO and refreshes the adapter. Timing edits made in EditToneActivity come back through
 * onActivityResult, which finds the row by the position passed out in editTone.
 */
package me.dalvorix.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.config.ConfigParams;
import me.dalvorix.app.contacts.ContactAdapter;
import me.dalvorix.app.contacts.ContactDAO;
import me.dalvorix.app.contacts.ContactRow;
import me.dalvorix.app.gridutil.ImageFetcher;
import me.dalvorix.app.objetos.Video;
import me.dalvorix.app.settings.EditToneActivity;
import me.dalvorix.app.tone.Tone;
import me.dalvorix.app.tone.Tone.ToneStatus;
import me.dalvorix.app.tone.Tone.ToneType;
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.ToneUtils;

/**
 * This fragment displays the user's phone contacts.
 */
public class ContatosFragment extends Fragment implements OnItemClickListener {

	public static final String TAG = ContatosFragment.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult in editTone; onActivityResult only acts on
	 * results carrying it.
	 */
	public static final int EDIT_CONTACT_TONE = 111;
	/**
	 * Message code for the refresh handler; its case dismisses the progress dialog and shows a
	 * toast that a recommendation was sent.
	 */
	private static final int RECOMMEND_SENT = 2;

	private static final String CONTATOS_SCHEME = "class";
	private static final String CONTATOS_AUTHORITY = "contato";
	public static final Uri CONTATOS_URI = new Uri.Builder().scheme(CONTATOS_SCHEME)
			.authority(CONTATOS_AUTHORITY).build();

	/**
	 * Column order here fixes the indices below; getContacts reads the contact id through
	 * COLUMN_CONTACT_ID, so reordering this array means updating both constants.
	 */
	public static String[] CONTACTS_PROJECTION = new String[] { Contacts._ID,
			Contacts.DISPLAY_NAME };
	public static int COLUMN_CONTACT_ID = 0;
	public static int COLUMN_CONTACT_NAME = 1;

	private static final String TAGG = "ImageGridFragment";
	/**
	 * Sizes are in dp. onCreateView picks the widest of the three placements (728x90, 480x60,
	 * 320x50) whose width fits the screen.
	 */
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int BANNER_AD_WIDTH = 320;
	private String[] ImageViewList;

	List<Video> albums;

	private static final String IMAGE_CACHE_DIR = "thumbs";

	private GridView mGridView;

	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private int mImageThumbSpacing;

	private ProgressDialog progressDialog;

	public Animation anim;

	ContactAdapter adapter;

	Toast alert;
	TextView alertText;

	private View v;

	private LinearLayout mmadContainere;

	String video;

	ContactDAO contactDAO;

	ToneDAO toneDAO;

	private ConfigParams config;

	private static final String URL_VIDEOS = "http://203.0.113.10/sites/videos/feed.php";

	List<Video> fn = new ArrayList<Video>();

	/**
	 * Progress handling.
	 */
	Handler refresh = new Handler() {

		// Handler() with no looper argument binds to the looper of the thread that constructs the
		// fragment. Adapter and view changes made here therefore stay off the loader thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				// items holds every loaded row, but only visible rows that have a phone reach the
				// grid. An empty or null items list leaves the adapter untouched.
				if (items != null && items.size() > 0) {
					adapter.clear();
					for (int i = 0; i < items.size(); i++) {
						ContactRow ic = items.get(i);
						if (ic.isVisible() && ic.hasPhone()) {
							adapter.add(ic);
						}
					}
				}

				// The grid's empty view, shown while no contact is listed, now says that there is
				// none. A failure here is swallowed so that the dismiss and the adapter refresh below
				// still run.
				try {
					((TextView) mGridView.getEmptyView()).setText(R.string.contacts_no_items);
				} catch (Throwable t) {
					// continue
				}

				// The dialog opened in onCreate may already be gone, so it is dismissed only while
				// still showing.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				adapter.notifyDataSetChanged();
				break;
			case RECOMMEND_SENT:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.recommendation_sent, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Worker thread to load the Contact list
	 */
	private Runnable backgroundLoad = new Runnable() {

		@Override
		public void run() {
			// A fresh list is assigned before loading because getContacts only appends to items.
			items = new ArrayList<ContactRow>();
			getContacts();
			// Message 0 hands the finished list to the handler, which fills the adapter.
			refresh.sendEmptyMessage(0);
		}
	};

	/**
	 * All loaded contacts, including hidden or phone-less ones. The adapter holds the same
	 * ContactRow objects, so tone changes made through remove() also show in the grid.
	 */
	private ArrayList<ContactRow> items;
	private int lastFirst = -1;
	/**
	 * Passed as the Contacts query selection; null selects every contact.
	 */
	private String selection = null;
	/**
	 * Set by the tone chooser's list taps and read by its OK button. pickedTone holds the tapped
	 * tone until OK assigns it.
	 */
	private boolean toneChanged;
	private Tone pickedTone;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.videos, container, false);

		TextView textTitle = (TextView) v.findViewById(R.id.text_title);
		textTitle.setText("My contact list");

		// Worked case: a 1080 px screen at density 3 gives 2184 px for 728 dp and 1440 px for 480
		// dp, so neither fits and 320x50 stays.
		int placementWidth = BANNER_AD_WIDTH;
		int placementHeight = BANNER_AD_HEIGHT;
		if (canFit(IAB_LEADERBOARD_WIDTH)) {
			placementWidth = IAB_LEADERBOARD_WIDTH;
			placementHeight = IAB_LEADERBOARD_HEIGHT;
		} else if (canFit(MED_BANNER_WIDTH)) {

			placementWidth = MED_BANNER_WIDTH;
			placementHeight = MED_BANNER_HEIGHT;
		}

		MMAdView adView = (MMAdView) v.findViewById(R.id.adView);

		// Set up a MMRequest instance to add information to your ads
	
		MMRequest request = new MMRequest();

		adView.setMMRequest(request);

		// Sets the placement id and initialises the SDK before getAd below requests an ad.
		ShowMillennialMediaAd();
		adView.getAd();

		adView.setWidth(placementWidth);
		adView.setHeight(placementHeight);

		// Resize the banner to fit the bottom of the screen

		int layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth,
				getResources().getDisplayMetrics());
		int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				placementHeight, getResources().getDisplayMetrics());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth,
				layoutHeight);

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(layoutParams);

		RelativeLayout relative_videos = (RelativeLayout) v.findViewById(R.id.relative_videos);

		// Removing and re-adding the ad view makes it the last child of the RelativeLayout, so it
		// draws above the grid, pinned to the bottom centre.
		relative_videos.removeView(adView);

		relative_videos.addView(adView);


		mGridView = (GridView) v.findViewById(R.id.gridviewVideo);
		mGridView.setOnItemClickListener(this);

		// Shows the loading text while the adapter is empty. The handler replaces it with the
		// no-contacts text once loading ends. GridView.setEmptyView switches its visibility to
		// match the adapter.
		TextView emptyView = new TextView(getActivity());
		emptyView.setText(R.string.contacts_loading);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_VERTICAL);
		// Read later by the OK button of the tone chooser.
		config = ConfigParams.getInstance(getActivity().getApplicationContext());

		emptyView.setLayoutParams(p);
		emptyView.setVisibility(View.GONE);
		relative_videos.addView(emptyView);
		mGridView.setEmptyView(emptyView);

		adapter = new ContactAdapter(this.getActivity(), R.layout.ringer_contact_row_view);
		mGridView.setAdapter(adapter);


		return v;
	}

	
	/**
	 * Converts the ad width from dp to pixels with the current density and compares it with the
	 * screen width. For example, 480 dp at density 2 is 960 px, which fits a 1080 px wide screen.
	 */
	protected boolean canFit(int adWidth) {

		int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth,
				getResources().getDisplayMetrics());

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels >= adWidthPx;
	}

	/**
	 * Looks the ad view up through v, so it only works after onCreateView has inflated the layout.
	 * Any exception is printed and swallowed so view creation goes on.
	 */
	protected void ShowMillennialMediaAd() {
		try {
			MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
			adView.setApid("YOUR_APID");
			MMRequest request = new MMRequest();
			adView.setMMRequest(request);

			// Initialize the SDK.

			MMSDK.initialize(getActivity());

		} catch (Exception ex) {

			System.out.println(ex);

		}
	}

	/**
	 * Loading starts here, before onCreateView. The progress dialog shown here is dismissed by the
	 * handler once message 0 arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		contactDAO = ContactDAO.getInstance(getActivity().getApplicationContext());
		toneDAO = ToneDAO.getInstance(getActivity().getApplicationContext());
		progressDialog = ProgressDialog.show(getActivity(), "", "Loading contacts...");
		Thread thread = new Thread(null, backgroundLoad, "Background Contact Loader");
		thread.start();

	}

	/**
	 * Runs on the loader thread. One query lists all contacts sorted by display name in locale
	 * order, and each row is turned into a ContactRow by ContactDAO; rows it returns null for are
	 * skipped. Two further queries per contact then fetch a phone number and an email, so N
	 * contacts cost 2N+1 provider queries.
	 */
	private void getContacts() {

		Cursor c = getActivity().getContentResolver().query(Contacts.CONTENT_URI, CONTACTS_PROJECTION,
				selection, null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		// moveToFirst is false on an empty result, which skips the loop.
		if (c != null && c.moveToFirst()) {
			do {

				long contactId = c.getLong(COLUMN_CONTACT_ID);

				ContactRow ct = contactDAO.loadContactById(contactId, c);

				if (ct != null) {
					items.add(ct);
				}
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();

		// The value read below is column 1 of each projection: the number for phones, the address
		// for emails.
		String[] PHONES_PROJECTION = new String[] { Phone.CONTACT_ID, Phone.NUMBER,

		};

		String[] EMAIL_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.DATA

		};

		for (ContactRow ct : items) {

			// The local selection hides the field of the same name. A contact with id 42 gives
			// "(contact_id = 42)".
			String selection = "(" + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
					+ ct.getContactId() + ")";

			Cursor pho = getActivity().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, selection, null,
					null);
			// Only the first matching phone row is used. A contact without one keeps whatever
			// phone ContactDAO gave it, which decides hasPhone in the handler.
			if (pho != null && pho.moveToFirst()) {
				ct.setPhone(pho.getString(1));
			}

			if (pho != null)
				pho.close();

			String sel = "(" + ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "
					+ ct.getContactId() + ")";

			Cursor em = getActivity().getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION, sel, null, null);
			if (em != null && em.moveToFirst()) {
				ct.setEmail(em.getString(1));
			}

			if (em != null)
				em.close();

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// The options depend on the current tone. No tone record offers choose or no-tone; NO_TONE
		// offers choose or default. Any other tone offers four options, with "edit" for non-custom
		// tones and "view" for custom ones.
		final ContactRow c = adapter.getItem(position);

		String[] options;

		if (c.getTone() == null) {
			options = new String[] { getActivity().getResources().getString(R.string.menu_choose_tone),
					getActivity().getResources().getString(R.string.menu_no_tone) };
		} else if (c.getTone().getType() == ToneType.NO_TONE) {
			options = new String[] { getActivity().getResources().getString(R.string.menu_choose_tone),
					getActivity().getResources().getString(R.string.menu_default_tone) };
		} else {
			options = new String[] {
					getActivity().getResources().getString(R.string.menu_choose_tone),
					getActivity().getResources().getString(R.string.menu_no_tone),
					c.getTone().getType() != ToneType.CUSTOM_TONE ? getActivity().getResources()
							.getString(R.string.menu_edit_tone) : getActivity().getResources().getString(
							R.string.menu_view_tone),
					getActivity().getResources().getString(R.string.menu_default_tone) };
		}

		final AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
		db.setTitle(c.getName());

		final Dialog dialog = new Dialog(getActivity());

		// Four options use the four-button layout; two options use the two-button layout, which
		// has no edit or default button.
		if (options.length > 2) {
			Window window = dialog.getWindow();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.pop_dialog_options);

	
			TextView textVideo = (TextView) dialog.findViewById(R.id.user_name_contato);

			String nameVideo = (String) c.getName();

			textVideo.setText(nameVideo);

			Button btnChosse = (Button) dialog.findViewById(R.id.btn_chosse_tone);

			btnChosse.setText(options[0]);

			btnChosse.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseTone(c, position);
					dialog.dismiss();
				}
			});

			Button btnDont = (Button) dialog.findViewById(R.id.btn_not_video);

			btnDont.setText(options[1]);

			btnDont.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The second button reads "default" when the tone is NO_TONE, so that case
					// resets to the default. Otherwise it sets no tone.
					if (c.getTone() != null && c.getTone().getType() == ToneType.NO_TONE) {
						useDefaultTone(c);
						dialog.dismiss();
					} else {
						noTone(c);
						dialog.dismiss();
					}
				}
			});

			// Opens the tone editor for the contact's current tone; this layout only appears when
			// a tone other than NO_TONE is set.
			Button btnEdit = (Button) dialog.findViewById(R.id.btn_edit_video);
			btnEdit.setText(options[2]);

			btnEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editTone(c, position);
					dialog.dismiss();
				}
			});

			Button btnDefault = (Button) dialog.findViewById(R.id.btn_default);

			btnDefault.setText(options[3]);

			btnDefault.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					useDefaultTone(c);
					dialog.dismiss();
				}
			});

		} else {

			Window window = dialog.getWindow();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.pop_dialog_options1);

			TextView textVideo = (TextView) dialog.findViewById(R.id.user_name_contato1);

			String nameVideo = (String) c.getName();

			textVideo.setText(nameVideo);

			Button btnChosse = (Button) dialog.findViewById(R.id.btn_chosse_tone1);

			btnChosse.setText(options[0]);

			btnChosse.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseTone(c, position);
					dialog.dismiss();
				}
			});

			Button btnDont = (Button) dialog.findViewById(R.id.btn_not_video1);

			btnDont.setText(options[1]);

			btnDont.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (c.getTone() != null && c.getTone().getType() == ToneType.NO_TONE) {
						useDefaultTone(c);
						dialog.dismiss();
					} else {
						noTone(c);
						dialog.dismiss();
					}
				}
			});

		}

		dialog.show();

	}

	/**
	 * A null tone plus removing the stored record is what "default tone" means here. onItemClick
	 * then offers choose or no-tone for this row.
	 */
	private void useDefaultTone(ContactRow entry) {
		entry.setTone(null);
		contactDAO.remove(entry.getContactId());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores the shared Tone.noTone marker, which onItemClick detects by its NO_TONE type.
	 */
	private void noTone(ContactRow c) {
		c.setTone(Tone.noTone);
		contactDAO.persist(c);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reloads the cached tone list if it is empty; if it is still empty, a toast is shown instead
	 * of the chooser. The chooser preselects the contact's current tone. OK assigns a changed
	 * pick, persists it, refreshes the grid and opens the editor for the new tone.
	 */
	private void chooseTone(final ContactRow c, final int position) {

		if (ToneUtils.getTonesCount() == 0) {
			ToneUtils.updateToneList(toneDAO, getActivity().getContentResolver());
		}

		if (ToneUtils.getTonesCount() != 0) {

			try {

				AlertDialog.Builder dd = new AlertDialog.Builder(getActivity());
				dd.setTitle(c.getName());

				final List<Tone> list = ToneUtils.getTones();
				String[] items = new String[list.size()];

				int selected = -1;

				// For example, if the contact's tone equals the third listed tone, selected
				// becomes 2. If it matches none, selected stays -1 and nothing is checked.
				for (int i = 0; i < items.length; i++) {
					items[i] = list.get(i).getFormatName();

					if (c.getTone() != null) {
						if (c.getTone().equals(list.get(i))) {
							selected = i;
						}
					}
				}

				final int p = selected;
				// A pick left by an earlier chooser that was cancelled is not this contact's.
				toneChanged = false;
				dd.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int position) {
						try {
							// Reset on every tap. It is only set when the tapped tone differs from
							// the one checked when the dialog opened. The tapped tone is kept apart
							// until OK gives it to the contact.
							toneChanged = false;
							Tone vt = list.get(position);
							// p of -1 means the contact's tone was not in the list, so any tap
							// counts as a change.
							if (p == -1 || !vt.equals(list.get(p))) {
								pickedTone = vt;
								toneChanged = true;
							}
						} catch (Exception e) {
						}
					}
				});
				dd.setPositiveButton(R.string.dialog_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Without a tap on a different tone, OK leaves the contact
									// unchanged. Exceptions here are swallowed, so a failure
									// closes the dialog silently.
									if (toneChanged) {
										c.setTone(pickedTone);
									}
									if (toneChanged && c.getTone() != null) {

										if (config.isEnableTwitter()) {
										}

										if (config.isEnableFacebook()) {
										}

										contactDAO.persist(c);
										adapter.notifyDataSetChanged();
										editTone(c, position);
									}
								} catch (Exception e) {
								}

							}
						});

				dd.setNegativeButton(R.string.dialog_cancel_button,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								// User clicked Cancel

							}
						});

				// display dialog
				Dialog d = dd.create();
				d.show();

			} catch (Exception e) {
			}

		} else {
			Toast.makeText(getActivity(), R.string.ringer_no_tones, Toast.LENGTH_SHORT).show();
		}

	}

 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both videoTime and position must be present (-1 marks missing); soundTime defaults to 0.
		// The row is found by adapter position, so the grid order must not change while the editor
		// is open.
		if (resultCode == Activity.RESULT_OK && requestCode == EDIT_CONTACT_TONE) {

			int videoTime = data.getIntExtra("videoTime", -1);

			int pos = data.getIntExtra("position", -1);

			if (videoTime != -1 && pos != -1) {

				ContactRow c = adapter.getItem(pos);

				int soundTime = data.getIntExtra("soundTime", 0);

				c.getTone().setVideoInitTime(videoTime);
				c.getTone().setSoundInitTime(soundTime);

				contactDAO.persist(c);
			}

		}
	}


	/**
	 * A valid tone opens EditToneActivity with the name, the tone's string form and the row
	 * position. editTime is false only for custom tones.
	 */
	private void editTone(final ContactRow entry, final int position) {

		// An INVALID tone is reset to the default, the tone list is reloaded, and a second later
		// the user is asked to choose again.
		if (entry.getTone().getStatus() != ToneStatus.INVALID) {
			Intent crop = new Intent(getActivity(), EditToneActivity.class);

			crop.putExtra("title", entry.getName());
			crop.putExtra("videoTone", entry.getTone().toString());
			crop.putExtra("editTime",
					entry.getTone().getType() == ToneType.CUSTOM_TONE ? false : true);
			crop.putExtra("position", position);

			startActivityForResult(crop, EDIT_CONTACT_TONE);
		} else {
			useDefaultTone(entry);
			ToneUtils.updateToneList(toneDAO, getActivity().getContentResolver());

			Toast.makeText(getActivity(), entry.getName() + "'s Tone is Invalid.", Toast.LENGTH_LONG)
					.show();
			// Runs on the refresh handler's thread about 1000 ms later, after the toast and the
			// tone list reload.
			refresh.postDelayed(new Runnable() {
				public void run() {
					chooseTone(entry, position);
				}
			}, 1000);
		}

	}

	/**
	 * Resets every loaded contact whose tone is in the removed list to the default: a null tone
	 * and its stored record removed. The adapter is only notified when at least one contact
	 * changed.
	 */
	public void remove(List<Tone> removed) {
		boolean r = false;

		for (ContactRow c : items) {
			if (removed.contains(c.getTone())) {
				r = true;
				c.setTone(null);
				contactDAO.remove(c.getContactId());
			}
		}

		if (r) {
			adapter.notifyDataSetChanged();
		}
	}

}
