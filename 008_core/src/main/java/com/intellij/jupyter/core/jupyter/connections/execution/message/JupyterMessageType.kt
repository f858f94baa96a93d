/*
 * Lists the Jupyter message types with the strings they carry in the msg_type header field,
 * grouped mostly as request and reply pairs. byValue turns a wire string back into a constant, and
 * the header reader falls back to NONE for strings this enum does not list.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

enum class JupyterMessageType(val value: String) {
  EXECUTE_REQUEST("execute_request"),
  EXECUTE_REPLY("execute_reply"),

  INSPECT_REQUEST("inspect_request"),
  INSPECT_REPLY("inspect_reply"),

  COMPLETE_REQUEST("complete_request"),
  COMPLETE_REPLY("complete_reply"),

  HISTORY_REQUEST("history_request"),
  HISTORY_REPLY("history_reply"),

  IS_COMPLETE_REQUEST("is_complete_request"),
  IS_COMPLETE_REPLY("is_complete_reply"),

  COMM_OPEN("comm_open"),
  COMM_INFO_REQUEST("comm_info_request"),
  COMM_INFO_REPLY("comm_info_reply"),

  COMM_MSG("comm_msg"),
  COMM_CLOSE("comm_close"),

  KERNEL_INFO_REQUEST("kernel_info_request"),
  KERNEL_INFO_REPLY("kernel_info_reply"),

  SHUTDOWN_REQUEST("shutdown_request"),
  SHUTDOWN_REPLY("shutdown_reply"),

  INTERRUPT_REQUEST("interrupt_request"),
  INTERRUPT_REPLY("interrupt_reply"),

  UPDATE_CLIENT_METADATA_REPLY("update_client_metadata_reply"),

  STREAM("stream"),

  DISPLAY_DATA("display_data"),
  UPDATE_DISPLAY_DATA("update_display_data"),

  EXECUTE_INPUT("execute_input"),
  EXECUTE_RESULT("execute_result"),
  ERROR("error"),

  STATUS("status"),
  CLEAR_OUTPUT("clear_output"),

  INPUT_REQUEST("input_request"),
  INPUT_REPLY("input_reply"),

  DEBUG_REQUEST("debug_request"),
  DEBUG_REPLY("debug_reply"),
  DEBUG_EVENT("debug_event"),

  /**
   * Returned by JupyterMessageHeaderBase when the msg_type field is missing or holds an unlisted
   * type.
   */
  NONE("none"),

  ;

  companion object {
    /**
     * Keyed by the wire string; every value listed here is distinct, so no entry overwrites
     * another.
     */
    private val values = entries.associateBy { it.value }

    /**
     * Throws NullPointerException for an unlisted string, for example "custom_reply"; callers that
     * need a default must catch it.
     */
    fun byValue(value: String): JupyterMessageType = values[value]!!
  }
}
