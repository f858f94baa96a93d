// Stand-in for the host's run target configuration of a WSL distribution.
package com.intellij.execution.wsl.target;

import com.intellij.execution.target.PersistentTargetEnvironmentConfiguration;
import com.intellij.execution.target.TargetEnvironmentConfiguration;
import com.intellij.execution.wsl.WSLDistribution;

public class WslTargetEnvironmentConfiguration extends TargetEnvironmentConfiguration implements PersistentTargetEnvironmentConfiguration {
  private WSLDistribution distribution;

  public WslTargetEnvironmentConfiguration(WSLDistribution distribution) { this.distribution = distribution; }

  public WSLDistribution getDistribution() { return distribution; }
  public void setDistribution(WSLDistribution distribution) { this.distribution = distribution; }

  @Override public String getTypeId() { return "wsl"; }
  @Override public String getDisplayName() { return distribution == null ? "WSL" : distribution.getId(); }
}
