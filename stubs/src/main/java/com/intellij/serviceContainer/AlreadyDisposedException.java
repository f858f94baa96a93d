// Stand-in for the host's exception thrown when a disposed container is asked for a service.
package com.intellij.serviceContainer;

import java.util.concurrent.CancellationException;

public class AlreadyDisposedException extends CancellationException {
  public AlreadyDisposedException(String message) { super(message); }
}
