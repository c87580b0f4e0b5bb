// Replaces the part of the obriza SDP library that this project does not ship.
package net.sourceforge.obriza;

/**
 * Represents a session description, as defined in the
 * <a href='http://www.ietf.org/rfc/rfc2327.txt'>RFC 2327</a>.
 * <br/>
 * Its optional fields are null when absent; its arrays are never null.
 *
 */
public class SessionDescription extends Section
{
  private static final long serialVersionUID = 3545975164550885905L;

  protected Version version;
  protected Origin origin;
  protected SessionName sessionName;
  protected Uri uri;
  protected Email[] emails = new Email[0];
  protected Phone[] phones = new Phone[0];
  protected TimeDescription[] times = new TimeDescription[0];
  protected TimeZone timeZone;
  protected MediaDescription[] medias = new MediaDescription[0];

  protected SessionDescription () {}

  /**
   * Constructor.
   * <br/>
   * Creates a session description with its mandatory fields.
   *
   * @throws
   *	SDPException if one of them is null.
   */
  public SessionDescription (Version version, Origin origin,
			     SessionName sessionName, TimeDescription time)
				throws SDPException {

    if (version == null || origin == null || sessionName == null || time == null)
      throw new SDPException ("The v=, o=, s= and t= fields are mandatory");

    this.version = version;
    this.origin = origin;
    this.sessionName = sessionName;
    this.times = new TimeDescription[] {time};
  }

  public Email[] getEmails () {
    return emails;
  }

  public MediaDescription[] getMediaDescriptions () {
    return medias;
  }

  public int getMediaDescriptionsCount () {
    return medias.length;
  }

  public Origin getOrigin () {
    return origin;
  }

  public Phone[] getPhones () {
    return phones;
  }

  public SessionName getSessionName () {
    return sessionName;
  }

  /**
   *	Gets the time descriptions, at least one.
   */
  public TimeDescription[] getTimeDescriptions () {
    return times;
  }

  public TimeZone getTimeZone () {
    return timeZone;
  }

  public Uri getUri () {
    return uri;
  }

  public Version getVersion () {
    return version;
  }

  public boolean hasEmails () {
    return emails.length > 0;
  }

  public boolean hasPhones () {
    return phones.length > 0;
  }

  public boolean hasTimeZone () {
    return timeZone != null;
  }

  public boolean hasUri () {
    return uri != null;
  }

  public void setEmails (Email[] emails) {
    this.emails = emails == null ? new Email[0] : emails;
  }

  public void setMediaDescriptions (MediaDescription[] medias) {
    this.medias = medias == null ? new MediaDescription[0] : medias;
  }

  public void setPhones (Phone[] phones) {
    this.phones = phones == null ? new Phone[0] : phones;
  }

  public void setTimeZone (TimeZone timeZone) {
    this.timeZone = timeZone;
  }

  public void setUri (Uri uri) {
    this.uri = uri;
  }

  /**
   *	Returns the whole session description: its fields in the
   * order of the RFC 2327, each one followed by "\r\n",
   * then its media descriptions.
   */
  public String toString () {
    return SDPFactory.text (version, origin, sessionName, information, uri,
			    emails, phones, connection, bandwiths, times,
			    timeZone, key, attributes, medias);
  }
}
