// Stand-in for the embedded browser's cache of shared-memory paint buffers; the stand-in host ships no browser process to share memory with.
package com.jetbrains.cef;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SharedMemoryCache {
  private final Map<String, SharedMemory> cache = new HashMap<>();

  public SharedMemory get(String name, long boostHandle) { return cache.computeIfAbsent(name + "#" + boostHandle, k -> new SharedMemory()); }

  public void dispose() { cache.clear(); }

  public static class SharedMemory {
    public int width;
    public int height;
    public int dirtyRectsCount;

    public ByteBuffer wrapRaster() { throw new UnsupportedOperationException("stand-in host: no shared paint memory"); }
    public ByteBuffer wrapRects() { throw new UnsupportedOperationException("stand-in host: no shared paint memory"); }
  }
}
