// Stand-in for the host Python debugger's parser of the debuggee's XML replies (<xml><var .../></xml>).
package com.jetbrains.python.debugger.pydev;

import com.jetbrains.python.debugger.ArrayChunk;
import com.jetbrains.python.debugger.PyDebugValue;
import com.jetbrains.python.debugger.PyDebuggerException;
import com.jetbrains.python.debugger.PyFrameAccessor;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns each var element into a PyDebugValue: attributes are URL-decoded, absent ones are null,
 * only "True" is true, and a "type: " prefix is cut, so type int and value "int: 1" give "1".
 * parseValue throws on no var; parseArrayValues always throws here.
 */
public final class ProtocolParser {
  private ProtocolParser() { }

  public static PyDebugValue parseValue(String text, PyFrameAccessor frameAccessor) throws PyDebuggerException {
    List<PyDebugValue> values = parseValues(text, frameAccessor);
    if (values.isEmpty()) throw new PyDebuggerException("Expected a variable, got: " + text);
    return values.get(0);
  }

  public static List<PyDebugValue> parseValues(String text, PyFrameAccessor frameAccessor) throws PyDebuggerException {
    List<PyDebugValue> values = new ArrayList<>();
    NodeList vars = parse(text).getElementsByTagName("var");
    for (int i = 0; i < vars.getLength(); i++) {
      values.add(parseVar((Element)vars.item(i), frameAccessor));
    }
    return values;
  }

  public static ArrayChunk parseArrayValues(String text, PyFrameAccessor frameAccessor) throws PyDebuggerException {
    throw new UnsupportedOperationException("stand-in host: array chunks are not parsed");
  }

  private static PyDebugValue parseVar(Element var, PyFrameAccessor frameAccessor) {
    String value = attr(var, "value");
    String type = attr(var, "type");
    // The debuggee prefixes a value with its type: "int: 1".
    if (value != null && type != null && value.startsWith(type + ": ")) value = value.substring(type.length() + 2);
    return new PyDebugValue(attr(var, "name"), type, attr(var, "qualifier"), value,
                            "True".equals(attr(var, "isContainer")), attr(var, "shape"),
                            "True".equals(attr(var, "isRetVal")), "True".equals(attr(var, "isIPythonHidden")),
                            "True".equals(attr(var, "isErrorOnEval")), attr(var, "typeRendererId"), frameAccessor);
  }

  private static String attr(Element element, String name) {
    if (!element.hasAttribute(name)) return null;
    return URLDecoder.decode(element.getAttribute(name), StandardCharsets.UTF_8);
  }

  private static org.w3c.dom.Document parse(String text) throws PyDebuggerException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }
    catch (Exception e) {
      throw new PyDebuggerException("Cannot parse the debugger's reply: " + text, e);
    }
  }
}
