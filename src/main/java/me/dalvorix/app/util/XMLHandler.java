package me.dalvorix.app.util;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Subclasses build T in SAX callbacks. parseXML reads getResult after parsing.
 */
public abstract class XMLHandler<T> extends DefaultHandler{
	public abstract T getResult();

	/**
	 * An element's text may come in several pieces (an entity such as &amp;amp; splits it): the
	 * text read so far, null before the first piece, with the next piece added.
	 */
	protected static String append(String text, String piece) {
		return text == null ? piece : text + piece;
	}
}
