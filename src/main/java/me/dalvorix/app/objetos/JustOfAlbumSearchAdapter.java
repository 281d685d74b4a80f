package me.dalvorix.app.objetos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
			Album s = (Album) getItem(position);
            
			TextView productName = (TextView) v.findViewById(R.id.album_name);

			String message = s.getName().toString() + System.getProperty("line.separator") + s.getArtist().toString() + System.getProperty("line.separator") + System.getProperty("line.separator");
			System.out.println(message);
			productName.setText(message);
			
			Bitmap thumb;
			ImageView image = (ImageView) v.findViewById(R.id.album_thumb);
			// Rows without an id get the placeholder; otherwise whatever readAlbumThumb returns is
			// shown, with no fallback to the placeholder.
			if (s.getIdAlbum() != null)
			{
				thumb = HTTPUtils.readAlbumThumb(s.getIdAlbum());
				
				image.setImageBitmap(thumb);
			}	
			else
			{
				image.setImageBitmap(deaultPhoto);
			}

        }
        catch (Exception e)
		{
        	// Any failure is logged under tag "MT" and the row is returned unchanged, so a
        	// recycled view may still show an earlier album.
        	Log.i("MT", e.getMessage() == null ? "ERROR" : e.getMessage());
		}
        
        return v;
    }

}
