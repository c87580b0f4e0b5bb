// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

import java.util.regex.Pattern;

/**
 * Represents a protocol version field, as defined in the RFC 2327.
 *
 */
public class Version extends TextField
{
  private static final long serialVersionUID = 5521757488529041239L;

  //the parser for the rfc
  private static final Pattern valuePattern =
    Pattern.compile ("\\d+");

  protected Version () {}

  /**
   *	Parses a string to create a Version.
   * Throws SDPParseException if it isn't a valid v= field.
   */
  public static Version parse (String field) throws SDPParseException {
    Version f = new Version ();
    f.read (field, valuePattern);
    return f;
  }

  public char getType () {
    return VERSION_FIELD;
  }
}
