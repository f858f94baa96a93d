package org.jetbrains.kotlinx.jupyter.zmq.protocol

/** A kernel's ZMQ channels, each with the connection-file field that holds its port. */
enum class JupyterZmqSocketType(val portField: String) {
    /**
     * Field names must match the connection file's keys.
     */
    SHELL("shell_port"),
    IOPUB("iopub_port"),
    STDIN("stdin_port"),
    CONTROL("control_port"),
    HB("hb_port"),
}
