// Stand-in for the host's version: major.minor.bugfix, comparable, parsed from text.
package com.intellij.openapi.util;

import java.util.Objects;

public final class Version implements Comparable<Version> {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  /** Reads up to three dot-separated leading numbers, e.g. "6.4.12rc1" gives 6.4.12; null when none lead the text. */
  public static Version parseVersion(String text) {
    if (text == null) return null;
    String[] parts = text.trim().split("\\.");
    int[] numbers = new int[3];
    int count = 0;
    for (String part : parts) {
      if (count == 3) break;
      int end = 0;
      while (end < part.length() && Character.isDigit(part.charAt(end))) end++;
      if (end == 0) break;
      numbers[count++] = Integer.parseInt(part.substring(0, end));
      if (end < part.length()) break;
    }
    return count == 0 ? null : new Version(numbers[0], numbers[1], numbers[2]);
  }

  public boolean isOrGreaterThan(int major, int minor, int bugfix) { return compareTo(new Version(major, minor, bugfix)) >= 0; }
  public boolean lessThan(int major, int minor, int bugfix) { return compareTo(new Version(major, minor, bugfix)) < 0; }

  @Override
  public int compareTo(Version o) {
    if (major != o.major) return Integer.compare(major, o.major);
    if (minor != o.minor) return Integer.compare(minor, o.minor);
    return Integer.compare(bugfix, o.bugfix);
  }

  @Override public boolean equals(Object o) { return o instanceof Version v && compareTo(v) == 0; }
  @Override public int hashCode() { return Objects.hash(major, minor, bugfix); }
  @Override public String toString() { return major + "." + minor + "." + bugfix; }
}
