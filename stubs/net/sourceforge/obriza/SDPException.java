// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Signals that a string or a value isn't valid in a session description.
 *
 */
public class SDPException extends Exception
{
  private static final long serialVersionUID = 7248493120906302380L;

  public SDPException (String message) {
    super (message);
  }

  public SDPException (String message, Throwable cause) {
    super (message, cause);
  }
}
