package net.sourceforge.obriza;

import java.io.Serializable;

/**
 * Provides a general service to the SDP fields.
 * This interface is implemented by the classes that
 * represents SDP fields.
 *
 */
public interface Field extends Cloneable, Serializable {

  //Represents the end of a field
  public static final String END_OF_FIELD = "\r\n";

  /*
   * Represents the field types.
   */
  public static final char ATTRIBUTE_FIELD = 'a';
  /**
   * Each letter is the prefix before '=' on an SDP line, as in 'b' for "b=AS:128". getType returns
   * one of these.
   */
  public static final char BANDWITH_FIELD = 'b';
  public static final char CONNECTION_FIELD = 'c';
  public static final char EMAIL_FIELD = 'e';
  public static final char INFORMATION_FIELD = 'i';
  public static final char KEY_FIELD = 'k';
  public static final char MEDIA_FIELD = 'm';
  public static final char ORIGIN_FIELD = 'o';
  public static final char PHONE_FIELD = 'p';
  public static final char REPEAT_TIME_FIELD = 'r';
  public static final char SESSION_NAME_FIELD = 's';
  public static final char TIME_FIELD = 't';
  public static final char TIMEZONE_FIELD = 'z';
  public static final char URI_FIELD = 'u';
  public static final char VERSION_FIELD = 'v';

  /**
   * Creates and returns a copy of this field.
   */
  public Object clone ();

  /**
   * Gets the field type.
   * <br/>
   * Each class that implements this interface
   * returns one of the constants defined in this interface.
   *
   * @return	a character that represent the field type.
   */
  public char getType ();

  /**
   *	Returns the string that represents this field.
   */
  public String toString ();
}
