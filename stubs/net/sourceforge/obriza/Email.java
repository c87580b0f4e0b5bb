// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents an email address field, as defined in the RFC 2327.
 *
 */
public class Email extends TextField
{
  private static final long serialVersionUID = 706940371122325240L;

  protected Email () {}

  /**
   *	Parses a string to create an Email.
   * Throws SDPParseException if it isn't a valid e= field.
   */
  public static Email parse (String field) throws SDPParseException {
    Email f = new Email ();
    f.read (field, LINE);
    return f;
  }

  public char getType () {
    return EMAIL_FIELD;
  }
}
