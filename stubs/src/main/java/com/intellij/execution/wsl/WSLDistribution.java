// Stand-in for the host's WSL distribution: its id and, once known, its network address.
package com.intellij.execution.wsl;

import java.net.InetAddress;

public class WSLDistribution {
  private final String id;
  private InetAddress wslIpAddress;

  public WSLDistribution(String id) { this.id = id; }

  public String getId() { return id; }
  public InetAddress getWslIpAddress() { return wslIpAddress; }
  public void setWslIpAddress(InetAddress address) { wslIpAddress = address; }
}
