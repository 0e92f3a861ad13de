package ambience.chore

import ambience.etl.chore.{AuthWrapper, ChoreJobLogging}
import ambience.repository.RepositoryModule
import ambience.rmlengine.ReportFixture
import com.alvator.arch.LoggingHelper
import com.alvator.arch.job.{JobInfo, JobLogging}
import com.alvator.v2.jobengine.ChoreHandler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files

/** A chore whose tasks use the data sources of the repository through the registered data-source manager. */
class ChoreDataTest {

  @Test def choreGeneratesDataAndLoopsOverRecords(): Unit = {
    val fixture = new ReportFixture()
    try {
      Files.writeString(fixture.root.resolve("reports/all.ds"),
        """{"type": "composite", "sources": {"sales": {"type": "source", "source": "/reports/sales.ds"}},
          | "stores": [{"name": "all", "source": "sales", "output": "/out/sales.csv"}]}""".stripMargin)
      val user = fixture.server.addUser("ops", List("mod-repository", RepositoryModule.ModRepositoryAdmin, "mod-rml-engine"))
      val chore =
        <chore job="data">
          <job name="data">
            <parameter key="where">south</parameter>
            <GenerateData datasource="/reports/all.ds" datastore="all" region="${where}"/>
            <DataLoop datasource="/reports/sales.ds" region="east"><Echo>{"${Name} ${Region} ${Value}"}</Echo></DataLoop>
          </job>
        </chore>
      val (log, _) = AuthWrapper.withUser(user) {
        JobLogging.run(new ChoreJobLogging("test", user, LoggingHelper.Info))(ChoreHandler.process(chore))
      }
      assertTrue(log.entries.contains(JobInfo("GenerateData", "Loaded 2 records")), log.entries.toString)
      assertEquals("Name,Region,Value\nFirst,south,10\nSecond,south,5\n", Files.readString(fixture.root.resolve("out/sales.csv")))
      assertEquals(List("First east 10", "Second east 5"), log.entries.collect { case JobInfo("Echo", msg) => msg }, log.entries.toString)
    } finally fixture.server.stop()
  }
}
