// Stand-in for the host's target environment: starts the processes of targeted command lines.
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;

public abstract class TargetEnvironment {
  private final TargetEnvironmentRequest request;

  protected TargetEnvironment(TargetEnvironmentRequest request) { this.request = request; }

  public TargetEnvironmentRequest getRequest() { return request; }
  public abstract Process createProcess(TargetedCommandLine commandLine, ProgressIndicator indicator) throws ExecutionException;
  public abstract void shutdown();

  private final java.util.Map<TargetPortBinding, ResolvedPortBinding> targetPortBindings = new java.util.LinkedHashMap<>();

  /** The target ports this environment has made reachable, with the local endpoint each one is reached at. */
  public java.util.Map<TargetPortBinding, ResolvedPortBinding> getTargetPortBindings() { return targetPortBindings; }

  /** A port on the target side that is to be reachable from the local machine. */
  public static final class TargetPortBinding {
    private final Integer local;
    private final int target;
    public TargetPortBinding(int target) { this(null, target); }
    /** [local] null: any free local port. */
    public TargetPortBinding(Integer local, int target) { this.local = local; this.target = target; }
    public Integer getLocal() { return local; }
    public int getTarget() { return target; }
    @Override public boolean equals(Object o) { return o instanceof TargetPortBinding b && b.target == target && java.util.Objects.equals(b.local, local); }
    @Override public int hashCode() { return java.util.Objects.hash(local, target); }
  }

  /** A host and port. */
  public static final class HostPort {
    private final String host;
    private final int port;
    public HostPort(String host, int port) { this.host = host; this.port = port; }
    public String getHost() { return host; }
    public int getPort() { return port; }
  }

  /** Where a bound port is reached locally and on the target. */
  public static final class ResolvedPortBinding {
    private final HostPort localEndpoint;
    private final HostPort targetEndpoint;
    public ResolvedPortBinding(HostPort localEndpoint, HostPort targetEndpoint) { this.localEndpoint = localEndpoint; this.targetEndpoint = targetEndpoint; }
    public HostPort getLocalEndpoint() { return localEndpoint; }
    public HostPort getTargetEndpoint() { return targetEndpoint; }
  }
}
