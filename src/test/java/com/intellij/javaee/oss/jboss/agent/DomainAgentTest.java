/*
 * Integration tests that run JBoss71Agent against a managed domain, which jboss.sh starts once per
 * class and stops afterward, on native management port 9999, with each test capped at 60 seconds.
 * Name ordering runs connect, then deployToServerGroup, then destroyShutsDownTheLocalHost. The
 * last one leaves port 9999 closed, so any test that sorts after it would find nothing listening.
 */
package com.intellij.javaee.oss.jboss.agent;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DomainAgentTest {

  /**
   * Pid printed by jboss.sh and handed back to it by stopDomain.
   */
  private static String ourPid;

  @Rule
  public TemporaryFolder myFolder = new TemporaryFolder();
  @Rule
  public Timeout myTimeout = Timeout.seconds(60);
  private final Host myHost = new Host();

  @BeforeClass
  public static void startDomain() throws Exception {
    ourPid = Host.start("domain");
  }

  @AfterClass
  public static void stopDomain() throws Exception {
    Host.stop(ourPid);
  }

  /**
   * Builds an is.local agent for host master in main-server-group; serverNames is a
   * semicolon-separated list.
   */
  private JBoss71Agent localDomain(String serverNames) {
    return myHost.init(new JBoss71Agent(), 9999, "is.domain=true", "server.group=main-server-group", "is.local=true",
                       "domain.host=master", "server.names=" + serverNames);
  }

  @Test
  public void connect() {
    assertTrue(localDomain("server-one;server-two").connect());
    // Swapping server-two for server-three makes connect fail, so the listed names are checked
    // against the running domain.
    assertFalse(localDomain("server-one;server-three").connect());
  }

  @Test
  public void deployToServerGroup() throws Exception {
    // No is.local flag or server names here; the deploy targets main-server-group, and the page
    // must then be served on port 8230.
    JBoss71Agent agent = myHost.init(new JBoss71Agent(), 9999, "is.domain=true", "server.group=main-server-group");
    assertTrue(agent.connect());
    agent.deploy("group.war", Host.war(myFolder.getRoot(), "group.war"), Host.parameters("native.deployment.method=true"));
    assertTrue(agent.isDeployed("group.war"));
    assertEquals(Host.PAGE, Host.page(8230, "group"));
    agent.undeploy("group.war");
    assertFalse(agent.isDeployed("group.war"));
    // Asks the domain controller directly for its deployment names; "[]" shows that undeploy
    // removed the content from the domain, not only from the group.
    try (ModelControllerClient client = ModelControllerClient.Factory.create("localhost", 9999)) {
      ModelNode request = new ModelNode();
      request.get("operation").set("read-children-names");
      request.get("child-type").set("deployment");
      assertEquals("[]", client.execute(request).get("result").asString());
    }
    assertEquals(0, myHost.myErrors.size());
  }

  @Test
  public void destroyShutsDownTheLocalHost() throws Exception {
    JBoss71Agent agent = localDomain("server-one;server-two");
    assertTrue(agent.connect());
    agent.destroy();
    // stopsAnswering waits up to about 30 seconds for the port to close.
    assertTrue(Host.stopsAnswering(9999));
  }
}
