/*
 * Implements the cell execution updater API on the calling side. Every method forwards its name,
 * an argument array and the caller's continuation to one invocation handler.
 */
package com.intellij.jupyter.core.remote

import fleet.rpc.core.RpcFlow

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * The handler's return value becomes the method's result at once. If it returns the suspension
 * marker instead, the caller stays suspended until the handler resumes the continuation.
 */
class RemoteCellExecutionUpdaterApiClientStub(val invocationHandler: Function3<String, Array<Any?>, Continuation<Any?>, Any?>) : RemoteCellExecutionUpdaterApi {
  /**
   * These name strings must match the branches of the descriptor's getSignature and call. No
   * method here takes arguments, so the array is always empty.
   */
  override suspend fun getCellExecutedFlow(): RpcFlow<CellExecutedInfo> = suspendCoroutineUninterceptedOrReturn { c ->
    invocationHandler("getCellExecutedFlow", arrayOf<Any?>(), c as Continuation<Any?>)
  }

  override suspend fun getExecutionSubmittedFlow(): RpcFlow<CellExecutionSubmittedInfo> = suspendCoroutineUninterceptedOrReturn { c ->
    invocationHandler("getExecutionSubmittedFlow", arrayOf<Any?>(), c as Continuation<Any?>)
  }

  override suspend fun getExecutionStartedFlow(): RpcFlow<CellExecutionStartedInfo> = suspendCoroutineUninterceptedOrReturn { c ->
    invocationHandler("getExecutionStartedFlow", arrayOf<Any?>(), c as Continuation<Any?>)
  }

  override suspend fun getExecutionStoppedFlow(): RpcFlow<CellExecutionStoppedInfo> = suspendCoroutineUninterceptedOrReturn { c ->
    invocationHandler("getExecutionStoppedFlow", arrayOf<Any?>(), c as Continuation<Any?>)
  }

  override suspend fun getExecutionStatusResetFlow(): RpcFlow<CellExecutionStatusResetInfo> = suspendCoroutineUninterceptedOrReturn { c ->
    invocationHandler("getExecutionStatusResetFlow", arrayOf<Any?>(), c as Continuation<Any?>)
  }
}
