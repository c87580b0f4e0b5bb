// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents a media description: a m= field and the fields
 * that follow it, as defined in the RFC 2327.
 *
 */
public class MediaDescription extends Section
{
  private static final long serialVersionUID = 1604706209197422314L;

  protected Media media;

  /**
   * Constructor.
   *
   * @param media
   *            the media field (not null).
   */
  public MediaDescription (Media media) {
    if (media == null)
      throw new NullPointerException ("The media field is null");

    this.media = media;
  }

  public Media getMedia () {
    return media;
  }

  /**
   *	Returns its fields in the order of the RFC 2327,
   * each one followed by "\r\n".
   */
  public String toString () {
    return SDPFactory.text (media, information, connection, bandwiths, key, attributes);
  }
}
