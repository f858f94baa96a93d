// Stand-in for the embedded browser's response under construction: status, MIME type and headers.
package org.cef.network;

public class CefResponse {
  private int status;
  private String mimeType;
  private final java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();

  public int getStatus() { return status; }
  public void setStatus(int status) { this.status = status; }
  public String getMimeType() { return mimeType; }
  public void setMimeType(String mimeType) { this.mimeType = mimeType; }
  public String getHeaderByName(String name) { return headers.get(name); }
  public void setHeaderByName(String name, String value, boolean overwrite) { if (overwrite || !headers.containsKey(name)) headers.put(name, value); }
}
