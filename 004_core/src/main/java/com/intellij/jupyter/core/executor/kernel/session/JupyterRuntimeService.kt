/*
 * A project-level service that keeps at most one live notebook session per backed notebook file in
 * a store, building sessions on demand. getOrCreateSession moves to the Default dispatcher and
 * takes a per-file mutex held in the file's user data. Under that mutex it reuses a live stored
 * session, or waits for a disposing one to finish, and otherwise builds a new session. A new
 * session is tied for disposal to both the service and the file, and when disposed it removes its
 * own store entry. The remaining methods read the store by file, session id or config id.
 */
package com.intellij.jupyter.core.executor.kernel.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.kernel.session.impl.JupyterNotebookSessionsStore
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.WithSession
import com.intellij.jupyter.core.jupyter.connections.session.JupyterSessionData
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class JupyterRuntimeService(private val project: Project, val coroutineScope: CoroutineScope) : Disposable.Default {
   companion object {
      private val SESSION_MUTEX_KEY = Key.create<Mutex>("JUPYTER_SESSION_MUTEX")

      @JvmStatic
      fun getInstance(project: Project): JupyterRuntimeService? {
         // Any Throwable from the service lookup yields null instead of propagating.
         try {
            return project.getService(JupyterRuntimeService::class.java)
         }
         catch (_: Throwable) {
            return null
         }
      }
   }

   /**
    * Entries are added only in buildOrReuseSession and removed by the disposal callback registered
    * there.
    */
   private val runtimeStore = JupyterNotebookSessionsStore()

   override fun dispose() {
      logger<JupyterRuntimeService>().debug("JupyterRuntimeService disposing", Throwable("JupyterRuntimeService disposing stacktrace"))
   }

   /**
    * Returns the underlying file of every stored entry whose session id matches, or an empty list
    * when none match.
    */
   fun getFilesForSession(session: JupyterSessionData): List<VirtualFile> {
      return runtimeStore.all()
         .mapNotNull { (file, fileSession) ->
            if (fileSession.sessionId == session.sessionId) {
               file.file
            }
            else {
               null
            }
         }
   }

   internal fun getSession(file: BackedNotebookVirtualFile): JupyterNotebookSession? {
      // A stored session can already be disposed before its removal callback runs, so disposed
      // ones are reported as null.
      return runtimeStore[file]?.let { if (it.isDisposed) null else it }
   }

   internal suspend fun getOrCreateSession(file: BackedNotebookVirtualFile): JupyterNotebookSession {
      return withContext(Dispatchers.Default) {
         withFileLock(file) {
            buildOrReuseSession(file)
         }
      }
   }

   /**
    * Keeps only sessions whose config id matches and that implement WithSession, returning the
    * session each exposes.
    */
   fun getSessionsForConfig(configId: String): List<JupyterNotebookSession> {
      return runtimeStore.all()
         .map { (_, session) -> session }
         .filter {
            it.connectionParameters.configId == configId
         }
         .mapNotNull {
            (it as? WithSession)?.session;
         }
   }

   @Deprecated("Use JupyterFileExecutionQueue.getInstance(project, notebookVirtualFile).killExecution() instead")
   suspend fun deleteSession(file: BackedNotebookVirtualFile) {
      logger<JupyterRuntimeService>().debug("Delete session for $file", Throwable("Delete session stacktrace"))
      // Takes the same per-file lock as creation, so deletion and creation for one file never
      // interleave.
      withFileLock(file) {
         runtimeStore[file]?.also {
            Disposer.dispose(it)
         }
      }
   }

   private suspend fun buildOrReuseSession(file: BackedNotebookVirtualFile): JupyterNotebookSession {
      logger<JupyterRuntimeService>().debug { "Get or create session for $file" }
      runtimeStore[file]?.also { existedSession ->
         logger<JupyterRuntimeService>().debug("Session for $file found")

         // A stored but disposed session is still shutting down; when its deferred is non-null,
         // the new session is built only after that disposal completes.
         if (existedSession.isDisposed) {
            logger<JupyterRuntimeService>().debug("Session for $file disposing, wait for completion")
            existedSession.disposingDeferred?.await()
            logger<JupyterRuntimeService>().debug("Session for $file finished disposing")
         }
         else {
            logger<JupyterRuntimeService>().debug("Session for $file already exists, reuse it")
            return existedSession
         }

      }

      // Failures are logged with the file path and rethrown, so nothing is registered or stored
      // for that file.
      val notebookSession = try {
         logger<JupyterRuntimeService>().debug("Create session for $file")
         JupyterNotebookSessionFactory.buildSession(project, file)
      }
      catch (t: Throwable) {
         logger<JupyterRuntimeService>().warn("Cannot create session for file ${file.file.path}", t)
         throw t
      }

      // Parenting to the service disposes the session with the service, and the file registration
      // ties it to the file as well.
      Disposer.register(this, notebookSession)
      file.registryDispose(notebookSession)

      runtimeStore.put(file, notebookSession)

      // Removes the entry on disposal, which is why getSession and buildOrReuseSession must handle
      // disposed sessions.
      Disposer.register(notebookSession, Disposable {
         runtimeStore.remove(file)
      })
      logger<JupyterRuntimeService>().debug("Session created for $file")

      JupyterExecutionListener.sessionCreated(notebookSession)
      return notebookSession
   }

   private suspend fun <T> withFileLock(file: BackedNotebookVirtualFile, block: suspend () -> T): T {
      // one mutex per file, kept in the file's user data
      val fileMutex = synchronized(this) {
         val userDataHolder = (file.file as UserDataHolderEx)
         userDataHolder.getUserData(SESSION_MUTEX_KEY) ?: userDataHolder.putUserDataIfAbsent(SESSION_MUTEX_KEY, Mutex())
      }
      return fileMutex.withLock {
         block()
      }
   }
}
