// Stand-in for the host's kind of value passed over remote calls: plain data carried by a serializer.
package fleet.rpc

import kotlinx.serialization.KSerializer

sealed interface RemoteKind {
  data class Data(val serializer: KSerializer<*>) : RemoteKind
}
