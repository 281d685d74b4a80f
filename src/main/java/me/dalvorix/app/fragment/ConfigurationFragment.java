/*
 * A settings fragment that keeps the silent-ringer flag and the volume-key stream in ConfigParams
 * through radio buttons, offers a reset-to-defaults dialog, and places a banner ad sized to the
 * screen width. It also manages per-contact tones: backgroundLoad fills items from the contacts
 * provider and then posts message 0, so that refresh copies the listable rows into the adapter. An
 * item click opens a dialog whose buttons lead to chooseTone, noTone, editTone or useDefaultTone,
 * each of which updates the ContactRow, writes it through contactDAO and notifies the adapter.
 * onCreateView must run first, because it sets config, which the click handlers and chooseTone
 * read.
 */
package me.dalvorix.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import me.dalvorix.app.tone.ToneDAO;
import me.dalvorix.app.utils.ToneUtils;

public class ConfigurationFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String TAG = ConfigurationFragment.class.getSimpleName();
    /**
     * Ad sizes are in dp, paired as width and height. onCreateView takes the first pair whose
     * width fits the screen, checking the leaderboard first, then the medium banner, and falls
     * back to 320x50.
     */
    private static final int BANNER_AD_HEIGHT = 50;
    private static final int BANNER_AD_WIDTH = 320;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int MED_BANNER_HEIGHT = 60;
	private static final int MED_BANNER_WIDTH = 480;
    
    /**
     * Built from the same scheme and authority strings as the two constants below, so a change to
     * one must be made to both.
     */
    public static final Uri CONFIGURATION_URI = new Uri.Builder().scheme("class").authority("configuracao").build();

    private static final String CONFIGURATION_AUTHORITY = "configuracao";

    private static final String CONFIGURATION_SCHEME = "class";
	/**
	 * Message code for refresh. Code 0 means the contact load has finished, and RECOMMEND_SENT
	 * closes the progress dialog and shows a toast.
	 */
	private static final int RECOMMEND_SENT = 2;
	private static final String URL_VIDEOS = "http://203.0.113.10/sites/topVideos/videoapp/dom/sample/sampleXML.php";
	/**
	 * The full contact list built by getContacts. The adapter shows only the visible rows that
	 * have a phone, while remove() walks this whole list.
	 */
	private ArrayList<ContactRow> items;
	ToneDAO toneDAO;
	ContactDAO contactDAO;
	/**
	 * COLUMN_CONTACT_ID and COLUMN_CONTACT_NAME are indexes into this array, so reordering it
	 * means updating both.
	 */
	public static String[] CONTACTS_PROJECTION = new String[] { ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME};
	public static int COLUMN_CONTACT_ID = 0;

	public static int COLUMN_CONTACT_NAME = 1;
	
	ContactAdapter adapter;
	
	private LinearLayout mmadContainere;

	
	private ProgressDialog progressDialog;


	private String[] ImageViewList;
	
	private ListView mGridView;


	
	private View v;

	List<Video> albums;
	Toast alert;
	TextView alertText;
	public Animation anim;
	String video;
	List<Video> fn = new ArrayList<Video>();
	
	/**
	 * Created when the fragment is constructed, so it handles messages on that thread's looper.
	 * The adapter and the dialogs are touched only here, never inside backgroundLoad.
	 */
	Handler refresh = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// If items is null or empty, clear() is skipped and the adapter keeps whatever
				// rows it already had.
				if (items != null && items.size() > 0) {
					adapter.clear();
					for (int i = 0; i < items.size(); i++) {
						ContactRow ic = items.get(i);
						if (ic.isVisible() && ic.hasPhone()) {
							adapter.add(ic);
						}
					}
				}
				// Any failure in setting the empty text is swallowed, so the progress dialog is
				// still dismissed and the adapter is still notified.
				try {
					((TextView) getView()).setText(R.string.contacts_no_items);
				} catch (Throwable e) {
					/**/
				}
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				adapter.notifyDataSetChanged();

				break;
			case RECOMMEND_SENT:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.recommendation_sent, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * items is replaced with a fresh list before getContacts appends to it, so a reload never
	 * duplicates rows. Message 0 is sent only after the whole list, with its phones and emails, is
	 * built.
	 */
	private Runnable backgroundLoad = new Runnable() {

		public void run() {
			items = new ArrayList<ContactRow>();

			getContacts();
			refresh.sendEmptyMessage(0);
		}
	};

	private int lastFirst = -1;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        v =  inflater.inflate(R.layout.ringer_display_pop_options, container, false);
       
		TextView emptyView = new TextView(getActivity());
		emptyView.setText(R.string.contacts_loading);
		
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_VERTICAL);

		// config has to be set here, before the radio states are read below and before any
		// listener that writes to it can fire.
		config = ConfigParams.getInstance(getActivity().getApplicationContext());
		emptyView.setLayoutParams(p);
		emptyView.setVisibility(View.GONE);

		adapter = new ContactAdapter(getActivity(),
				R.layout.ringer_contact_row_view);

			// Worked example: a screen 1080 px wide at density 3 turns 728 dp into 2184 px and 480
			// dp into 1440 px. Both exceed 1080, so the banner stays at 320x50 dp.
			int placementWidth = BANNER_AD_WIDTH;
			int placementHeight = BANNER_AD_HEIGHT;
			// check which size of banner can be displayed
			if (canFit(IAB_LEADERBOARD_WIDTH)) {
				placementWidth = IAB_LEADERBOARD_WIDTH;
				placementHeight = IAB_LEADERBOARD_HEIGHT;
			} else if (canFit(MED_BANNER_WIDTH)) {
				placementWidth = MED_BANNER_WIDTH;
				placementHeight = MED_BANNER_HEIGHT;
			}
		
			
		MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
		 
			MMRequest request = new MMRequest();

			adView.setMMRequest(request);

			// Sets the ad id, attaches a request and initializes the SDK before getAd is called on
			// the same view.
			ShowMillennialMediaAd();
			adView.getAd();
			adView.setWidth(placementWidth);
			adView.setHeight(placementHeight);
			
		 // take the device's pixel density into account to get the correct
            // size for the banner
            int layoutWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources()
                            .getDisplayMetrics());
            // Worked example: at density 2, the 320x50 dp banner gets layout params of 640x100 px.
            int layoutHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources()
                            .getDisplayMetrics());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    layoutWidth, layoutHeight);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adView.setLayoutParams(layoutParams);

             RelativeLayout relative_list_options = (RelativeLayout)  v.findViewById(R.id.relative_list_options);

             // A view that still has a parent cannot be added again. Removing it first lets it be
             // re-added as the last child, using the new bottom-centered params.
             relative_list_options.removeView(adView);
             relative_list_options.addView(adView);
        

        final RadioButton silent_yes = (RadioButton) v.findViewById(R.id.silent_yes);
        final RadioButton silent_no = (RadioButton) v.findViewById(R.id.silent_no);
        
        // The two silent buttons always show opposite states that mirror the stored flag.
        if (config.isSilentRinger()) {
        	silent_yes.setChecked(true);
        	silent_no.setChecked(false);
        }
        else{
        	silent_yes.setChecked(false);
        	silent_no.setChecked(true);
        }
        
        final RadioButton vol_ring = (RadioButton) v.findViewById(R.id.vol_ring);
        final RadioButton vol_media = (RadioButton) v.findViewById(R.id.vol_media);
        
        
        
        // A volume setting of 1 means the ring stream and 2 means the media stream. Any other
        // value leaves both buttons unchecked.
        switch (config.getVolSetting()) {
		case 1:
			vol_ring.setChecked(true);
			break;
		case 2:
			vol_media.setChecked(true);
			break;
		}

		View.OnClickListener radio_listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Perform action on click   
				RadioButton rb = (RadioButton) v; 
				// The listener is shared by all four buttons and tells them apart by identity.
				// Every click writes to config at once, so nothing waits for the save button.
				if (rb == silent_yes) {
					config.setSilentRinger(rb.isChecked());
				} else if (rb == silent_no) {
					// Checking silent_no stores false, which is why its checked state is negated.
					config.setSilentRinger(!rb.isChecked());
				} else if (rb == vol_media) {
					config.setVolSetting(2);
					// From here on, while this activity is in front, the hardware volume keys
					// adjust the music stream.
					getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
				} else if (rb == vol_ring) {
					config.setVolSetting(1);
					getActivity().setVolumeControlStream(
							AudioManager.STREAM_RING);
				}
			}
		};
		
		TextView warning_click = (TextView) v.findViewById(R.id.warning_click);
		 warning_click.setOnClickListener(new View.OnClickListener() {
	     	public void onClick(View v) {
	     		new AlertDialog.Builder(getActivity())
				.setTitle("Warning")
				.setMessage("This will reset all the values to default. Are you sure?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) { 
			        	Log.d("AlertDialog","Positive");
			        	  // The defaults are silent on, media volume and the minimum delay. The
			        	  // same values are written to config and then shown on the radio buttons.
			        	  config.setSilentRinger(true);
			        	  config.setVolSetting(2);
			          	  config.setDelay(ConfigParams.minDelay);
			          	  // The screen and the volume keys follow the restored values.
			          	  silent_yes.setChecked(true);
			          	  silent_no.setChecked(false);
			          	  vol_media.setChecked(true);
			          	  getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			        	  dialog.dismiss();
			        	  Toast.makeText(getActivity(), "Settings was restored to default values.", Toast.LENGTH_SHORT+10).show();
			           }
			       })
			        .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			           Log.d("AlertDialog","Negative");
			           dialog.dismiss();
			           }
			       }).show();
			        
	     	}

			});
		 Button save_button = (Button) v.findViewById(R.id.save_button);
		
		 // Only shows a toast. The settings were already stored when each radio button was
		 // clicked.
		 save_button.setOnClickListener(new View.OnClickListener() {
	     	public void onClick(View v) {
			      Toast.makeText(getActivity(), "Settings was save.", Toast.LENGTH_SHORT+10).show();

	     	}

			});
	
		silent_yes.setOnClickListener(radio_listener);
        silent_no.setOnClickListener(radio_listener);
        vol_media.setOnClickListener(radio_listener);
        vol_ring.setOnClickListener(radio_listener);
      
        Button button =  (Button) v.findViewById(R.id.btn_close_default);
	
       
       
		return v;
    }
	/**
	 * Returns true if the banner ad can fit in the screen.
	 */
	protected boolean canFit(int adWidth) {
		// check if the ad size required fits within the screen's width
		int adWidthPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources()
						.getDisplayMetrics());
		// Compares the ad width, converted to pixels, against the current screen width in pixels.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels >= adWidthPx;
	}
	/**
	 * Set up an ad view and initialize the Millennial Media SDK
	 */
	protected void ShowMillennialMediaAd() {
		// Any exception in the ad setup is printed and dropped, so building the view goes on.
		try {
			MMAdView adView = (MMAdView) v.findViewById(R.id.adView);
			adView.setApid("YOUR_APID");
			MMRequest request = new MMRequest();
			adView.setMMRequest(request);
			MMSDK.initialize(getActivity());
		} catch (Exception ex) {
			System.out.println(ex);
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets this fragment take part in the activity's options-menu callbacks.
		setHasOptionsMenu(true);

	}
		

	private void getContacts() {

		// The selection field is null, so every contact is returned, sorted by display name with
		// localized collation.
		Cursor c = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				CONTACTS_PROJECTION, selection, null, "display_name COLLATE LOCALIZED ASC" );

		if (c != null && c.moveToFirst()) {
			do {

				long contactId = c.getLong(COLUMN_CONTACT_ID);

				// A null result from the DAO skips the contact, so items holds only the rows the
				// DAO could build.
				ContactRow ct = contactDAO.loadContactById(contactId,c);

				if (ct != null) {
					items.add(ct);
				}

			} while (c.moveToNext());
		}
		c.close();
		
		String [] PHONES_PROJECTION = new String[] {
			    ContactsContract.Contacts.Entity.CONTACT_ID,
			    ContactsContract.CommonDataKinds.Phone.NUMBER
			};
		String []EMAIL_PROJECTION = new String[] {
			    ContactsContract.Contacts.Entity.CONTACT_ID,
			 ContactsContract.CommonDataKinds.Email.DATA
			};
		// Each contact costs two more queries, one for phones and one for emails. Only the first
		// row of each is kept, so a contact with several numbers keeps just one phone and one
		// email.
		for (ContactRow ct : items) {
			
			// The numeric contact id is written straight into the selection string, with no
			// selection arguments.
			String selection = "("+ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "+ct.getContactId()+")";
			Cursor pho =  getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				    PHONES_PROJECTION,
				  selection,
				    null,
				   null);
	       if(pho!=null && pho.moveToFirst())
	        {
	        	ct.setPhone(pho.getString(1));	        
	        }
	       if(pho!=null)
	       {
	    	   pho.close();
	       }
	       
	    	String sel = "("+ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "+ct.getContactId()+")";
	   Cursor em =  getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
			    EMAIL_PROJECTION,
			   sel,
			    null,
			   null);
	       if(em!=null && em.moveToFirst())
	        {
	        	ct.setEmail(em.getString(1));	        
	        }
	       if(em!=null)
	       {
	       em.close();
	       }
			
		}

	} 

	// get item click -menu
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		
		// The option set depends on the contact's current tone. With no tone it is [choose, no
		// tone]. With NO_TONE it is [choose, default]. With any other tone it is [choose, no tone,
		// edit or view, default], and view is the label for CUSTOM_TONE.
		final ContactRow c = adapter.getItem(position);
		final String[] options;
		if (c.getTone() == null) {
			options = new String[] {
					getActivity().getResources().getString(R.string.menu_choose_tone),
					getActivity().getResources().getString(R.string.menu_no_tone) };
		} else {
			if (c.getTone().getType() == Tone.ToneType.NO_TONE) {
				options = new String[] {
						getActivity().getResources().getString(R.string.menu_choose_tone),
						getActivity().getResources().getString(R.string.menu_default_tone) };
			} else {
				options = new String[] {
						getActivity().getResources().getString(R.string.menu_choose_tone),
						getActivity().getResources().getString(R.string.menu_no_tone),
						c.getTone().getType() != Tone.ToneType.CUSTOM_TONE ? getActivity().getResources().getString(
								R.string.menu_edit_tone) : getActivity().getResources().getString(
								R.string.menu_view_tone),
						getActivity().getResources().getString(R.string.menu_default_tone) };
			}
		}

		

		AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
		db.setTitle(c.getName());
		final Dialog dialog = new Dialog(getActivity());
		// Two options use the two-button layout and four use the four-button layout. In both, the
		// second button sets no tone unless the contact already has NO_TONE, in which case it
		// restores the default.
		if (options.length <= 2) {
		dialog.getWindow();
		// The window feature has to be requested before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ringer_display_dialog);
		((TextView) dialog.findViewById(R.id.user_name_contato1)).setText(c.getName());

		Button btnChosse = (Button) dialog.findViewById(R.id.btn_chosse_tone1);
		btnChosse.setText(options[0]);
		btnChosse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseTone(c, position);
				dialog.dismiss();
			}
		});
		Button btnDont = (Button) dialog.findViewById(R.id.btn_not_video1);
		btnDont.setText(options[1]);
		btnDont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// As in the four-button dialog: NO_TONE goes back to the default, else no tone.
				if(c.getTone() != null && c.getTone().getType() == Tone.ToneType.NO_TONE)
					useDefaultTone(c);
				else{
					noTone(c);
				}
				dialog.dismiss();
			}
		});
		} else {
			dialog.getWindow();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.pop_dialog_options);

			// Title
			TextView  textVideo = (TextView) dialog.findViewById(R.id.user_name_contato);
			String nameVideo = (String) c.getName();
			textVideo.setText(nameVideo);

			Button btnChosse = (Button) dialog.findViewById(R.id.btn_chosse_tone);
			

			btnChosse.setText(options[0]);
			btnChosse.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					chooseTone(c, position);
					dialog.dismiss();

				}
			});
			Button btnDont = (Button) dialog.findViewById(R.id.btn_not_video);
			

			btnDont.setText(options[1]);
			btnDont.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(c.getTone() != null && c.getTone().getType() == Tone.ToneType.NO_TONE)
						useDefaultTone(c);
					else{
						noTone(c);
					}
					dialog.dismiss();

				}
			});
			Button btnEdit = (Button) dialog.findViewById(R.id.btn_edit_video);
			// The edit and view labels both lead to editTone, which decides from the tone type
			// whether editing is allowed.
			btnEdit.setText(options[2]);
			btnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editTone(c, position);
					dialog.dismiss();

				}
			});
			Button btnDefault = (Button) dialog.findViewById(R.id.btn_default);
			btnDefault.setText(options[3]);

			btnDefault.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					useDefaultTone(c);
					dialog.dismiss();

				}
			});
		}
		dialog.show();
	}
	
	
	/**
	 * A default tone is stored as no entry at all: the row's tone becomes null and its DAO record
	 * is removed.
	 */
	private void useDefaultTone(ContactRow entry) {
		entry.setTone(null);
		contactDAO.remove(entry.getContactId());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unlike the default, "no tone" is kept as the shared Tone.noTone value and persisted, so
	 * getTone() is non-null afterwards.
	 */
	private void noTone(ContactRow c) {
		c.setTone(Tone.noTone);
		contactDAO.persist(c);
		adapter.notifyDataSetChanged();

	}

	/**
	 * State shared between a chooser's list clicks and its OK button. A pick is held here until OK
	 * is pressed.
	 */
	private boolean toneChanged = false;
	private Tone pickedTone;

	private void chooseTone(final ContactRow c, final int position) { // Escolher
																	// o Tom
																	// Selecionado
		if (ToneUtils.getTonesCount() == 0) {
			ToneUtils.updateToneList(toneDAO, getActivity().getContentResolver());
		}
		if (ToneUtils.getTonesCount() == 0) {
			Toast.makeText(getActivity(), R.string.ringer_no_tones, Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				AlertDialog.Builder dd = new AlertDialog.Builder(getActivity());
				dd.setTitle(c.getName()); // Título
				final List<Tone> list = ToneUtils.getTones();

				// selected stays -1 when the contact has no tone or its tone, compared with
				// equals, is not in the list, and in that case nothing is preselected.
				int selected = -1;

				String[] items = new String[list.size()];
				for (int i = 0; i < items.length; i++) {
					items[i] = list.get(i).getFormatName();
					if (c.getTone() != null && c.getTone().equals(list.get(i))) {
						selected = i;
					}
				}
				final int p = selected;
				// A pick left by an earlier chooser that was cancelled is not this contact's.
				toneChanged = false;
				dd.setSingleChoiceItems(items, selected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								try {
									toneChanged = false;
									Tone vt = list.get(position);
									// Worked example: if the contact's tone sits at index 3,
									// tapping index 3 leaves toneChanged false, so OK changes
									// nothing. Tapping index 5 stores list.get(5) in pickedTone
									// and sets the flag.
									if (p == -1 || !vt.equals(list.get(p))) {
										// The pick is kept apart; OK gives it to the contact,
										// persists it and opens the editor.
										pickedTone = vt;
										toneChanged = true;
									}
								} catch (Exception e1) {
									/**/
								}
							}
						});
				dd.setPositiveButton(R.string.dialog_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									if (toneChanged) {
										c.setTone(pickedTone);
									}
									// Persisting and opening the editor happen only for a real
									// change. Any exception here is swallowed, and the dialog
									// still closes.
									if (toneChanged && c.getTone() != null) {
										if (config.isEnableTwitter()) {
										}
										if (config.isEnableFacebook()) {
										}
										contactDAO.persist(c);
										adapter.notifyDataSetChanged();

										editTone(c, position);

									}

								} catch (Exception e1) {
									/**/
								}

							}

						});
				// Cancel leaves the contact unchanged, and the pending pick is discarded by the
				// reset at the next chooser.
				dd.setNegativeButton(R.string.dialog_cancel_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				final Dialog d = dd.create();
				d.show();
			} catch (Exception e) {
				/**/
			}
		}
	}

	private void editTone(final ContactRow entry, final int position) {
		// Needs a non-null tone on the entry. An INVALID tone is reset to the default, the tone
		// list is reloaded, and one second later the chooser opens again.
		if (entry.getTone().getStatus() != Tone.ToneStatus.INVALID) {
			// The editor receives the contact name, the tone in its string form, and the list
			// position. editTime is false only for CUSTOM_TONE, so custom tones open for viewing
			// and every other type opens with time editing.
			Intent crop = new Intent(getActivity(), EditToneActivity.class);
			crop.putExtra("title", entry.getName());
			crop.putExtra("videoTone", entry.getTone().toString());
			crop.putExtra("editTime", entry.getTone().getType() == Tone.ToneType.CUSTOM_TONE ? false : true);
			crop.putExtra("position", position);
			startActivity(crop);
		} else {
			useDefaultTone(entry);
			ToneUtils.updateToneList(toneDAO, getActivity().getContentResolver());

			Toast.makeText(
					getActivity(),
					entry.getName() + "'s Tone is Invalid.",
					Toast.LENGTH_LONG).show();
			// must be invalid, choose again
			refresh.postDelayed(new Runnable() {
				public void run() {
					chooseTone(entry, position);
				}
			}, 1000);

		}
	}



	/**
	 * Every contact whose tone, compared with equals, is in removed goes back to the default tone,
	 * and its record is removed. The adapter is notified once, and only when at least one row
	 * changed. items must already be filled by backgroundLoad.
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

	/**
	 * Set in onCreateView and read by the radio listeners, the reset dialog and chooseTone.
	 */
	private ConfigParams config;


	private static final String IMAGE_CACHE_DIR = "thumbs";

	private static final String TAGG = "ImageGridFragment";
	/**
	 * Used as the selection in getContacts. While it is null, the contacts query has no filter.
	 */
	private String selection = null;
	private int mImageThumbSize;

	private int mImageThumbSpacing;

	private ImageFetcher mImageFetcher;
}
