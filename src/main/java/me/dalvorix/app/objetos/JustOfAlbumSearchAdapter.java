package me.dalvorix.app.objetos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.dalvorix.app.R;
import me.dalvorix.app.util.HTTPUtils;

/**
 * Like AlbumSearchAdapter, but each row's thumbnail is fetched by album id through HTTPUtils.
 */
public class JustOfAlbumSearchAdapter extends ArrayAdapter<Album> 
{
    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private Bitmap deaultPhoto;
    
    public JustOfAlbumSearchAdapter(Context content, int textViewResourceId)
    {
		super(content, textViewResourceId);
		this.view = content;
		// Placeholder is decoded once and shared by every row without an id.
		deaultPhoto = BitmapFactory.decodeResource(this.view.getResources(), R.drawable.empty_photo);
	}

    private Context view;
   
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View v = convertView;
        if (v == null)
        {
            v = vi.inflate(R.layout.item_list, null);
        }
        try
        {
			Album s = getItem(position);
            
			TextView productName = (TextView) v.findViewById(R.id.album_name);

			// A missing name or artist shows as an empty line.
			String message = (s.getName() == null ? "" : s.getName()) + System.getProperty("line.separator") + (s.getArtist() == null ? "" : s.getArtist()) + System.getProperty("line.separator") + System.getProperty("line.separator");
			System.out.println(message);
			productName.setText(message);
			
			final ImageView image = (ImageView) v.findViewById(R.id.album_thumb);
			// Every row shows the placeholder first. A row with an id then shows whatever
			// readAlbumThumb returns, read in the background, unless it shows another album by then.
			image.setImageBitmap(deaultPhoto);
			image.setTag(s.getIdAlbum());
			if (s.getIdAlbum() != null)
			{
				final Long id = s.getIdAlbum();
				new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						return HTTPUtils.readAlbumThumb(id);
					}

					@Override
					protected void onPostExecute(Bitmap thumb) {
						if (id.equals(image.getTag())) {
							image.setImageBitmap(thumb);
						}
					}
				}.execute();
			}	

        }
        catch (Exception e)
		{
        	// Any failure is logged under tag "MT" and the row is returned as it is.
        	Log.i("MT", e.getMessage() == null ? "ERROR" : e.getMessage());
		}
        
        return v;
    }

}
