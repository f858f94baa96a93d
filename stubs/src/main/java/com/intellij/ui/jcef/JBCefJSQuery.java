// Stand-in for the host's bridge from page scripts to the plug-in: handlers called with the script's argument.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class JBCefJSQuery implements Disposable {
  private static int counter;
  private final String funcName;
  private final List<Function<? super String, ? extends Response>> handlers = new CopyOnWriteArrayList<>();

  private JBCefJSQuery(String funcName) { this.funcName = funcName; }

  /**
   * The browser argument is ignored; names come from one shared counter, so the first query is
   * cefQuery_0, the next cefQuery_1.
   */
  public static synchronized JBCefJSQuery create(JBCefBrowserBase browser) { return new JBCefJSQuery("cefQuery_" + (counter++)); }

  public String getFuncName() { return funcName; }
  public void addHandler(Function<? super String, ? extends Response> handler) { handlers.add(handler); }
  public void removeHandler(Function<? super String, ? extends Response> handler) { handlers.remove(handler); }
  public String inject(String queryResult) { return "window." + funcName + "({request: '' + " + queryResult + "});"; }

  /** Hands a request from the page to the handlers; the first answer wins. */
  public Response handle(String request) {
    for (Function<? super String, ? extends Response> handler : handlers) {
      Response response = handler.apply(request);
      if (response != null) return response;
    }
    return null;
  }

  @Override public void dispose() { handlers.clear(); }

  public static class Response {
    private final String response;

    public Response(String response) { this.response = response; }
    public String response() { return response; }
  }
}
