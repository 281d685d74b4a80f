package me.dalvorix.app.util;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Subclasses build T in SAX callbacks. parseXML reads getResult after parsing.
 */
public abstract class XMLHandler<T> extends DefaultHandler{
	public abstract T getResult();
}
