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
import me.dalvorix.app.activity.AlbumSearch;

/**
 * List adapter showing each album's name and artist, with the same placeholder thumbnail on every
 * row.
 */
public class AlbumSearchAdapter extends ArrayAdapter<Album> 
{
    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    private Bitmap deaultPhoto;
    
    public AlbumSearchAdapter(AlbumSearch content, int textViewResourceId)
    {
		super(content, textViewResourceId);
		this.view = content;
		deaultPhoto = BitmapFactory.decodeResource(this.view.getResources(), R.drawable.empty_photo);
	}

    ImageView thumb;
    private AlbumSearch view;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// Recycled rows are reused and bound again; on any exception the row is returned as is.
    	View v = convertView;
        if (v == null)
        {
            v = vi.inflate(R.layout.item_list, null);
        }
        try
        {
			Album s = getItem(position);
            
			TextView productName = (TextView) v.findViewById(R.id.album_name);

			// Name and artist each end with a line separator, plus one extra; a missing name or
			// artist shows as an empty line.
			String message = (s.getName() == null ? "" : s.getName()) + System.getProperty("line.separator") + (s.getArtist() == null ? "" : s.getArtist()) + System.getProperty("line.separator") + System.getProperty("line.separator");
			System.out.println(message);
			productName.setText(message);
			
			this.thumb = (ImageView) v.findViewById(R.id.album_thumb);
	        this.thumb.setImageBitmap(deaultPhoto);

        }
        catch (Exception e)
		{
        	Log.i("MT", e.getMessage() == null ? "ERROR" : e.getMessage());
		}
        
        return v;
    }

}
