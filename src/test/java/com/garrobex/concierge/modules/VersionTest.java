/*
 * Tests Version.parse and ArtifactCoordinate.parse. Versions have one to four numeric parts,
 * missing parts read as zero, and a suffix after a hyphen is dropped; malformed text throws
 * IllegalArgumentException. Comparison runs part by part from major to build, numerically, and a
 * coordinate is group:artifact with an optional version.
 */
package com.garrobex.concierge.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.concierge.ArtifactCoordinate;

import org.junit.Test;

public class VersionTest {

  @Test
  public void parsesUpToFourPartsAndDropsTheBuildLabel() {
    assertEquals("1.2.3.4", Version.parse("1.2.3.4").toString());
    // Missing parts become 0, so "3" reads as 3.0.0.0.
    assertEquals("3.0.0.0", Version.parse("3").toString());
    assertEquals(Version.parse("1.2.3"), Version.parse("1.2.3-beta"));
  }

  @Test
  public void rejectsMalformedVersions() {
    // Empty parts, a fifth part, non-numeric parts and the empty string are all refused.
    for (String bad : new String[] {"1..2", "1.2.3.4.5", "a.b", ""}) {
      try {
        Version.parse(bad);
        throw new AssertionError("accepted " + bad);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void comparesFieldByFieldFromMajorToBuild() {
    assertTrue(Version.parse("2.0").isNewerThan(Version.parse("1.9.9.9")));
    assertTrue(Version.parse("1.2.3.5").isNewerThan(Version.parse("1.2.3.4")));
    assertFalse(Version.parse("1.2.3").isNewerThan(Version.parse("1.2.3.0")));
    // Parts compare as numbers, not text: 2 is less than 10, so 1.2 is not newer than 1.10.
    assertFalse(Version.parse("1.2").isNewerThan(Version.parse("1.10")));
  }

  @Test
  public void parsesArtifactCoordinatesWithAndWithoutVersion() {
    ArtifactCoordinate plain = ArtifactCoordinate.parse("com.garrobex:bbci");
    assertEquals("com.garrobex", plain.getGroupId());
    assertEquals("bbci", plain.getArtifactId());
    assertEquals(null, plain.getClassifier());

    ArtifactCoordinate versioned = ArtifactCoordinate.parse("com.garrobex:bbci:1.4.2-SNAPSHOT");
    // The version is read back through getClassifier and has lost its -SNAPSHOT suffix, so the
    // coordinate equals the one written without the suffix.
    assertEquals(Version.parse("1.4.2"), versioned.getClassifier());
    assertFalse(plain.equals(versioned));
    assertEquals(versioned, ArtifactCoordinate.parse("com.garrobex:bbci:1.4.2"));
  }

  @Test
  public void rejectsMalformedCoordinates() {
    // A single part, a fourth part and a non-numeric version are each refused.
    for (String bad : new String[] {"bbci", "a:b:1.0:extra", "a:b:x.y"}) {
      try {
        ArtifactCoordinate.parse(bad);
        throw new AssertionError("accepted " + bad);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
