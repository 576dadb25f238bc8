package fleet.common.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The description is optional; decoding fails only if the code is missing.
 */
@Serializable
internal class OAuthError(
  @SerialName("error")
  val code: String,
  @SerialName("error_description")
  val description: String? = null
)
