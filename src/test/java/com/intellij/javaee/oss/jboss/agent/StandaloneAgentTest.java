/*
 * Integration tests that run JBoss agents against a standalone server, which jboss.sh starts once
 * per class with argument 300 and stops afterward. They use native management port 10299 and HTTP
 * port 8380. Name ordering makes destroyShutsDownOnlyALocalServer run last; it takes the server
 * down, so any test that sorts after it would find nothing listening.
 */
package com.intellij.javaee.oss.jboss.agent;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StandaloneAgentTest {

  private static final int NATIVE_PORT = 10299;
  private static final int HTTP_PORT = 8380;
  private static String ourPid;

  @Rule
  public TemporaryFolder myFolder = new TemporaryFolder();
  /**
   * JUnit builds a new test instance for each method, so myErrors counts only the current test's
   * errors.
   */
  private final Host myHost = new Host();

  @BeforeClass
  public static void startServer() throws Exception {
    ourPid = Host.start("standalone", "300");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    Host.stop(ourPid);
  }

  private JBoss71Agent connected(String... initParameters) {
    JBoss71Agent agent = myHost.init(new JBoss71Agent(), NATIVE_PORT, initParameters);
    assertTrue(agent.connect());
    return agent;
  }

  @Test
  public void connect() {
    connected().destroy();
    // JBoss7Agent fails to connect on the same port yet reports nothing, as the error count below
    // stays at 0.
    assertFalse(myHost.init(new JBoss7Agent(), NATIVE_PORT).connect());
    assertEquals(0, myHost.myErrors.size());
  }

  @Test
  public void connectToClosedPort() {
    long start = System.currentTimeMillis();
    // Port 9899 has no listener; with is.local=true the failure is reported once, with code
    // JBAS012144.
    assertFalse(myHost.init(new JBoss71Agent(), 9899, "is.local=true").connect());
    long once = System.currentTimeMillis() - start;
    assertEquals(1, myHost.myErrors.size());
    assertTrue(myHost.myErrors.get(0).contains("JBAS012144"));

    start = System.currentTimeMillis();
    assertFalse(myHost.init(new JBoss71Agent(), 9899).connect());
    // Without is.local, connect must take at least twice as long plus two seconds; e.g. 1000 ms
    // with is.local requires 4000 ms or more here.
    assertTrue(System.currentTimeMillis() - start >= 2 * once + 2000);
    assertEquals(2, myHost.myErrors.size());
  }

  @Test
  public void deployByPath() throws Exception {
    JBoss71Agent agent = connected();
    // A zip named archive.zip and an exploded directory are each deployed by path with
    // runtime.name.extension=war, and must then be served at path-archive and path-exploded.
    for (File source : new File[]{Host.war(myFolder.getRoot(), "archive.zip"), Host.exploded(myFolder.getRoot(), "exploded")}) {
      String name = "path-" + source.getName().replace(".zip", "");
      agent.deploy(name, source, Host.parameters("source.path=" + source.getAbsolutePath(), "runtime.name.extension=war"));
      assertTrue(agent.isDeployed(name));
      assertEquals(Host.PAGE, Host.page(HTTP_PORT, name));
      agent.undeploy(name);
    }
    assertEquals(0, myHost.myErrors.size());
  }

  @Test
  public void deployByUpload() throws Exception {
    JBoss71Agent agent = connected();
    agent.deploy("upload.war", Host.war(myFolder.getRoot(), "upload.war"), Host.parameters("native.deployment.method=true"));
    assertTrue(agent.isDeployed("upload.war"));
    assertEquals(Host.PAGE, Host.page(HTTP_PORT, "upload"));

    agent.undeploy("upload.war");
    assertFalse(agent.isDeployed("upload.war"));
    // Undeploying a name that was never deployed reports no error.
    agent.undeploy("unknown.war");
    assertEquals(0, myHost.myErrors.size());
  }

  @Test
  public void deployRefused() throws Exception {
    JBoss71Agent agent = connected();
    File broken = myFolder.newFile("broken.war");
    Files.writeString(broken.toPath(), "not a zip");
    // Content that is not a zip is refused with exactly one JBAS error and leaves nothing
    // deployed.
    agent.deploy("broken.war", broken, Host.parameters("native.deployment.method=true"));
    assertEquals(1, myHost.myErrors.size());
    assertTrue(myHost.myErrors.get(0), myHost.myErrors.get(0).contains("JBAS"));
    assertFalse(agent.isDeployed("broken.war"));

    // Valid content under the same name then deploys cleanly, so the failed attempt left nothing
    // in the way; the error count stays at one.
    agent.deploy("broken.war", Host.war(myFolder.getRoot(), "good.war"), Host.parameters("native.deployment.method=true"));
    assertTrue(agent.isDeployed("broken.war"));
    agent.undeploy("broken.war");
    assertEquals(1, myHost.myErrors.size());
  }

  @Test
  public void destroyShutsDownOnlyALocalServer() throws Exception {
    connected().destroy();
    // connected() still succeeds after the first destroy, so only the is.local=true agent shuts
    // the server down.
    connected("is.local=true").destroy();
    assertTrue(Host.stopsAnswering(NATIVE_PORT));
  }
}
