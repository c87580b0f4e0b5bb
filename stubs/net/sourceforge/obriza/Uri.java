// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents a URI field, as defined in the RFC 2327.
 *
 */
public class Uri extends TextField
{
  private static final long serialVersionUID = 5790645590448858057L;

  protected Uri () {}

  /**
   *	Parses a string to create a Uri.
   * Throws SDPParseException if it isn't a valid u= field.
   */
  public static Uri parse (String field) throws SDPParseException {
    Uri f = new Uri ();
    f.read (field, LINE);
    return f;
  }

  public char getType () {
    return URI_FIELD;
  }
}
