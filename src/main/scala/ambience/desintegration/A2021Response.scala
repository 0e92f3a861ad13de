package ambience.desintegration

/** The reply to an accepted designer token: who the user is, and the session cookie the designer sends from then on. */
final case class A2021Response(
  userId:      String,
  userName:    String,
  email:       String,
  roles:       Set[String],
  privileges:  Set[String],
  cookieName:  String,
  cookieValue: String)
