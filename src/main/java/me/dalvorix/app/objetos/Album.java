/*
 * Holds one album read from XML: id, name, artist, date, counters, flags and a list of SoundTrack
 * songs. equals and hashCode use idAlbum alone, while compareTo orders by name. The nested
 * AlbumHandler parses with SAX. startElement picks a state from the element name, characters
 * writes the text for that state into the current Album or SoundTrack, and endElement files the
 * finished objects. Each document yields a fresh result list, and a cache list that outlives
 * documents gets each album whose id it does not already hold.
 */
package me.dalvorix.app.objetos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.dalvorix.app.util.XMLHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Album implements Comparable<Album> 
{
	/**
	 * May be null. Two albums with the same id, or both with no id, are equal whatever their other
	 * fields hold.
	 */
	private Long idAlbum;
	private String name;
	private String artistTwitter;
	private String videoUrl;
	
	private String artist;
	private Date albumDate;
	private long hits;
	private boolean userFavorite;
	private boolean feature;
	private int userRate;
	private double rateScore;
	private int countFavorites;
	
	public Long getIdAlbum() {
		return idAlbum;
	}
	public void setIdAlbum(Long idAlbum) {
		this.idAlbum = idAlbum;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
	public String getArtistTwitter() {
		return artistTwitter;
	}
	public void setArtistTwitter(String artistTwitter) {
		this.artistTwitter = artistTwitter;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public Date getAlbumDate() {
		return albumDate;
	}
	public void setAlbumDate(Date albumDate) {
		this.albumDate = albumDate;
	}
	public long getHits() {
		return hits;
	}
	public void setHits(long hits) {
		this.hits = hits;
	}
	public boolean isFeature() {
		return feature;
	}
	public void setFeature(boolean feature) {
		this.feature = feature;
	}


	/**
	 * getSongs returns this list itself, and AlbumHandler appends each parsed SoundTrack to it
	 * through that getter.
	 */
	private List<SoundTrack> songs = new ArrayList<SoundTrack>(0);

	public List<SoundTrack> getSongs() 
	{
		return songs;
	}

	public void setSongs(List<SoundTrack> songs) 
	{
		this.songs = songs;
	}
	public int getCountFavorites() {
		return countFavorites;
	}
	public void setCountFavorites(int countFavorites) {
		this.countFavorites = countFavorites;
	}
	public double getRateScore() {
		return rateScore;
	}
	public void setRateScore(double rateScore) {
		this.rateScore = rateScore;
	}
	public int getUserRate() {
		return userRate;
	}
	public void setUserRate(int userRate) {
		this.userRate = userRate;
	}
	public boolean isUserFavorite() {
		return userFavorite;
	}
	public void setUserFavorite(boolean userFavorite) {
		this.userFavorite = userFavorite;
	}
	/**
	 * Hashes only idAlbum to agree with equals: 31 * 1 + the id's hash, so a null id gives 31 and
	 * id 5 gives 36.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idAlbum == null) ? 0 : idAlbum.hashCode());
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
		Album other = (Album) obj;
		if (idAlbum == null) 
		{
			if (other.idAlbum != null)
				return false;
		} 
		else if (!idAlbum.equals(other.idAlbum))
			return false;
		return true;
	}
	static final SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * If either name is null the call throws and the catch returns 0, so such albums rank as
	 * equal.
	 */
	@Override
	public int compareTo(Album another) 
	{
		int r = 0;
		try
		{
			r = this.name.compareToIgnoreCase(another.getName());
		}
		catch (Exception e)
		{
			r = 0;
		}
		return r;
	}
	public int featuredFails;
	
	/**
	 * The fields album, song, currentstate and result carry state from one callback to the next,
	 * so an instance handles one document at a time, starting from startDocument.
	 */
	public static class AlbumHandler extends XMLHandler<List<Album>>
	{
		private Album album;
		private SoundTrack song;
		private static AlbumHandler instance;
		 
		private List<Album> result;
		/**
		 * Static, so shared by every handler. startDocument resets page but not pageCount, which
		 * keeps an earlier document's value when the new albums element lacks the attribute.
		 */
		public static int page = -1;
		public static int pageCount = -1;
		
	    /**
	     * Parser states used as switch labels in characters, so each must stay a distinct
	     * constant; 0 means text is ignored.
	     */
	    final int ALB_ID = 1;
	    final int ALB_NAME = 2;
	    final int ALB_ARTIST = 3;
	    final int ALB_DATE = 4;
	    final int ALB_HITS = 5;
	    final int ALB_COUNT_FAV = 6;
	    final int ALB_SCORE = 7;
	    final int ALB_FEATURE = 8;
	    final int ALB_USER_RATE = 9;
	    final int ALB_USER_FAV = 19;
	    final int ALB_ARTIST_TWITTER = 33;
	    final int ALB_URL = 34;
	    
	    final int SON_SONG = 10;
	    final int SON_ID = 11;
	    final int SON_NAME = 12;
	    final int SON_ARTIST = 13;
	    final int SON_HITS = 14;
	    
	    int currentstate = 0;
		
	    public static AlbumHandler getInstance()
		{
			if (instance == null)
			{
				instance = new AlbumHandler();
			}
			return instance;
		}
		 
		public AlbumHandler()
		{
			cache = new ArrayList<Album>();
		}

		public List<Album> getResult()
		{
			return result;
		}
		/**
		 * A new result list per parse, so a list returned by an earlier getResult is not cleared.
		 */
		@Override
		public void startDocument() throws SAXException 
		{
			result = new ArrayList<Album>();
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
			if (localName.equals("albums"))
			{
				// getIndex gives -1 for an absent attribute, leaving the static value unchanged.
				if (atts.getIndex("page") != -1)
				{
					page = Integer.valueOf(atts.getValue("page"));
				}
				if (atts.getIndex("pageCount") != -1)
				{
					pageCount = Integer.valueOf(atts.getValue("pageCount"));
				}
			}	
			else if (localName.equals("album")) 
			{
				album = new Album();
			} 
			else if (localName.equals("songs"))
			{
				song = new SoundTrack();
			}
			else if (localName.equals("id")) 
			{
				currentstate = song==null? ALB_ID: SON_ID;
			} 
			else if (localName.equals("name")) 
			{
				currentstate = song==null?ALB_NAME: SON_NAME;
			} 
			else if (localName.equals("artist")) 
			{
				currentstate = song==null?ALB_ARTIST: SON_ARTIST;
			} 
			else if (localName.equals("artistTwitter")) 
			{
				currentstate = ALB_ARTIST_TWITTER;
			} 
			else if (localName.equals("videoUrl")) 
			{
				currentstate = ALB_URL;
			} 
			else if (localName.equals("albumDate")) 
			{
				currentstate = ALB_DATE;
			} 
			else if (localName.equals("hits")) 
			{
				currentstate = song ==null?ALB_HITS: SON_HITS;
			} 
			else if (localName.equals("countFavorites")) 
			{
				currentstate = ALB_COUNT_FAV;
			} 
			else if (localName.equals("rateScore")) 
			{
				currentstate = ALB_SCORE;
			} 
			else if (localName.equals("feature")) 
			{
				currentstate = ALB_FEATURE;
			} 
			else if (localName.equals("userRate")) 
			{
				currentstate = ALB_USER_RATE;
			} 
			else if (localName.equals("userFavorite")) 
			{
				currentstate = ALB_USER_FAV;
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
			// Adds the current SoundTrack and starts a fresh one for the next song; the one left
			// after the last song is dropped when songs closes.
			if (localName.equals("song")) 
			{
				album.getSongs().add(song);
				song = new SoundTrack();
			}
			else if (localName.equals("songs")) 
			{
				song = null;
			} 
			else  if (localName.equals("album")) 
			{
				// contains uses equals, so ids 1, 1, 2 give result [1, 1, 2] but add only 1 and 2
				// to an empty cache.
				if (!cache.contains(album))
				{
					cache.add(album);
				}	
				result.add(album);
				album = new Album();
			} 
			else  if (localName.equals("albums")) 
			{
				// cache and result are now one list. The next startDocument gives result a new
				// list, so albums not yet cached then go into the list this document returned.
				cache = result;
			}	
		}
		private List<Album> cache;
		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Text may arrive in several chunks. The names, artists, Twitter handle and URL join
			// theirs until endElement resets the state; the other cases keep the first chunk and
			// reset the state to 0 at once.
			String theString = new String(ch, start, length);
			switch (currentstate) 
			{

				// Numeric, boolean and date cases parse only this chunk; text that fails to parse
				// leaves the field at its previous value, 0 or null on a new Album.
				case ALB_ID:
					try
					{
						album.setIdAlbum(Long.parseLong(theString));
					}
					catch (NumberFormatException e) 
					{
					}
					currentstate = 0;
					break;
				case SON_ID:
					try
					{
						song.setIdSong(Long.parseLong(theString));
					}
					catch (NumberFormatException e) 
					{
					}
					currentstate = 0;
					break;
				case ALB_NAME:
					album.setName(append(album.getName(), theString));
					break;
				case SON_NAME:
					song.setName(append(song.getName(), theString));
					break;
				case ALB_ARTIST:
					album.setArtist(append(album.getArtist(), theString));
					break;
				case SON_ARTIST:
					song.setArtist(append(song.getArtist(), theString));
					break;
				case ALB_ARTIST_TWITTER:
					album.setArtistTwitter(append(album.getArtistTwitter(), theString));
					break;
				case ALB_URL:
					album.setVideoUrl(append(album.getVideoUrl(), theString));
					break;
				// df expects month/day/four-digit year, separated by slashes.
				case ALB_DATE:
					try 
					{
						album.setAlbumDate(df.parse(theString));
					} catch (ParseException e) {
					}
					currentstate = 0;
					break;
				case ALB_HITS:
					try
					{
						album.setHits(Long.parseLong(theString));
					}
					catch (NumberFormatException e) 
					{
					}
					currentstate = 0;
					break;
				case SON_HITS:
					try
					{
						song.setHits(Long.parseLong(theString));
					}
					catch (NumberFormatException e) 
					{
					}
					currentstate = 0;
					break;
				case ALB_COUNT_FAV:
					try 
					{
						album.setCountFavorites(Integer.parseInt(theString));
					} 
					catch (NumberFormatException nE)
					{
					}
					currentstate = 0;
					break;
				case ALB_SCORE:
					try 
					{
						album.setRateScore(Double.parseDouble(theString));
					} 
					catch (NumberFormatException nE)
					{
					}
					currentstate = 0;
					break;
				// parseBoolean yields true only for "true" in any letter case; "1" gives false.
				case ALB_FEATURE:
					try 
					{
						album.setFeature(Boolean.parseBoolean(theString));
					} 
					catch (Exception nE)
					{
					}
					currentstate = 0;
					break;
				case ALB_USER_RATE:
					try 
					{
						album.setUserRate(Integer.parseInt(theString));
					} 
					catch (Exception nE)
					{
					}
					currentstate = 0;
					break;
				case ALB_USER_FAV:
					try 
					{
						album.setUserFavorite(Boolean.parseBoolean(theString));
					} 
					catch (Exception nE)
					{
					}
					currentstate = 0;
					break;
				default:
			}
		}
		
	}
	public boolean isVideo()
	{
		return this.videoUrl != null && this.videoUrl.matches("^http(s)?://.*$");
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
}
