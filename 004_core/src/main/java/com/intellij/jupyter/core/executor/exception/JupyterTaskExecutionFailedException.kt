/*
 * Exception that keeps the failure text both in error and as its message.
 */
package com.intellij.jupyter.core.executor.exception

class JupyterTaskExecutionFailedException(val error: String) : Exception(error)
