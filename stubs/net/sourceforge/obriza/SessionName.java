// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents a session name field, as defined in the RFC 2327.
 *
 */
public class SessionName extends TextField
{
  private static final long serialVersionUID = 1340737897728422563L;

  protected SessionName () {}

  /**
   *	Parses a string to create a SessionName.
   * Throws SDPParseException if it isn't a valid s= field.
   */
  public static SessionName parse (String field) throws SDPParseException {
    SessionName f = new SessionName ();
    f.read (field, LINE);
    return f;
  }

  public char getType () {
    return SESSION_NAME_FIELD;
  }
}
