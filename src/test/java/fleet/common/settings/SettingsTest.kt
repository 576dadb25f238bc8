/*
 * Tests settings keys and how the local settings file path comes from the LauncherPaths in the
 * coroutine context. It also tests how a host's settings location is published, how settings files
 * are created on disk, and how shared settings files are tied to documents. The host is attached
 * to Filesystem when the class is built, so file calls for it reach the real disk under a
 * temporary folder. Tests that publish first delete every host's top-level settings, so an earlier
 * publish cannot satisfy them.
 */
package fleet.common.settings

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.document.DocumentEntity
import fleet.common.topology.Filesystem
import fleet.dock.connectors.LauncherPaths
import fleet.kernel.*
import fleet.kernel.plugins.ContributionScope
import fleet.schema.protocol.*
import fleet.util.EnumSet
import java.io.IOException
import java.nio.file.*
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.io.TempDir

class SettingsTest {
  @Serializable
  object Kind : ConfigSchemaKind

  private val host = HostId("local").also { Filesystem.attach(it) }

  /**
   * This builds an address on the attached host, splitting the path by the local OS's separator
   * rules.
   */
  private fun address(path: Path) = FileAddress(host, ProtocolPath.of(path.toString(), Os.local()))

  /**
   * A one-component path is enough, because locations are only compared.
   */
  private fun location(name: String) = SettingsFileLocation(ProtocolPath(listOf(name)))

  private fun unpublish() = change { HostIdTopLevelSettings.all().forEach { delete(it) } }

  @Test
  fun `defines settings keys`() {
    val locations = EnumSet.all<SettingsLocation>()
    // With no operating systems or schema kind given, the key is expected to cover every Os and
    // carry no schema annotation.
    val plain = SettingsKey("plain", 1, Int.serializer(), false, locations = locations)
    assertEquals(listOf(1, null), listOf(plain.defaultValue, plain.configSchemaAnnotation))
    assertEquals(Os.entries.toSet(), plain.operatingSystems)
    // Giving a schema kind is expected to yield a ConfigSchema annotation that names the kind's
    // class.
    val schema = SettingsKey("schema", "a", String.serializer(), true, locations = locations, configSchemaKind = Kind)
    assertEquals(Kind::class, (schema.configSchemaAnnotation as ConfigSchema).kind)
    assertEquals(Kind, SettingsKey("kind", Kind, Kind.serializer(), false, locations = locations).defaultValue)
  }

  @Test
  fun `finds the preferences root and the local settings file`() {
    val home = Path.of("home").toAbsolutePath()
    // When a preferences path is set, it is expected back unchanged as the root.
    assertEquals(Path.of("prefs"), fleetPreferencesPathRoot(LauncherPaths(Path.of("prefs"), home)))
    // The expected file is .fleet/settings.json under the home, as a protocol path.
    val settingsFile = address(home.resolve(".fleet/settings.json")).path
    assertEquals(settingsFile, localTopLevelSettingsFileProtocolPath(LauncherPaths(userHomePath = home)))
    // With no LauncherPaths in the context, the nullable variant gives null while the plain one
    // throws IllegalArgumentException.
    assertNull(maybeLocalTopLevelSettingsFileProtocolPath(EmptyCoroutineContext))
    assertFailsWith<IllegalArgumentException> { localTopLevelSettingsFileProtocolPath(EmptyCoroutineContext) }
  }

  @Test
  fun `publishes the local settings location`() = runBlocking(LauncherPaths(userHomePath = Path.of("home"))) {
    unpublish()
    // This scope's context holds no LauncherPaths, so nothing should be published. The runBlocking
    // scope two lines down does carry the home.
    ContributionScope(CoroutineScope(EmptyCoroutineContext)).publishLocalSettingsLocationIfAny()
    assertNull(topLevelSettingsFileProtocolPath(host))
    ContributionScope(this).publishLocalSettingsLocationIfAny()
    assertEquals(localTopLevelSettingsFileProtocolPath(), topLevelSettingsFileProtocolPath(host))
  }

  @Test
  fun `creates the host settings file once its location is published`(@TempDir home: Path) =
    runBlocking(LauncherPaths(userHomePath = home)) {
      unpublish()
      // This starts undispatched, so the getter is already waiting when the location is published
      // below. It must then finish within five seconds.
      val settingsFile = async(start = CoroutineStart.UNDISPATCHED) { getOrCreateHostSettingsFile(host) }
      ContributionScope(this).publishLocalSettingsLocationIfAny()
      assertEquals(address(home.resolve(".fleet/settings.json")), withTimeout(5000) { settingsFile.await() })
      // A newly created settings file is expected to be empty.
      assertEquals("", Files.readString(home.resolve(".fleet/settings.json")))
    }

  @Test
  fun `creates a settings file with its folders`(@TempDir dir: Path) = runBlocking {
    val file = dir.resolve("a/b/settings.json")
    // The first call must create the missing a/b folders as well as the file.
    assertEquals(address(file), getOrCreateSettingsFile(address(file)))
    Files.writeString(file, "{}")
    // A call on an existing file must leave its content untouched.
    getOrCreateSettingsFile(address(file))
    assertEquals("{}", Files.readString(file))
    // For a host that is not attached, the address is expected back unchanged and nothing is
    // created on disk.
    val unknown = address(dir.resolve("c/settings.json")).copy(hostId = HostId("unknown"))
    assertEquals(unknown, getOrCreateSettingsFile(unknown))
    assertFalse(Files.exists(dir.resolve("c")))
    // A path below a regular file cannot be created, and the failure is expected as an
    // IOException.
    assertFailsWith<IOException> { getOrCreateSettingsFile(address(file.resolve("settings.json"))) }
    // This makes the block, and so the test method, return Unit instead of the caught exception,
    // because JUnit runs only void test methods.
    Unit
  }

  @Test
  fun `links a document to its shared settings file`() = change {
    val document = new(DocumentEntity) {}
    val file = getOrCreateSharedSettingsFile(location("here"), document, StorageKey("file"))
    assertEquals(document, file.document)
    // Another document and storage key at the same location give back the existing file.
    assertEquals(file, getOrCreateSharedSettingsFile(location("here"), new(DocumentEntity) {}, StorageKey("other")))
    // The file keeps the storage key from its first creation.
    assertEquals(file, entity(Durable.storageKeyAttr, StorageKey("file")))
    // The same document with a new location gives back its file, which is then found at the new
    // location.
    assertEquals(file, getOrCreateSharedSettingsFile(location("there"), document))
    assertEquals(file, entity(SharedSettingsFile.locationAttr, location("there")))
  }

  @Test
  fun `finds the parsing error of a settings file`() = change {
    val file = new(SharedSettingsFile) { it[SharedSettingsFile.locationAttr] = location("broken") }
    // A file with no error entity referring to it has no parsing error.
    assertNull(file.parsingErrorEntity)
    val error = new(SettingsFileParsingErrorEntity) { it[SettingsFileParsingErrorEntity.sharedSettingsFileAttr] = file }
    assertEquals(error, file.parsingErrorEntity)
  }
}
