// Stand-in for the host's config schema protocol: the kind of a setting's schema and the annotation naming it.
package fleet.schema.protocol

import kotlin.reflect.KClass

interface ConfigSchemaKind

annotation class ConfigSchema(val kind: KClass<out ConfigSchemaKind>)
