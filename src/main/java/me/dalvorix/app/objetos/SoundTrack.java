package me.dalvorix.app.objetos;

/**
 * A song of an album, as Album's XML handler reads it.
 */
public class SoundTrack {

	private long idSong;
	private String name;
	private String artist;
	private long hits;

	public void setIdSong(long idSong) {
		this.idSong = idSong;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setHits(long hits) {
		this.hits = hits;
	}
}
