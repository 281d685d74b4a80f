/*
 * Stores album records in one SQLite table and maps Album objects to rows and back. The
 * constructor only builds the open-helper, so open() must run before any query or write, and
 * close() releases the handle that open() set. Every read method queries the same four columns in
 * the same order and turns each row into an Album through cursorToAlbum. The single-result lookups
 * return the first item of their list counterparts, or null when the list is empty. The nested
 * helper creates the table on first use and, when the version rises, drops and recreates it,
 * losing the stored rows.
 */
package me.dalvorix.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	public static final String KEY_ID = "_id";
	public static final String ALBUM_NAME = "album_name";
	public static final String SINGER_NAME = "singer_name";
	public static final String YEAR_NAME = "year";
	
	private static final String DATABASE_TABLE = "tbl_albums";
	private static final String DATABASE_NAME = "mymixtapezDB.db";
	/**
	 * Raising this makes DBHelper.onUpgrade run on the next open, which drops the table and every
	 * album in it.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * The column order here matches the projections and the positions 0 to 3 that cursorToAlbum
	 * reads.
	 */
	private static final String DATABASE_CREATE = 
			"create table " + DATABASE_TABLE + " (" + 
				KEY_ID + " integer primary key, " + 
				ALBUM_NAME + " text not null, " + 
				SINGER_NAME + " text not null, " +
				YEAR_NAME + " integer);";
	
	private final Context _context;
	
	private DBHelper _dbHelper;
	/**
	 * Null until open() runs, and every data method dereferences it.
	 */
	private SQLiteDatabase _dbInstance;
	
	public DBManager(Context context){
		_context = context;
		// Building the helper neither creates nor opens the file; that happens in
		// getWritableDatabase inside open().
		_dbHelper = new DBHelper(_context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Returns this so a caller can chain it, as in new DBManager(ctx).open().getAllAlbums(); a new
	 * file gets its table here through DBHelper.onCreate.
	 */
	public DBManager open() throws SQLException {
		_dbInstance = _dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		_dbInstance.close();
	}

	/**
	 * The album's own id goes into the primary key column, so an id already in the table makes
	 * insert return -1 instead of the new row id.
	 */
	public long insertAlbum(Album album){
		ContentValues _raw = new ContentValues();
		_raw.put(DBManager.KEY_ID, album.get_id());
		_raw.put(DBManager.ALBUM_NAME, album.get_name());
		_raw.put(DBManager.SINGER_NAME, album.get_singer());
		_raw.put(DBManager.YEAR_NAME, album.get_year());
		
		return _dbInstance.insert(DATABASE_TABLE, null, _raw);
	}
	
	/**
	 * True only when a row with this id existed; an unknown id deletes nothing and gives false.
	 */
	public boolean removeAlbumByPK(int id){
		return _dbInstance.delete(DATABASE_TABLE, KEY_ID + "=" + id, null) > 0;
	}
	
	public List<Album> getAllAlbums(){
		List<Album> _albums = new ArrayList<Album>();
		
		String[] _projection = new String[]{KEY_ID, ALBUM_NAME, SINGER_NAME, YEAR_NAME};
		
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop never
		// runs and the list comes back empty.
		Cursor _cursor = _dbInstance.query(DATABASE_TABLE, _projection, null, null, null, null, null);
		_cursor.moveToFirst();
		while(!_cursor.isAfterLast()){
			_albums.add(cursorToAlbum(_cursor));
			_cursor.moveToNext();
		}
		
		_cursor.close();
		
		return _albums;
	}
	
	public List<Album> getAlbumsBySinger(String singer){
		List<Album> _albums = new ArrayList<Album>();
		
		String[] _projection = new String[]{KEY_ID, ALBUM_NAME, SINGER_NAME, YEAR_NAME};
		
		// The singer is bound as an argument and must match the stored text exactly; a null singer
		// becomes the text "null" through String.valueOf.
		Cursor _cursor = _dbInstance.query(DATABASE_TABLE, _projection, SINGER_NAME + " = ?", new String[]{String.valueOf(singer)}, null, null, null);
		_cursor.moveToFirst();
		while(!_cursor.isAfterLast()){
			_albums.add(cursorToAlbum(_cursor));
			_cursor.moveToNext();
		}
		
		_cursor.close();
		
		return _albums;
	}
	
	/**
	 * First album of getAlbumsBySinger in query order, or null when no row matches.
	 */
	public Album getAlbumBySinger(String singer){
		List<Album> _albums = getAlbumsBySinger(singer);
		return (_albums.size() != 0) ? _albums.get(0) : null;
	}
	
	public List<Album> getAlbumsByName(String name){
		List<Album> _albums = new ArrayList<Album>();
		
		String[] _projection = new String[]{KEY_ID, ALBUM_NAME, SINGER_NAME, YEAR_NAME};
		
		// Same exact-match rule as the singer query, applied to the album name.
		Cursor _cursor = _dbInstance.query(DATABASE_TABLE, _projection, ALBUM_NAME + " = ?", new String[]{String.valueOf(name)}, null, null, null);
		_cursor.moveToFirst();
		while(!_cursor.isAfterLast()){
			_albums.add(cursorToAlbum(_cursor));
			_cursor.moveToNext();
		}
		
		_cursor.close();
		
		return _albums;
	}
	
	public Album getAlbumByName(String name){
		List<Album> _albums = getAlbumsByName(name);
		return (_albums.size() != 0) ? _albums.get(0) : null;
	}	
	
	public Album getAlbumById(int id){
		String[] _projection = new String[]{KEY_ID, ALBUM_NAME, SINGER_NAME, YEAR_NAME};
		
		// The id is the primary key, so at most one row matches.
		Cursor _cursor = _dbInstance.query(DATABASE_TABLE, _projection, KEY_ID + " = "+ id, null, null, null, null);
		_cursor.moveToFirst();
		Album _album = cursorToAlbum(_cursor);
		_cursor.close();
		return _album;
	}
	
	/**
	 * Rewrites all four columns of the row whose id equals the album's id and returns how many
	 * rows changed, 0 when none has that id.
	 */
	public int updateAlbum(Album album){
		String whereClause = KEY_ID + "=" + album.get_id();
		ContentValues _raw = new ContentValues();
		_raw.put(DBManager.KEY_ID, album.get_id());
		_raw.put(DBManager.ALBUM_NAME, album.get_name());
		_raw.put(DBManager.SINGER_NAME, album.get_singer());
		_raw.put(DBManager.YEAR_NAME, album.get_year());
		return _dbInstance.update(DBManager.DATABASE_TABLE, _raw, whereClause, null);
	}
	
	/**
	 * Reads by position, so it depends on each projection listing id, name, singer and year in
	 * that order.
	 */
	private Album cursorToAlbum(Cursor cursor){
		Album _album = new Album();
		_album.set_id(cursor.getInt(0));
		_album.set_name(cursor.getString(1));
		_album.set_singer(cursor.getString(2));
		_album.set_year(cursor.getInt(3));
		return _album;
	}
	
	/**
	 * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when the
	 * stored version is below DATABASE_VERSION.
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// drop the old table, then create it again
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// Recreating right after the drop leaves the schema of DATABASE_CREATE with no rows.
			onCreate(db);
		}
		
	}
}
