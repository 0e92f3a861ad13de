/*
 * Hands its arguments as an array to SendTestMail.main and returns 0 once that call returns.
 */
package ambience
package cli

import ambience.mail._

object SendTestEmail extends CommandProcessor {
    val name = "send-test-email"
    val help = "Sends an email to verify mail server config is working properly."
    val usage = "send-test-email <to@example.com>"
    def main(params: Seq[String]): Int = {
        SendTestMail.main(params.toArray)
        0
    }
}
