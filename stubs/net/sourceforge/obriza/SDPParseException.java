// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Signals that a string can't be parsed as an SDP field or description.
 *
 */
public class SDPParseException extends SDPException
{
  private static final long serialVersionUID = 2630997383939949584L;

  public SDPParseException (String message) {
    super (message);
  }

  public SDPParseException (String message, Throwable cause) {
    super (message, cause);
  }
}
