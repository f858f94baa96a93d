/*
 * Exception that carries the ProcessOutput of an nbconvert operation.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.execution.process.ProcessOutput

class JupyterNbConvertOperationException(val output: ProcessOutput) : Exception()
