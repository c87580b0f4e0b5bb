// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

import java.util.regex.Pattern;

/**
 * Represents a field that keeps its value as the text after
 * the equal sign. The fields are defined in the
 * <a href='http://www.ietf.org/rfc/rfc2327.txt'>RFC 2327</a>.
 *
 */
abstract class TextField
	implements Field
{
  private static final long serialVersionUID = 4615609188053349264L;

  //a value on a single line, as the one of Information
  static final Pattern LINE = Pattern.compile ("[^\\r\\n\0]+");

  /**
   * Always matches the pattern given to read, so toString yields a single line.
   */
  protected String value;

  /**
   *	Reads the value of a string that holds a field of this type.
   *
   *  @throws
   * 		SDPParseException if the string isn't a valid field of this type
   */
  void read (String field, Pattern pattern) throws SDPParseException {

    // The prefix check is case-sensitive.
    if (!field.startsWith (getType ()+"=")
	|| !pattern.matcher (field.substring (2)).matches ())
      throw new SDPParseException ("The string \""
				   +field
				   +"\" isn't a valid "+getType ()+"= field");

    value = field.substring (2);
  }

  public Object clone () {

    // The value is an immutable string, so a shallow copy is a full one.
    try {
      return super.clone ();
    } catch (CloneNotSupportedException e) {
      throw new InternalError (e);
    }
  }

  /**
   *	Returns the string that represents this field,
   * without the "\r\n" at the end.
   */
  public String toString () {
    return getType ()+"="+value;
  }
}
