// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents an encryption key field, as defined in the RFC 2327.
 *
 */
public class Key extends TextField
{
  private static final long serialVersionUID = 8417587844153511867L;

  protected Key () {}

  /**
   *	Parses a string to create a Key.
   * Throws SDPParseException if it isn't a valid k= field.
   */
  public static Key parse (String field) throws SDPParseException {
    Key f = new Key ();
    f.read (field, LINE);
    return f;
  }

  public char getType () {
    return KEY_FIELD;
  }
}
