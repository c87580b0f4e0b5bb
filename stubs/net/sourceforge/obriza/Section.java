// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Holds the fields that a session description and a media
 * description share, as defined in the RFC 2327.
 * <br/>
 * Its optional fields are null when absent; its arrays are never null.
 *
 */
abstract class Section
	implements Description
{
  private static final long serialVersionUID = 3919153207774132462L;

  protected Information information;
  protected Connection connection;
  protected Bandwith[] bandwiths = new Bandwith[0];
  protected Key key;
  protected Attribute[] attributes = new Attribute[0];

  public Object clone () {
    try {
      return super.clone ();
    } catch (CloneNotSupportedException e) {
      throw new InternalError (e);
    }
  }

  public Attribute[] getAttributes () {
    return attributes;
  }

  public Bandwith[] getBandwiths () {
    return bandwiths;
  }

  public Connection getConnection () {
    return connection;
  }

  public Information getInformation () {
    return information;
  }

  public Key getKey () {
    return key;
  }

  public boolean hasConnection () {
    return connection != null;
  }

  public boolean hasInformation () {
    return information != null;
  }

  public boolean hasKey () {
    return key != null;
  }

  public void setAttributes (Attribute[] attributes) {
    this.attributes = attributes == null ? new Attribute[0] : attributes;
  }

  public void setBandwiths (Bandwith[] bandwiths) {
    this.bandwiths = bandwiths == null ? new Bandwith[0] : bandwiths;
  }

  public void setConnection (Connection connection) {
    this.connection = connection;
  }

  public void setInformation (Information information) {
    this.information = information;
  }

  public void setKey (Key key) {
    this.key = key;
  }
}
