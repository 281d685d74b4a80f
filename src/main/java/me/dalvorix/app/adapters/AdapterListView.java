package me.dalvorix.app.adapters;

/**
 * The adapter of a list of ItemListView rows. AlbumSearch only declares a field of this type.
 */
public class AdapterListView {
}
