/*
 * Backs an AdapterView with one row per bitmap. getView reuses or inflates R.layout.item, applies
 * the Ubuntu font loaded once in the constructor, shows the bitmap at that position and labels it
 * with a name cut from the path at the same index of the album-name array. Both arrays are read by
 * the same index, so the path array must be at least as long as the bitmap array that getCount
 * reports.
 */
package me.dalvorix.app.adapterImageMeuDeus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.dalvorix.app.R;
import me.dalvorix.app.objetos.Album;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private Bitmap[] data;
	private Album ase;
	private String nameArtis[];
	private String nameAlbu[];
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	Typeface ubuntuFont;

	public LazyAdapter(Activity a, Bitmap[] d, String nameArtist[], String nameAlbum[]) {
		activity = a;
		nameArtis = nameArtist;
		nameAlbu = nameAlbum;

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
			vi = inflater.inflate(R.layout.item, null);

		TextView text = (TextView) vi.findViewById(R.id.text);
		text.setTypeface(ubuntuFont);// Setando a fonte da textView

		ImageView image = (ImageView) vi.findViewById(R.id.image);

		String name;
		// The path is split on slashes, so a leading slash yields an empty first segment. For
		// example, "/storage/emulated/0/ringer_downloads/song.mp3" gives f[4] = "ringer_downloads"
		// and the label "song.mp3". With fewer than five segments the fallback text is shown.
		String f[] = nameAlbu[position].split("/");

		if (f.length > 4) {

			if (f[4].equals("ringer_downloads") && f.length > 5)
				name = f[5];
			else
				name = f[4];
		} else
			name = "Not location name.";

		image.setImageBitmap(data[position]);

		text.setText(name);
		return vi;
	}

}
