// Stand-in for the host's marker of where an action runs in a split (frontend/backend) setup.
package com.intellij.openapi.actionSystem.remoting;

public interface ActionRemoteBehaviorSpecification {
  ActionRemoteBehavior getBehavior();

  interface BackendOnly extends ActionRemoteBehaviorSpecification {
    @Override default ActionRemoteBehavior getBehavior() { return ActionRemoteBehavior.BackendOnly; }
  }
  interface Frontend extends ActionRemoteBehaviorSpecification {
    @Override default ActionRemoteBehavior getBehavior() { return ActionRemoteBehavior.FrontendOnly; }
  }
  interface FrontendOtherwiseBackend extends ActionRemoteBehaviorSpecification {
    @Override default ActionRemoteBehavior getBehavior() { return ActionRemoteBehavior.FrontendOtherwiseBackend; }
  }
  interface Duplicated extends ActionRemoteBehaviorSpecification {
    @Override default ActionRemoteBehavior getBehavior() { return ActionRemoteBehavior.Duplicated; }
  }
}
