/*
 * Closed set of outcome codes: one success and seven failure cases.
 */
package ambience.docxengine

/**
 * Sealed, so exhaustive matches are compiler-checked.
 */
sealed trait IOCode

object IOCode {
  case object Success extends IOCode
  case object NotOwner extends IOCode
  case object AlreadyExists extends IOCode
  case object NotFound extends IOCode
  case object AccessDenied extends IOCode
  case object InvalidName extends IOCode
  case object InvalidContent extends IOCode
  case object MarshallingError extends IOCode
}
