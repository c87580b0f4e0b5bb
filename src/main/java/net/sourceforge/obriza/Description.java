package net.sourceforge.obriza;

import java.io.Serializable;

/**
 * This interface represents a generic description.
 *
 */
public interface Description extends Serializable, Cloneable {

  /**
   * Creates and returns a copy of this description.
   */
  public Object clone ();

  /**
   * Returns the string representation of this description.
   */
  public String toString ();
}
