package ambience.secrets

/**
 * Represents a possibly valid secrets dictionary location and supplementary metadata.
 *
 * @param name
 *   of a location
 * @param isAddable
 *   true if a secret can be added to the location
 * @param isLinkable
 *   true if symlinks data from the location can be traversed and stored
 */
final case class LocationInfo(
  name: String,
  isAddable: Boolean,
  isLinkable: Boolean
)

/**
 * Represents outcome of the @see [[LocationInfo]] acquisition procedure.
 *
 * @param locationInfo
 *   result of the operation
 * @param all
 *   all potential locations available for the user
 * @param message
 *   a user warning or error associated with @see [[LocationInfo]] verification
 */
final case class AugmentedLocInfo(
  locationInfo: LocationInfo,
  all: List[String],
  message: Option[String] = None
)
