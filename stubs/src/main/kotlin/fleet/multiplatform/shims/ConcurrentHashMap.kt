// Stand-in for the host's multiplatform shim ConcurrentHashMap: on the JVM, the JDK's concurrent map.
package fleet.multiplatform.shims

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>
