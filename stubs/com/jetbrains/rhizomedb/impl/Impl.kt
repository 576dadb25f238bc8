// Stand-in for the entity database's schema classes, used by generated entity code.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlin.reflect.KClass

abstract class BaseEntity(override val eid: EID, entityClass: KClass<*>, initialized: Boolean) : Entity

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

class SchemaBuilder {
  val classes = mutableListOf<KClass<*>>()
}

fun SchemaBuilder.RTsuperclass(entityClass: KClass<*>) {
  classes += entityClass
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}
