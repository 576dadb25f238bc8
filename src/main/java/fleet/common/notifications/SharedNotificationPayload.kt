package fleet.common.notifications

import com.jetbrains.rhizomedb.Entity

/**
 * Payloads report no test-failure details unless they override detailsForTestFailure.
 */
interface SharedNotificationPayload : Entity {
  /**
   * It is supposed to be used in testing mode mainly,
   * to put some additional info about the test environment details
   * to notification generated from a test failure
   */
  fun detailsForTestFailure(): String? = null
}
