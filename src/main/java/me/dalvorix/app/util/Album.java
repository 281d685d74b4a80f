/*
 * Holds one album's id, name, singer and year, each read and written through its own getter and
 * setter, which store values as given, without checks.
 */
package me.dalvorix.app.util;

/**
 * A row of DBManager's album table.
 */
public class Album {

	/**
	 * Stays zero until set_id is called, as the year does; name and singer start null.
	 */
	private int _id;
	private String _name;
	private String _singer;
	private int _year;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public String get_singer() {
		return _singer;
	}

	public void set_singer(String _singer) {
		this._singer = _singer;
	}

	public int get_year() {
		return _year;
	}

	public void set_year(int _year) {
		this._year = _year;
	}
}
