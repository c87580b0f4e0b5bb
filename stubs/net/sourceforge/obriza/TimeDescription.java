// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

import java.util.regex.Pattern;

/**
 * Represents a time description: a t= field and its r= fields,
 * as defined in the RFC 2327.
 *
 */
public class TimeDescription
	implements Description
{
  private static final long serialVersionUID = 6924828271094188730L;

  //the parsers for the rfc
  private static final Pattern timePattern =
    Pattern.compile ("t=\\d+ \\d+");
  private static final Pattern repeatPattern =
    Pattern.compile ("r=\\d+[dhms]?( \\d+[dhms]?){2,}");

  //the t= field followed by its r= fields, without the "\r\n"
  protected String[] fields;

  protected TimeDescription () {}

  /**
   *	Parses a t= field to create a TimeDescription.
   *
   *  @throws
   * 		SDPParseException if the string isn't a valid t= field
   */
  public static TimeDescription parse (String field) throws SDPParseException {
    TimeDescription t = new TimeDescription ();
    t.fields = new String[0];
    t.add (field, timePattern);
    return t;
  }

  /**
   *	Parses a r= field and adds it to this time description.
   *
   *  @throws
   * 		SDPParseException if the string isn't a valid r= field
   */
  public void addRepeatTime (String field) throws SDPParseException {
    add (field, repeatPattern);
  }

  private void add (String field, Pattern pattern) throws SDPParseException {
    if (!pattern.matcher (field).matches ())
      throw new SDPParseException ("The string \""+field+"\" isn't a valid time field");
    fields = SDPFactory.add (fields, field);
  }

  public Object clone () {
    TimeDescription t = new TimeDescription ();
    t.fields = fields.clone ();
    return t;
  }

  /**
   *	Returns its fields, each one followed by "\r\n".
   */
  public String toString () {
    return SDPFactory.text ((Object[]) fields);
  }
}
