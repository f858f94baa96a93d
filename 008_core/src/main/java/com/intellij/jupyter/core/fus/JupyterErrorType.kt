/*
 * Lists the exception type names recognized for Jupyter error statistics, plus EMPTY and OTHER
 * buckets, and converts a reported name to its constant.
 */
package com.intellij.jupyter.core.fus

enum class JupyterErrorType {
  NameError,
  TypeError,
  ValueError,
  AttributeError,
  KeyError,
  ModuleNotFoundError,
  FileNotFoundError,
  IndexError,
  RuntimeError,
  SyntaxError,
  AssertionError,
  ImportError,
  Exception,
  ZeroDivisionError,
  OSError,
  NotImplementedError,
  EMPTY,
  StopIteration,
  UnboundLocalError,
  InvalidArgumentError,
  ValidationError,
  HTTPError,
  CalledProcessError,
  /**
   * The lowercase name still matches input such as "Error", since parse compares names
   * case-insensitively.
   */
  error,
  Py4JJavaError,
  IndentationError,
  CoaKeyError,
  LinAlgError,
  MemoryError,
  DuplicateFlagError,
  UnicodeDecodeError,
  AnalysisException,
  JSONDecodeError,
  OperationalError,
  ConnectionError,
  ResourceExhaustedError,
  WebDriverException,
  SystemExit,
  RecursionError,
  ClientError,
  OTHER;

  /**
   * Scans entries in declaration order with lowercased names: "keyerror" yields KeyError, "Foo"
   * yields OTHER.
   */
  companion object {
    // Case-insensitive lookup by name; unknown names map to OTHER
    fun parse(s: String): JupyterErrorType = entries.firstOrNull { it.name.lowercase() == s.lowercase() } ?: OTHER
  }
}
