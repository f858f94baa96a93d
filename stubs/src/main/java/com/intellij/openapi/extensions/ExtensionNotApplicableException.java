// Stand-in for the host's signal, thrown from an extension's constructor, that the extension does not apply here.
package com.intellij.openapi.extensions;

public final class ExtensionNotApplicableException extends RuntimeException {
  private ExtensionNotApplicableException() { super(null, null, false, false); }

  public static ExtensionNotApplicableException create() { return new ExtensionNotApplicableException(); }
}
