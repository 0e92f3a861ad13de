package ambience.chore

import ambience.etl.chore.{AuthWrapper, ChoreJobLogging}
import ambience.testkit.TestServer
import com.alvator.arch.{Credentials, LoggingHelper, Token}
import com.alvator.arch.Credentials._
import com.alvator.arch.job.{JobInfo, JobLogging, JobUnableToComplete}
import com.alvator.arch.security.Authentication
import com.alvator.v2.jobengine.ChoreHandler
import com.icegreen.greenmail.util.{GreenMail, ServerSetup}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import java.nio.file.Files

/** A chore (job handed to the chore handler, as the job file format holds it) run by the program's job engine. */
class ChoreJobTest {

  @Test def choreJobRunsItsCommandAndMailTasks(): Unit = {
    val greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
    greenMail.start()
    val tmp = Files.createTempDirectory("chore").toFile
    val stale = new File(tmp, "overflow-1.bin")
    Files.writeString(stale.toPath, "left over")
    stale.setLastModified(System.currentTimeMillis - 3L * 86400000L)
    val server = new TestServer(Map("elixir.mail.port" -> greenMail.getSmtp.getPort, "ambience.temp-cleaner.directory" -> tmp.getPath))
    try {
      val user = server.addUser("ops", Nil)
      val chore =
        <chore job="nightly">
          <parameter name="who">ann</parameter>
          <job name="nightly">
            <parameter key="domain">example.com</parameter>
            <parameter key="to">{"${who}"}@example.com</parameter>
            <Command>{"{\"jsonClass\":\"CleanTempCommand\"}"}</Command>
            <Command>{"{\"jsonClass\":\"CompactStoreCommand\",\"store\":\"main\"}"}</Command>
            <Echo enabled="false">skipped</Echo>
            <SendMail><to>{"${to}"}</to><subject>Cleaned</subject><text>Temp files of {"${domain}"} removed</text></SendMail>
          </job>
        </chore>
      val admin = Credentials(Token(user.id), user.name, Set.empty, IsAdmin(true), IsAnon(false), ChangePassword(false))
      val (log, _) = AuthWrapper.withUser(user) {
        Authentication.withCredentials(admin) {
          JobLogging.run(new ChoreJobLogging("test", user, LoggingHelper.Info))(ChoreHandler.process(chore))
        }
      }
      assertFalse(stale.exists)
      assertTrue(log.entries.exists { case JobInfo(_, msg) => msg.contains("removed 1 temporary files"); case _ => false }, log.entries.toString)
      assertTrue(log.entries.contains(JobUnableToComplete("Command compact-store is not supported")), log.entries.toString)
      assertTrue(greenMail.waitForIncomingEmail(5000, 1), log.entries.toString)
      val mail = greenMail.getReceivedMessages.head
      assertEquals("ann@example.com", mail.getAllRecipients.head.toString)
      assertEquals("Cleaned", mail.getSubject)
      assertTrue(String.valueOf(mail.getContent).contains("Temp files of example.com removed"))
    } finally {
      server.stop()
      greenMail.stop()
    }
  }
}
