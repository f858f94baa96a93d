// Stand-in for the host Python lessons' message bundle: the keys the plug-in reads, as plain text.
package com.intellij.python.featuresTrainer.ift;

import java.util.Map;

public final class PythonLessonsBundle {
  private static final Map<String, String> MESSAGES = Map.of(
    "python.onboarding.balloon.click.here", "Click here",
    "python.onboarding.toggle.breakpoint.2", "Set a breakpoint on this line.",
    "python.onboarding.balloon.start.debugging", "Start debugging",
    "python.onboarding.start.debugging", "Start debugging with {0}.",
    "python.onboarding.balloon.stop.debugging", "Stop debugging",
    "python.onboarding.stop.debugging", "Stop debugging with {0}.");

  private PythonLessonsBundle() {}

  public static String message(String key, Object... params) {
    // Unknown keys return themselves; the real bundle reads its texts from a properties file.
    String text = MESSAGES.getOrDefault(key, key);
    return params.length == 0 ? text : java.text.MessageFormat.format(text, params);
  }
}
