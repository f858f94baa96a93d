// Stand-in for the host's persistent file records; only its enumerator of names (name to a stable id) is used here.
package com.intellij.openapi.vfs.newvfs.persistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class FSRecords {
  private static final FSRecords INSTANCE = new FSRecords();
  private final Connection myConnection = new Connection();

  public static FSRecords getInstance() { return INSTANCE; }

  public Connection connection() { return myConnection; }

  public static final class Connection {
    private final Names myNames = new Names();

    public Names names() { return myNames; }
  }

  public static final class Names {
    private final Map<String, Integer> myIds = new ConcurrentHashMap<>();
    private final AtomicInteger myNext = new AtomicInteger(1);

    /**
     * Ids last only while the process runs; the host persists them.
     */
    public int enumerate(String name) { return myIds.computeIfAbsent(name, n -> myNext.getAndIncrement()); }
  }
}
