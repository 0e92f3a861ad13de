package ambience.rml

/** The report engines' name for ambience.etl.chore.AuthWrapper: `withUser(user)(body)` runs body as that user. */
val AuthWrapper: ambience.etl.chore.AuthWrapper.type = ambience.etl.chore.AuthWrapper
