// Stand-in for the host's product checks; the stand-in host is none of the named products, whatever the command line says.
package com.intellij.util;

public final class PlatformUtils {
  private PlatformUtils() {}

  public static boolean isDataSpell() { return false; }
  public static boolean isPyCharmPro() { return false; }
  public static boolean isPyCharmCommunity() { return false; }
  public static boolean isPyCharm() { return isPyCharmPro() || isPyCharmCommunity(); }
  public static boolean isIdeaUltimate() { return false; }
  public static boolean isIdeaCommunity() { return false; }
  public static boolean isCommunityEdition() { return isIdeaCommunity() || isPyCharmCommunity(); }
  public static boolean isJetBrainsClient() { return false; }
}
