// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a media announcement field, as defined in the RFC 2327.
 *
 */
public class Media
	implements Field
{
  private static final long serialVersionUID = 8611087398154904794L;

  //the parser for the rfc
  private static final Pattern fieldPattern =
    Pattern.compile ("m=(\\S+) (\\d{1,5})(/\\d+)? (\\S+) (\\S+( \\S+)*)");

  protected String media;
  protected int port;
  //the "/count" after the port, or an empty string
  protected String count;
  protected String protocol;
  //the space-separated formats
  protected String formats;

  protected Media () {}

  /**
   *	Parses a string to create a Media.
   * Throws SDPParseException if it isn't a valid m= field.
   */
  public static Media parse (String field) throws SDPParseException {

    Matcher matcher = fieldPattern.matcher (field);

    if (!matcher.matches () || Integer.parseInt (matcher.group (2)) > 65535)
      throw new SDPParseException ("The string \""
				   +field
				   +"\" isn't a valid m= field");

    Media m = new Media ();
    m.media = matcher.group (1);
    m.port = Integer.parseInt (matcher.group (2));
    m.count = matcher.group (3) == null ? "" : matcher.group (3);
    m.protocol = matcher.group (4);
    m.formats = matcher.group (5);

    return m;
  }

  public Object clone () {

    // All the members are immutable, so a shallow copy is a full one.
    try {
      return super.clone ();
    } catch (CloneNotSupportedException e) {
      throw new InternalError (e);
    }
  }

  public char getType () {
    return MEDIA_FIELD;
  }

  /**
   *	Sets the transport port.
   *
   *	@throws
   *		SDPException if the port isn't between 0 and 65535.
   */
  public void setPort (int port)
				throws SDPException {

    if (port < 0 || port > 65535)
      throw new SDPException ("Invalid port: "+port);

    this.port = port;
  }

  /**
   *	Returns the string that represents this field,
   * without the "\r\n" at the end.
   */
  public String toString () {
    return getType ()+"="+media+" "+port+count+" "+protocol+" "+formats;
  }
}
