// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents a phone number field, as defined in the RFC 2327.
 *
 */
public class Phone extends TextField
{
  private static final long serialVersionUID = 3585881095156123225L;

  protected Phone () {}

  /**
   *	Parses a string to create a Phone.
   * Throws SDPParseException if it isn't a valid p= field.
   */
  public static Phone parse (String field) throws SDPParseException {
    Phone f = new Phone ();
    f.read (field, LINE);
    return f;
  }

  public char getType () {
    return PHONE_FIELD;
  }
}
