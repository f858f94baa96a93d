/*
 * Blocking HTTP helpers built on HttpRequests: a reachability check with retries, and a text
 * download.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.HttpRequests
import java.net.HttpURLConnection

object JupyterHttpClient {
  /**
   * Stops at the first success, and a retries value of zero or less returns false without sending
   * any request.
   */
  fun exists(url: String, retries: Int = 2): Boolean {
    for (i in 0..<retries) {
      if (existsSingle(url)) return true
    }
    return false
  }

  /**
   * Only 2xx status codes count as existing, and any thrown error is logged and counts as false.
   */
  private fun existsSingle(url: String): Boolean = try {
    val responseCode =
      HttpRequests.request(url).connect { it.connection.let { (it as HttpURLConnection).responseCode } }!!
    responseCode in 200..299
  }
  catch (th: Throwable) {
    Logger.getInstance(JupyterHttpClient::class.java).warn(th)
    false
  }

  /**
   * Unlike exists, errors reach the caller.
   */
  fun downloadFile(url: String): String {
    return HttpRequests.request(url).readString()
  }
}
