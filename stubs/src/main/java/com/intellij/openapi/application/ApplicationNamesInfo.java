// Stand-in for the host's product names; the name comes from the system property "product.name".
package com.intellij.openapi.application;

public final class ApplicationNamesInfo {
  private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

  public static ApplicationNamesInfo getInstance() { return INSTANCE; }

  public String getProductName() { return System.getProperty("product.name", "IDE"); }

  /**
   * Same as the short name here; IntelliJ gives a separate full name.
   */
  public String getFullProductName() { return getProductName(); }
}
