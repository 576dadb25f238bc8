// Stand-in for the entity database: one in-memory store of entities and their attribute values.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY }

class Attribute<E : Entity, T>(val name: String, vararg val flags: RefFlags) {
  operator fun getValue(thisRef: Entity, property: KProperty<*>): T = store.getValue(thisRef)[this] as T
}

open class EntityType<E : Entity>(val entityClass: KClass<E>, val factory: (EID) -> E) {
  fun <T> requiredValue(name: String, serializer: kotlinx.serialization.KSerializer<T>) = Attribute<E, T>(name)
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags) = Attribute<E, T>(name, *flags)
  fun all(): List<E> = store.keys.filterIsInstance(entityClass.java)
}

internal val store = LinkedHashMap<Entity, MutableMap<Attribute<*, *>, Any?>>()

internal val changes = MutableStateFlow(0)
private var lastEid = 0

fun <E : Entity, T> entity(attribute: Attribute<E, T>, value: T): E? =
  store.entries.firstOrNull { (_, values) -> attribute in values && values[attribute] == value }?.key as E?

fun <E : Entity, T> entityOnNonUniqueAttribute(attribute: Attribute<E, T>, value: T): E? = entity(attribute, value)

fun <T> change(body: ChangeScope.() -> T): T = object : ChangeScope {}.body()

interface ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, init: (E) -> Unit): E = add(type.factory(++lastEid)).also(init)

  fun <E : Entity> new(entityClass: KClass<E>): E {
    val registrar = Class.forName(entityClass.java.name + "GeneratedRegistrar").getField("INSTANCE").get(null) as SchemaRegistrar
    val builder = SchemaBuilder()
    val factory = with(registrar) { builder.registerSchema() }
    require(entityClass in builder.classes)
    return add(factory.create(++lastEid, true)) as E
  }

  operator fun <T> Entity.set(attribute: Attribute<*, T>, value: T) {
    store.getValue(this)[attribute] = value
    changes.value++
  }

  fun <T> withPartOf(entity: Entity, body: () -> T): T = body()

  fun delete(entity: Entity) {
    val values = store.remove(entity) ?: return
    changes.value++
    for ((attribute, value) in values) {
      if (RefFlags.CASCADE_DELETE in attribute.flags) delete(value as Entity)
    }
    store.filterValues { holder -> holder.any { (attribute, value) -> RefFlags.CASCADE_DELETE_BY in attribute.flags && value == entity } }
      .keys.forEach(::delete)
  }

  private fun <E : Entity> add(entity: E): E = entity.also {
    store[it] = mutableMapOf()
    changes.value++
  }
}
