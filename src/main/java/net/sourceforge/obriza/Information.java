package net.sourceforge.obriza;

import java.util.regex.Pattern;

/**
 * Represents a generic informational field. It is defined in the
 * <a href='http://www.ietf.org/rfc/rfc2327.txt'>RFC 2327</a>.
 *
 */
public class Information
	implements Field
{
  private static final long serialVersionUID = 7479814033467823932L;

  //the parser for the rfc
  private static final Pattern valuePattern =
    Pattern.compile ("[^\\r\\n\0]+");

  /**
   * Always matches valuePattern: it is non-empty and has no CR, LF or NUL, so toString yields a
   * single line.
   */
  private String value;

  /**
   * Does nothing.
   */
  protected Information () { }

  /**
   * Constructor.
   * <br/>
   * The specified string to represent an informational field,
   * therefore it is used as the string value of this field.
   *
   * @param value
   *	the informational field value.
   */
  public Information (String value) throws SDPException {
    setValue (value);
  }

  /**
   *	Parses a string to create a InformationField.
   *
   * 	@param field
   * 		the string to parse.
   *	@return
   *  		not null elsewhere.
   *  @throws
   * 		SDPParseException if the string isn't a valid information field
   */
  public static Information parse (String field) throws SDPParseException {

    // The prefix check is case-sensitive. A bare "i=" leaves an empty value, which setValue
    // rejects.
    if (!field.startsWith ("i="))
      throw new SDPParseException ("The string \""
				   +field
				   +"\" isn't an information field");

    Information i = null;

    try {
      // The text after "i=" is kept verbatim, including any leading or trailing spaces.
      i = new Information (field.substring (2));

    } catch (SDPException parseException) {
      throw new SDPParseException ("The string \""
				   +field
				   +"\" isn't a valid information field",
				   parseException);
    }

    return i;
  }

  public Object clone () {

    // Bypasses setValue, since the copied value already passed validation.
    Information info = new Information ();
    info.value = new String (value);

    return info;
  }

  /**
   * Gets the field type.
   * <br/>
   * This method return an 'i'.
   *
   * @return	a character that represent the field type.
   */
  public char getType () {
    return 'i';
  }

  /**
   *	Gets the informational field value.
   */
  public String getValue () {
    return value;
  }

  /**
   *	Sets the informational field value.
   * <br/>
   * Note that the specified string must
   * match the rules defined by the RFC 2327.
   *
   *	@param value
   *		a string that represents a session informational field (not null).
   *	@throws
   *		SDPException if the specified string isn't a valid session information.
   */
  public void setValue (String value)
				throws SDPException {

    // The whole string must match, so one embedded CR, LF or NUL rejects it. A null value throws
    // NullPointerException.
    if (!valuePattern.matcher (value).matches ())
      throw new SDPException ("Invalid session information");

    this.value = value;
  }

  /**
   *	Returns the string that represents this field.
   *
   * <br/>
   * It contains the type of this field, followed by
   * an equal sign and by the informational field value.
   * This method doesn't append the "\r\n" at the end.
   *
   * @return	a not null string.
   */
  public String toString () {
    // The value "Front door" gives "i=Front door".
    return getType ()+"="+getValue ();
  }
}
