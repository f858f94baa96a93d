/*
 * Extends Throwable directly, so catch blocks for Exception do not catch this abort.
 */
package com.intellij.jupyter.core.executor.exception

class JupyterCellAbortException : Throwable("Code execution was aborted")
