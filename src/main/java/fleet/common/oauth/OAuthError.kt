package fleet.common.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither OAuth field has a default, so decoding fails if either is missing.
 */
@Serializable
internal class OAuthError(
  @SerialName("error")
  val code: String,
  @SerialName("error_description")
  val description: String
)
