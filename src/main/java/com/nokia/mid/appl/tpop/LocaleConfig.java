package com.nokia.mid.appl.tpop;

/**
 * The locale property is read once, when this class is initialised.
 */
public class LocaleConfig
{
  static
  {
    // The result is not kept.
    System.getProperty("microedition.locale");
  }
}
