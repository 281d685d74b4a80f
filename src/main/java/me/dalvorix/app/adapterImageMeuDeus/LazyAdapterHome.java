/*
 * Backs an AdapterView with one row per image URL. getView reuses or inflates
 * R.layout.custon_home_cell, labels it with the name at the same index in the Ubuntu font, and
 * hands the URL, the ImageView and a cache key to ImageLoader.DisplayImage. The URL and name
 * arrays are read by the same index, and getCount follows the URL array.
 */
package me.dalvorix.app.adapterImageMeuDeus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.dalvorix.app.R;
import me.dalvorix.app.objetos.Album;

public class LazyAdapterHome extends BaseAdapter {

	private Activity activity;
	private String[] data;
	private Album ase;
	private String nameArtis[];
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	Typeface ubuntuFont;

	public LazyAdapterHome(Activity a, String[] d, String nameArtist[], String albumViewList[]) {
		activity = a;
		nameArtis = nameArtist;

		ubuntuFont = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Ubuntu-R.ttf");

		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return data.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null)
			vi = inflater.inflate(R.layout.custon_home_cell, null);

		TextView text = (TextView) vi.findViewById(R.id.nameVideo);
		text.setTypeface(ubuntuFont);// Setando a fonte da textView

		ImageView image = (ImageView) vi.findViewById(R.id.imageFiu);
		String pictureName = nameArtis[position];
		String url = data[position];
		String arrayURL[] = url.split("/");
		// Cache key: name plus the sixth URL segment, when present
		if(!url.isEmpty() && !pictureName.isEmpty()){
			if (arrayURL.length > 5) {
				pictureName += arrayURL[5];
			}
		}
		// The label shows the plain name, not the extended key.
		text.setText(nameArtis[position]);

		imageLoader.DisplayImage(data[position], image, pictureName);
		
		return vi;
	}

}
