/*
 * Declares no constants or methods; GlobalDefs extends this empty interface.
 */
package com.nokia.mid.appl.tpop;

public abstract interface ResourceDefs
{
}
