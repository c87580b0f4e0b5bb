// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

import java.util.regex.Pattern;

/**
 * Represents an origin field, as defined in the RFC 2327.
 *
 */
public class Origin extends TextField
{
  private static final long serialVersionUID = 7361952110080072779L;

  //the parser for the rfc
  private static final Pattern valuePattern =
    Pattern.compile ("\\S+( \\S+){5}");

  protected Origin () {}

  /**
   *	Parses a string to create an Origin.
   * Throws SDPParseException if it isn't a valid o= field.
   */
  public static Origin parse (String field) throws SDPParseException {
    Origin f = new Origin ();
    f.read (field, valuePattern);
    return f;
  }

  public char getType () {
    return ORIGIN_FIELD;
  }
}
