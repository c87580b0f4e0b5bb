// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents a time zone adjustment field, as defined in the RFC 2327.
 *
 */
public class TimeZone extends TextField
{
  private static final long serialVersionUID = 5747864297804412722L;

  protected TimeZone () {}

  /**
   *	Parses a string to create a TimeZone.
   * Throws SDPParseException if it isn't a valid z= field.
   */
  public static TimeZone parse (String field) throws SDPParseException {
    TimeZone f = new TimeZone ();
    f.read (field, LINE);
    return f;
  }

  public char getType () {
    return TIMEZONE_FIELD;
  }
}
