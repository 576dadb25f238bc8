// Plays the host of the library. Arguments: HOME TOKEN_FILE
import com.jetbrains.rhizomedb.change
import fleet.api.HostId
import fleet.common.notifications.*
import fleet.common.oauth.OAuthToken
import fleet.common.settings.*
import fleet.common.topology.Filesystem
import fleet.dock.connectors.LauncherPaths
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.shared
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.*
import kotlinx.serialization.json.Json

/**
 * The HOME argument becomes the user home path in the LauncherPaths context element, and
 * preferencesPath stays null; both arguments are required.
 */
fun main(args: Array<String>) = runBlocking(LauncherPaths(userHomePath = Path.of(args[0]).toAbsolutePath())) {
  // Attaching the host makes Filesystem.lookup return the filesystem for it instead of null.
  val host = HostId("local").also { Filesystem.attach(it) }
  println("Entity types: " + SharedNotificationsEntityTypeProvider.getEntityTypes().map { it.entityClass.simpleName })
  // UNDISPATCHED runs the body on this thread until its first suspension, before the next line
  // runs. The default start would wait until this coroutine suspends at await.
  val settingsFile = async(start = CoroutineStart.UNDISPATCHED) { getOrCreateHostSettingsFile(host) }
  ContributionScope(this).publishLocalSettingsLocationIfAny()
  println("Settings file: " + settingsFile.await())
  // The as cast throws ClassCastException if the result is not a SharedNotificationEntity.
  val notification = change { shared { sharedNotification(new(SharedNotificationPayload::class)) } } as SharedNotificationEntity
  println("Notification: time ${notification.time}, payload ${notification.payload::class.simpleName}")
  val token = Json.decodeFromString<OAuthToken>(File(args[1]).readText())
  println("Token: expires at ${token.expiresAt}, id token ${token.getIdTokenDeserialized()}")
}
