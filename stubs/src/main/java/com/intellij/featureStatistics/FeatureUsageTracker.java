// Stand-in for the host's feature usage tracker: counts how often each feature was used.
package com.intellij.featureStatistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FeatureUsageTracker {
  private static final FeatureUsageTracker INSTANCE = new FeatureUsageTracker();
  private final Map<String, Integer> usages = new ConcurrentHashMap<>();

  public static FeatureUsageTracker getInstance() { return INSTANCE; }

  public void triggerFeatureUsed(String featureId) { usages.merge(featureId, 1, Integer::sum); }

  public int getUsageCount(String featureId) { return usages.getOrDefault(featureId, 0); }
}
