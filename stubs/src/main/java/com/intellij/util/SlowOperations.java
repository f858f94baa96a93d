// Stand-in for the host's guard against slow operations on the UI thread; the stand-in host checks nothing.
package com.intellij.util;

import com.intellij.openapi.application.AccessToken;

public final class SlowOperations {
  private SlowOperations() {}

  /** Fails where slow operations are forbidden; the stand-in host forbids none. */
  public static void assertSlowOperationsAreAllowed() {}

  /** Allows slow operations for a known issue until the token is closed. */
  public static AccessToken knownIssue(String issueId) { return AccessToken.EMPTY_ACCESS_TOKEN; }
}
