package net.sourceforge.obriza;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a bandwidth field. It is defined in the
 * <a href='http://www.ietf.org/rfc/rfc2327.txt'>RFC 2327</a>.
 *
 */
public class Bandwith implements Field
{
  private static final long serialVersionUID = 8829981734747249624L;
  
  //the parser for the rfc
  private static final Pattern fieldPattern =
    Pattern.compile ("(.+):((\\d+))");

  public static final String AS = "AS";
  public static final String CT = "CT";
  public static final String RS = "RS";
  public static final String RR = "RR";

  protected String modifier;
  protected int value;

  /**
   * Does nothing.
   */
  protected Bandwith () {}

  /**
   * Constructor.
   * <br/>
   * Creates a bandwith fields with the specified modifier
   * and the specified bandwith value.
   *
   * @param modifier
   *            the modifier.
   * @param value
   *            the bandwith value.
   */
  public Bandwith (String modifier, int value)
				throws SDPException {

    this ();

    setModifier (modifier);
    setValue (value);
  }

  /**
   *	Parses a string to create a BandwithField.
   *
   * 	@param field
   * 		the string to parse.
   *	@return
   *  		not null elsewhere.
   *  @throws
   * 		SDPParseException if the string isn't a valid bandwith field
   */
  public static Bandwith parse (String field) throws SDPParseException {

    // The prefix check is case-sensitive. The two prefix characters are stripped before matching.
    if (!field.startsWith ("b="))
      throw new SDPParseException ("The string \""
				   +field
				   +"\" isn't a bandwith field");

    Bandwith b = null;

    Matcher matcher = fieldPattern.matcher (field.substring (2));

    if (matcher.matches ()) {
      try {
	b = new Bandwith
	  (matcher.group (1),
	   Integer.parseInt (matcher.group (2)));

      } catch (SDPException parseException) {
	throw new SDPParseException ("The string \""
				     +field
				     +"\" isn't a valid bandwith field",
				     parseException);
      }

    } else {
      throw new SDPParseException ("The string \""
				   +field
				   +"\" isn't a valid bandwith field");
    }

    return b;
  }

  public Object clone () {

    // Uses the no-argument constructor, so the already validated fields are copied without
    // re-checking them.
    Bandwith field = new Bandwith ();
    field.modifier = new String (modifier);
    field.value = value;

    return field;
  }

  /**
   *	Gets the bandwidth modifier
   */
  public String getModifier () {
    return modifier;
  }

  /**
   * Gets the field type.
   * This method return an 'b'.
   *
   * @return a character that represent the field type.
   */
  public char getType () {
    return 'b';
  }

  /**
   *	Gets the bandwidth value.
   *
   *	@return	the bandwidth value
   */
  public int getValue () {
    return value;
  }

  /**
   *	Sets the bandwidth modifier
   */
  public void setModifier (String modifier)
				throws SDPException {

    // Only AS, CT, RR and RS are accepted, matched case-sensitively. A null modifier throws
    // NullPointerException.
    if (modifier.equals (AS)
	|| modifier.equals (CT)
	|| modifier.equals (RR)
	|| modifier.equals (RS))
      this.modifier = modifier;
    else throw new SDPException ("Unknown modifier: "+modifier);
  }

  /**
   *	Sets the bandwidth value
   */
  public void setValue (int value)
				throws SDPException {

    // Zero is accepted. Only negative values are rejected.
    if (value < 0)
      throw new SDPException ("Invalid bandwith value: "+value);

    this.value = value;
  }

  /**
   * Returns the string that represents this bandwith field.
   *
   * @return	a not null string.
   */
  public String toString () {
    // For example, modifier AS with value 128 gives "b=AS:128", with no trailing "\r\n".
    return getType ()+"="+modifier+":"+value;
  }
}
