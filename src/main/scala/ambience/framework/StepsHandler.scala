package ambience.framework

import java.security.MessageDigest
import java.util.Base64

object StepsHandler {
  val infix = "5f64d28c-e594-4773-bcf3-1480a2a7227f"

  // The first 44 characters are a Base64 SHA-256 of infix plus the rest of the string;
  // the payload follows a further 36 characters and is Base64 with some characters swapped.
  def decode(s: String): Option[String] = {
    val sha256 = MessageDigest.getInstance("SHA-256")
    val dec = Base64.getDecoder
    // Inputs shorter than 80 characters throw here or below instead of returning None.
    val hash = dec.decode(s.substring(0, 44))
    val realHash = sha256.digest((infix + s.substring(44)).getBytes("UTF-8"))
    Option.when(realHash zip hash forall {case (a, b) => a == b}) {
      // The three replaces swap '1' and 'e' through '£', so any '£' already in the payload also
      // becomes 'e'.
      val s2 = s.substring(80).replace('"', '=').replace('1', '£').replace('e', '1').replace('£', 'e')
      new String(dec.decode(s2), "UTF-8")
    }
  }
}
