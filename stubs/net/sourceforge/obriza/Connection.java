// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

import java.util.regex.Pattern;

/**
 * Represents a connection data field, as defined in the RFC 2327.
 *
 */
public class Connection extends TextField
{
  private static final long serialVersionUID = 2810471757785437968L;

  //the parser for the rfc: nettype, addrtype, address with an optional /ttl or /ttl/count
  private static final Pattern valuePattern =
    Pattern.compile ("\\S+ \\S+ [^\\s/]+(/\\d+){0,2}");

  protected Connection () {}

  /**
   *	Parses a string to create a Connection.
   * Throws SDPParseException if it isn't a valid c= field.
   */
  public static Connection parse (String field) throws SDPParseException {
    Connection f = new Connection ();
    f.read (field, valuePattern);
    return f;
  }

  /**
   *	Gets the address type, as "IP4" or "IP6".
   */
  public String getAddressType () {
    return value.split (" ")[1];
  }

  public char getType () {
    return CONNECTION_FIELD;
  }
}
