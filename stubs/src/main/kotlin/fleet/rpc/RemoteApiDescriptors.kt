// Stand-in for the host's compiler intrinsic that gives the descriptor of a remote interface: the
// generated object named after the interface with the suffix "RemoteApiDescriptorImpl", or one that only names the interface.
package fleet.rpc

inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = remoteApiDescriptor(T::class.java)

@Suppress("UNCHECKED_CAST")
fun <T : RemoteApi<*>> remoteApiDescriptor(api: Class<T>): RemoteApiDescriptor<T> =
  try {
    Class.forName(api.name + "RemoteApiDescriptorImpl", true, api.classLoader).getField("INSTANCE").get(null) as RemoteApiDescriptor<T>
  }
  catch (e: ClassNotFoundException) {
    // No generated descriptor: in one process only the interface's name is needed to find its implementation.
    object : RemoteApiDescriptor<T> {
      override val apiFqn: String = api.name
      override fun getSignature(methodName: String): RpcSignature = throw UnsupportedOperationException("stand-in host: no descriptor for $apiFqn")
      override suspend fun call(impl: T, methodName: String, args: Array<Any?>): Any? = throw UnsupportedOperationException("stand-in host: no descriptor for $apiFqn")
      override fun clientStub(proxy: (method: String, args: Array<Any?>, continuation: kotlin.coroutines.Continuation<Any?>) -> Any?): T =
        throw UnsupportedOperationException("stand-in host: no descriptor for $apiFqn")
    }
  }
