// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

import java.util.Arrays;

/**
 * Parses the session descriptions defined in the
 * <a href='http://www.ietf.org/rfc/rfc2327.txt'>RFC 2327</a>.
 *
 */
public class SDPFactory
{
  //the fields allowed after the first m= field
  private static final String MEDIA_FIELDS = "micbka";

  /**
   *	Parses a string to create a SessionDescription.
   * <br/>
   * The lines end in "\r\n" or "\n". The session fields may come
   * in any order, but a field that the RFC 2327 allows once
   * may come only once.
   *
   *  @throws
   * 		SDPParseException if the string isn't a valid session description
   */
  public static SessionDescription parseSessionDescription (String text)
				throws SDPParseException {

    SessionDescription sd = new SessionDescription ();
    //the session description, then the last media description
    Section section = sd;

    // split drops the trailing empty strings, so a trailing empty line is ignored.
    for (String line : text.split ("\r?\n")) {

      char type = line.length () > 1 && line.charAt (1) == '=' ? line.charAt (0) : '?';
      if (section != sd && MEDIA_FIELDS.indexOf (type) < 0)
	type = '?';

      switch (type) {
      case 'v': sd.version = once (sd.version, Version.parse (line)); break;
      case 'o': sd.origin = once (sd.origin, Origin.parse (line)); break;
      case 's': sd.sessionName = once (sd.sessionName, SessionName.parse (line)); break;
      case 'u': sd.uri = once (sd.uri, Uri.parse (line)); break;
      case 'e': sd.emails = add (sd.emails, Email.parse (line)); break;
      case 'p': sd.phones = add (sd.phones, Phone.parse (line)); break;
      case 't': sd.times = add (sd.times, TimeDescription.parse (line)); break;
      case 'z': sd.timeZone = once (sd.timeZone, TimeZone.parse (line)); break;
      case 'r':
	if (sd.times.length == 0)
	  throw new SDPParseException ("The string \""+line+"\" doesn't follow a t= field");
	sd.times[sd.times.length-1].addRepeatTime (line);
	break;
      case 'i':
	section.information = once (section.information, Information.parse (line));
	break;
      case 'c':
	section.connection = once (section.connection, Connection.parse (line));
	break;
      case 'b': section.bandwiths = add (section.bandwiths, Bandwith.parse (line)); break;
      case 'k': section.key = once (section.key, Key.parse (line)); break;
      case 'a': section.attributes = add (section.attributes, Attribute.parse (line)); break;
      case 'm':
	section = new MediaDescription (Media.parse (line));
	sd.medias = add (sd.medias, (MediaDescription) section);
	break;
      default:
	throw new SDPParseException ("The string \""+line+"\" isn't a valid field here");
      }
    }

    if (sd.version == null || sd.origin == null
	|| sd.sessionName == null || sd.times.length == 0)
      throw new SDPParseException ("The v=, o=, s= or t= field is missing");

    return sd;
  }

  // Returns the field, or throws if the one it replaces is already set.
  private static <T> T once (T old, T field) throws SDPParseException {
    if (old != null)
      throw new SDPParseException ("The field \""+field+"\" is repeated");
    return field;
  }

  // Returns a copy of the array with the item added at its end.
  static <T> T[] add (T[] items, T item) {
    T[] added = Arrays.copyOf (items, items.length+1);
    added[items.length] = item;
    return added;
  }

  // Returns the lines of the items that aren't null, each followed by "\r\n"
  // (a description ends its own lines).
  static String text (Object... items) {

    StringBuilder sb = new StringBuilder ();
    for (Object item : items) {
      if (item instanceof Object[])
	sb.append (text ((Object[]) item));
      else if (item instanceof Description)
	sb.append (item);
      else if (item != null)
	sb.append (item).append (Field.END_OF_FIELD);
    }

    return sb.toString ();
  }
}
