/*
 * Plain mutable holder of a public int Rid and a String name.
 */
package me.dalvorix.app.activity;

public class specialmenuModel
{
  public int Rid;
  public String name;
}
