/*
 * Parses a colon-separated coordinate string into group, artifact and an optional third part read
 * as a Version, and keeps the trimmed original for toString. equals compares group, artifact and
 * that Version, while hashCode hashes only group and artifact, so coordinates that differ only in
 * version land in the same hash bucket but stay unequal. Instances come from parse or from the
 * package-private copy constructor, which shares the same Version reference.
 */
package com.garrobex.concierge;

import com.garrobex.concierge.modules.Version;

/**
 * Represents basic components of an artifact coordinate (group:artifact[:version]). An instance of
 * this class is obtained by calling the static {@link #parse(String)} method.
 */
public class ArtifactCoordinate {

  private String coordinate;
  private String groupId;
  private String artifactId;
  /**
   * Null unless the coordinate had a third part; equals treats two null values as matching.
   */
  private Version classifier;

  private ArtifactCoordinate() {
    this.classifier = null;
  }

  ArtifactCoordinate(ArtifactCoordinate coordinate) {
    this.coordinate = coordinate.coordinate;
    this.groupId = coordinate.groupId;
    this.artifactId = coordinate.artifactId;
    this.classifier = coordinate.classifier;
  }

  /**
   * Creates a new instance of this class by parsing the supplied string
   *
   * @param artifactStr a string representing an artifact coordinate string
   * @return an artifact instance
   */
  public static ArtifactCoordinate parse(String artifactStr) {
    if (null == artifactStr) {
      throw new IllegalArgumentException("Argument 'artifactStr' cannot be null");
    }

    // try to parse
    final ArtifactCoordinate result = new ArtifactCoordinate();
    result.coordinate = artifactStr.trim();
    // String.split drops trailing empty strings, so "g:a:" yields two parts and parses with no
    // version, while "g" or "g:a:1:x" are rejected below.
    String[] parts = result.coordinate.split(":");
    if (parts.length < 2 || parts.length > 3) {
      throw new IllegalArgumentException("Invalid artifact coordinate string");
    }

    result.groupId = parts[0];
    result.artifactId = parts[1];
    if (parts.length == 3) {
      // Strips the first occurrence of "unspecified" before the text reaches Version.parse; the
      // group and artifact parts are not trimmed individually.
      parts[2] = parts[2].trim().replaceFirst("unspecified", "");
      result.classifier = Version.parse(parts[2]);
    }
    return result;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getArtifactId() {
    return artifactId;
  }

  public Version getClassifier() {
    return classifier;
  }

  @Override
  public String toString() {
    return coordinate;
  }

  @Override
  public int hashCode() {
    return (groupId + ":" + artifactId).hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ArtifactCoordinate)) return false;
    ArtifactCoordinate other = (ArtifactCoordinate) o;
    boolean result;
    if (classifier == null) {
      result = groupId.equals(other.groupId) && artifactId.equals(other.artifactId) && other.classifier == null;
    } else {
      result = groupId.equals(other.groupId) && artifactId.equals(other.artifactId) && classifier.equals(other.classifier);
    }
    return result;
  }
}
