/*
 * Supplies the schema registration for SharedNotificationPayload: inside the builder it calls
 * RTsuperclass with that class, then returns a SharedNotificationPayloadGeneratedSchema as the
 * entity factory.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

internal object SharedNotificationPayloadGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(SharedNotificationPayload::class)
    return SharedNotificationPayloadGeneratedSchema()
  }
}
