/*
 * Empty interface that adds no members and only extends ResourceDefs.
 */
package com.nokia.mid.appl.tpop;

public abstract interface GlobalDefs
  extends ResourceDefs
{
}
