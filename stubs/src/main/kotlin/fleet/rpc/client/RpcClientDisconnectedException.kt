// Stand-in for the host's failure of a remote call whose other side went away; in one process it never happens by itself.
package fleet.rpc.client

class RpcClientDisconnectedException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
