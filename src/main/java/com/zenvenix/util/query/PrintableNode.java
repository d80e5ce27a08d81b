package com.zenvenix.util.query;

import java.io.PrintWriter;

//-------------------------------------------------------------------
//  class PrintableNode
//-------------------------------------------------------------------

/**
   Tree node with a generic print interface.
 */
abstract class PrintableNode
{
  /** String of space characters used for indentation. */
  private static final String INDENT_STRING = 
    "                                                                                ";
  /** Spaces per indentation level. */
  private static final int INDENT_SIZE  = 2;
  /** Max indentation in any case. */
  protected static final int INDENT_MAX = 80;


  protected String indentedString (int indentLevel, String msg)
  {
    // indentLevel * INDENT_SIZE must lie within INDENT_STRING, or substring throws; level 3 gives
    // six spaces.
    return INDENT_STRING.substring (0, indentLevel * INDENT_SIZE) + msg;
  }


  abstract String toPrintString();

  abstract void print (PrintWriter writer, int indentLevel);
}
