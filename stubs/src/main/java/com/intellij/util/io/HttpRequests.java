// Stand-in for the host's HTTP requests: a URL connection opened on request, its body read as text.
package com.intellij.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public final class HttpRequests {
  private HttpRequests() {}

  public interface Request {
    URLConnection getConnection() throws IOException;
    default String readString() throws IOException {
      try (InputStream in = getConnection().getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
  }

  @FunctionalInterface
  public interface RequestProcessor<T> {
    T process(Request request) throws IOException;
  }

  public static RequestBuilder request(String url) { return new RequestBuilder(url); }

  public static final class RequestBuilder {
    private final String myUrl;

    private RequestBuilder(String url) { myUrl = url; }

    public <T> T connect(RequestProcessor<T> processor) throws IOException {
      // This stub opens a plain connection with the JVM's defaults, while the host's requests also
      // apply its proxy, certificate and timeout settings.
      URLConnection connection = URI.create(myUrl).toURL().openConnection();
      return processor.process(() -> connection);
    }

    public String readString() throws IOException { return connect(Request::readString); }
  }
}
