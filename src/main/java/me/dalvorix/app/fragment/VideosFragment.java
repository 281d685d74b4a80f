/*
 * Reads the videos feed on an AsyncTask that starts each time the view is created, and keeps only
 * the videos that have a link. The kept videos go to a LazyAdapterHome as three parallel arrays.
 * The same filtered list of links lets onItemClick map a grid position to the video it opens.
 * Until the task finishes, the grid has no adapter and therefore no cells.
 */
package me.dalvorix.app.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.R;
import me.dalvorix.app.adapterImageMeuDeus.LazyAdapterHome;
import me.dalvorix.app.objetos.Video;
import me.dalvorix.app.util.HTTPUtils;

/**
 * The videos feed of the app's server as a grid of thumbnails and titles. A tap opens the video.
 */
public class VideosFragment extends Fragment implements AdapterView.OnItemClickListener {

	public static final String TAG = VideosFragment.class.getSimpleName();

	private static final String VIDEOS_SCHEME = "class";
	private static final String VIDEOS_AUTHORITY = "videos";
	public static final Uri VIDEOS_URI = new Uri.Builder().scheme(VIDEOS_SCHEME).authority(VIDEOS_AUTHORITY).build();

	private static final String URL_VIDEOS = "http://203.0.113.10/sites/videos/feed.php";

	private GridView mGridView;
	/**
	 * Written in onPostExecute and read in onItemClick, both on the main thread. Its index matches
	 * the grid position.
	 */
	private final List<String> links = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.videos, container, false);
		TextView textTitle = (TextView) v.findViewById(R.id.text_title);
		textTitle.setText("Videos");
		mGridView = (GridView) v.findViewById(R.id.gridviewVideo);
		mGridView.setOnItemClickListener(this);
		new VideosTask().execute();
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(links.get(position)), "video/*");
		startActivity(intent);
	}

	/** Reads the feed; each video that has a link becomes a cell. */
	private class VideosTask extends AsyncTask<Void, Void, List<Video>> {

		@Override
		protected List<Video> doInBackground(Void... params) {
			return HTTPUtils.parseXML(URL_VIDEOS, Video.VideoHandler.getInstance());
		}

		@Override
		protected void onPostExecute(List<Video> videos) {
			// A null list leaves the grid as it was. A detached fragment has no Activity, which
			// the adapter needs as its Context.
			if (videos == null || getActivity() == null) {
				return;
			}
			List<String> images = new ArrayList<String>();
			List<String> titles = new ArrayList<String>();
			// Cleared before refilling so that a repeated run does not append to old links and
			// shift positions.
			links.clear();
			for (Video video : videos) {
				// A video without a link is left out of all three lists, which keeps them
				// parallel. For example, a feed of 3 where the 2nd has no link yields 2 cells, and
				// position 1 opens the 3rd video.
				if (video.getLinkVideo() != null) {
					images.add(video.getLinkImage());
					titles.add(video.getTileVideo());
					links.add(video.getLinkVideo());
				}
			}
			String[] linkArray = links.toArray(new String[links.size()]);
			mGridView.setAdapter(new LazyAdapterHome(getActivity(), images.toArray(new String[images.size()]),
					titles.toArray(new String[titles.size()]), linkArray));
		}
	}
}
