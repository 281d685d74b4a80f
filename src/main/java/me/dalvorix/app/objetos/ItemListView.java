package me.dalvorix.app.objetos;

/**
 * A row of an AdapterListView. AlbumSearch only declares a list of this type.
 */
public class ItemListView {
}
