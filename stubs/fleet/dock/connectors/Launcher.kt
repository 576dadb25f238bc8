// Stand-in for the launcher's connection: the paths that the launcher puts into the coroutine context.
package fleet.dock.connectors

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LauncherPaths(val preferencesPath: Path? = null, val userHomePath: Path? = null) : AbstractCoroutineContextElement(LauncherPaths) {
  companion object Key : CoroutineContext.Key<LauncherPaths>
}

fun getAppPreferencesPath(context: CoroutineContext): Path? = context[LauncherPaths]?.preferencesPath

fun getAppUserHomePath(context: CoroutineContext): Path? = context[LauncherPaths]?.userHomePath
