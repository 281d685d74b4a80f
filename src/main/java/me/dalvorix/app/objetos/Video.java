/*
 * Holds one video entry read from XML: an image link, a video link and a title. Equality, hashing
 * and ordering look only at linkImage. The nested VideoHandler parses a document with SAX. It
 * opens a new Video at each item element, routes the text of link, imagem and title into it, and
 * adds it to the result list when the item closes, while a cache list that outlives documents gets
 * each video whose image link it does not yet hold.
 */
package me.dalvorix.app.objetos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.dalvorix.app.util.XMLHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Video implements Comparable<Video> 
{

	
	private String linkImage;
	private String linkVideo;
	private String titleVideo;
	
	public String getTileVideo() {
		return titleVideo;
	}
	public void setTileVideo(String titleVideo) {
		this.titleVideo = titleVideo;
	}
	public String getLinkImage() {
		return linkImage;
	}
	public void setLinkimage(String linkImage) {
		this.linkImage = linkImage;
	}

	public String getLinkVideo() {
		return linkVideo;
	}
	public void setLinkVideo(String linkVideo) {
		this.linkVideo = linkVideo;
	}

	/**
	 * Hashes only linkImage to match equals; a null link gives 31.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((linkImage == null) ? 0 : linkImage.hashCode());
		return result;
	}

	

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Video other = (Video) obj;
		if (linkImage == null) 
		{
			if (other.linkImage != null)
				return false;
		} 
		else if (!linkImage.equals(other.linkImage))
			return false;
		return true;
	}
	static final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * Orders by image link ignoring case; a null link on either side throws inside the try, and
	 * the catch returns 0.
	 */
	@Override
	public int compareTo(Video another) 
	{
		int r = 0;
		try
		{
			r = this.linkImage.compareToIgnoreCase(another.getLinkImage());
		}
		catch (Exception e)
		{
			r = 0;
		}
		return r;
	}
	public int featuredFails;
	
	/**
	 * Keeps the current Video, the parser state and the result in fields across callbacks, so an
	 * instance handles one document at a time; page and pageCount are static and shared by every
	 * instance.
	 */
	public static class VideoHandler extends XMLHandler<List<Video>>
	{
		private Video album;
		private SoundTrack song;
		private static VideoHandler instance;
		 
		private List<Video> result;
		public static int page = -1;
		public static int pageCount = -1;
		
	    final int ALB_ID = 1;
	    final int ALB_NAME = 2;
	    final int ALB_ARTIST = 3;
	    final int ALB_HITS = 5;
	    final int ALB_COUNT_FAV = 6;
	    final int ALB_SCORE = 7;
	    final int ALB_FEATURE = 8;
	    final int ALB_USER_RATE = 9;
	    final int ALB_USER_FAV = 19;
	    final int ALB_ARTIST_TWITTER = 33;
	    final int ALB_URL = 34;
	    final int ALB_DATE = 35;
	    
	    final int SON_SONG = 10;
	    final int SON_ID = 11;
	    final int SON_NAME = 12;
	    final int SON_ARTIST = 13;
	    final int SON_HITS = 14;
	    
	    int currentstate = 0;
		
	    public static VideoHandler getInstance()
		{
			if (instance == null)
			{
				instance = new VideoHandler();
			}
			return instance;
		}
		 
		public VideoHandler()
		{
			cache = new ArrayList<Video>();
		}

		public List<Video> getResult()
		{
			return result;
		}
		@Override
		public void startDocument() throws SAXException 
		{
			result = new ArrayList<Video>();
			album=null;
			song = null;
			page = -1;
		}
		
		@Override
		public void endDocument() throws SAXException 
		{
		}
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			// The state numbers keep the album parser's names with other meanings: link text goes
			// to linkVideo via ALB_ARTIST_TWITTER, imagem to linkImage via ALB_URL, title to the
			// title via ALB_DATE.
			if (localName.equals("item")) 
			{
				album = new Video();
			} 
			else if (localName.equals("link")) 
			{
				currentstate = ALB_ARTIST_TWITTER;
			} 
			else if (localName.equals("imagem")) 
			{
				currentstate = ALB_URL;
			} 
			else if (localName.equals("title")) 
			{
				currentstate = ALB_DATE;
			} 
			else 
			{
				currentstate = 0;
			}
		}
	
		@Override
		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException 
		{
			// The element's text, in however many pieces, has all arrived.
			currentstate = 0;
			if (localName.equals("song")) 
			{
				song = new SoundTrack();
			}
			else if (localName.equals("songs")) 
			{
				song = null;
			} 
			else  if (localName.equals("item")) 
			{
				// Two items with the same image link are equal, so cache keeps only the first of
				// them while result keeps both.
				if (!cache.contains(album))
				{
					cache.add(album);
				}	
				result.add(album);
				album = new Video();
			} 
			else  if (localName.equals("albums")) 
			{
				// Only a closing albums element makes cache and result the same list; otherwise
				// cache keeps its own list across parses.
				cache = result;
			}	
		}
		private List<Video> cache;
		@Override
		public void characters(char[] ch, int start, int length)
		{
			// The text of an element may come in several chunks; they are joined until endElement
			// resets the state.
			String theString = new String(ch, start, length);
			// Text outside link, imagem or title meets state 0 and is dropped, since startElement
			// and endElement set 0 for every other element.
			switch (currentstate) 
			{
				case ALB_NAME:
					album.setLinkimage(append(album.getLinkImage(), theString));
					break;
				case ALB_ARTIST_TWITTER:
					album.setLinkVideo(append(album.getLinkVideo(), theString));
					break;
				case ALB_URL:
					album.setLinkimage(append(album.getLinkImage(), theString));
					break;
				case ALB_DATE:
					album.setTileVideo(append(album.getTileVideo(), theString));
					break;
				default:
			}
		}
		
	}

}
