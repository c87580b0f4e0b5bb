// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents an attribute field, as defined in the RFC 2327.
 *
 */
public class Attribute extends TextField
{
  private static final long serialVersionUID = 3637274655736433366L;

  protected Attribute () {}

  /**
   *	Parses a string to create an Attribute.
   * Throws SDPParseException if it isn't a valid a= field.
   */
  public static Attribute parse (String field) throws SDPParseException {
    Attribute f = new Attribute ();
    f.read (field, LINE);
    return f;
  }

  public char getType () {
    return ATTRIBUTE_FIELD;
  }
}
