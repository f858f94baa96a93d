// Stand-in for the host's product checks; the stand-in host is none of the named products.
package com.intellij.util;

public final class PlatformUtils {
  private static final String PREFIX = System.getProperty("idea.platform.prefix", "");

  private PlatformUtils() {}

  public static String getPlatformPrefix() { return PREFIX; }
  public static boolean isDataSpell() { return "DataSpell".equals(PREFIX); }
  public static boolean isPyCharmPro() { return "Python".equals(PREFIX); }
  public static boolean isPyCharmCommunity() { return "PyCharmCore".equals(PREFIX); }
  public static boolean isPyCharm() { return isPyCharmPro() || isPyCharmCommunity(); }
  public static boolean isIdeaUltimate() { return "idea".equals(PREFIX); }
  public static boolean isIdeaCommunity() { return "Idea".equals(PREFIX); }
  public static boolean isCommunityEdition() { return isIdeaCommunity() || isPyCharmCommunity(); }
  public static boolean isJetBrainsClient() { return "JetBrainsClient".equals(PREFIX); }
}
