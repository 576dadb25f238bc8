// Stand-in for the host's kernel: durable entity types, shared changes and waiting on the entity store.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.changes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlin.reflect.KClass

open class DurableEntityType<E : Entity>(entityClass: KClass<E>, factory: (EID) -> E) : EntityType<E>(entityClass, factory)

interface SharedChangeScope : ChangeScope

fun <T> ChangeScope.shared(body: SharedChangeScope.() -> T): T = object : SharedChangeScope {}.body()

data class StorageKey(val key: String)

object Durable {
  val storageKeyAttr = Attribute<Entity, StorageKey?>("storageKey")
}

suspend fun <T : Any> waitForNotNull(query: () -> T?): T = changes.mapNotNull { query() }.first()
