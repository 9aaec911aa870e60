package com.garrobex.concierge.modules;

/**
 * Represents extended Versioning scheme (more than just
 * Semantic Versioning).
 *
 * @exclude $internal
 */
public final class Version {
  private int major;
  private int minor;
  private int patch;
  private int build;

   /**
   * Parses a version object from the specified string representation.
   * @param versionStr The version string to parse.
   * @return The Version object for the specified version string.
   */
  public static Version parse(String versionStr) {
    if(versionStr == null) throw new IllegalArgumentException("Argument 'versionStr' cannot be null");
    // major.minor.patch.build
    int buildLabelStart = versionStr.indexOf('-');
    // Anything from the first '-' on is dropped, so "1.2.3-beta" parses as "1.2.3".
    if(buildLabelStart > -1) {
      versionStr = versionStr.substring(0, buildLabelStart);
    }

    // Accepts one to four dot-separated numbers. "1.2.3.4.5" and "1..2" are rejected here, so the
    // default case below cannot be reached.
    if(!versionStr.matches("(\\d+)(\\.\\d+){0,3}")) {
      throw new IllegalArgumentException("Malformed 'versionStr' argument: "+versionStr);
    }

    String[] parts = versionStr.split("\\.");

    Version version = new Version();

    switch(parts.length) {
      case 4:
        // A part too large for an int makes parseInt throw NumberFormatException.
        version.build = Integer.parseInt(parts[3]);
      case 3:
        version.patch = Integer.parseInt(parts[2]);
      case 2:
        version.minor = Integer.parseInt(parts[1]);
      case 1:
        version.major = Integer.parseInt(parts[0]);
      break;
      default:
        throw new IllegalArgumentException("Malformed 'versionStr' arg: " + versionStr);
    }

    return version;
  }

  /**
   * Indicates if this version number is newer
   * when compared to the <code>other</code> argument.
   *
   *
   * @param other The other version number to check against.
   * @return <b>true</b> if this version number is newer than the <code>other</code> argument.
   */
  public boolean isNewerThan(Version other) {
    if(other == null) throw new IllegalArgumentException("Argument 'other' cannot be null");
    if(this.major != other.major) {
      return this.major > other.major;
    } else if (this.minor != other.minor) {
      return this.minor > other.minor;
    } else if (this.patch != other.patch) {
      return this.patch > other.patch;
    } else {
      // Equal versions give false.
      return this.build > other.build;
    }
  }

  @Override
  public String toString() {
    return major+"."+minor+"."+patch+"."+build;
  }

  @Override
  public int hashCode() {
    // This stays consistent with equals, because toString includes all four fields.
    return toString().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(obj == this) return true;
    if(!(obj instanceof Version)) return false;
    Version that = (Version) obj;
    return this.major == that.major &&
	this.minor == that.minor &&
	this.patch == that.patch &&
	this.build == that.build;
  }

  private Version() {
    // use Version.parse()
  }
}
