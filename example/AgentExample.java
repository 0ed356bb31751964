/*
 * Plays the IDE's side of a JBoss agent session from the command line. The arguments become init
 * and deploy parameter maps and choose the agent class. The agent is then initialized with a
 * callback that prints to standard output, connected, given a deploy, checked with isDeployed
 * before and after an undeploy, and destroyed. The deploy steps run only when connect returns
 * true; destroy runs either way.
 */
import com.intellij.javaee.oss.agent.AgentCallback;
import com.intellij.javaee.oss.agent.ParametersMap;
import com.intellij.javaee.oss.agent.SimpleAgentBase;
import com.intellij.javaee.oss.jboss.agent.JBoss71Agent;
import com.intellij.javaee.oss.jboss.agent.JBoss7Agent;

import java.io.File;

/**
 * Does the IDE's part: java AgentExample.java HOST PORT USERNAME PASSWORD ARTIFACT [KEY=VALUE ...]
 * agent=7.0 picks JBoss7Agent; native.deployment.method and runtime.name.extension are deploy parameters,
 * any other key an init parameter (is.domain, server.group, is.local, domain.host, server.names, client.timeout, is.secured).
 */
public class AgentExample {

  public static void main(String[] args) {
    // args[4] is made absolute, so the source.path set below does not depend on the working
    // directory.
    File artifact = new File(args[4]).getAbsoluteFile();
    ParametersMap initParameters = new ParametersMap();
    ParametersMap deployParameters = new ParametersMap();
    deployParameters.put("source.path", artifact.getPath());
    SimpleAgentBase agent = new JBoss71Agent();
    for (int i = 5; i < args.length; i++) {
      // Limit 2 keeps any later '=' in the value, so "a=b=c" gives key a and value b=c. An
      // argument with no '=' leaves keyValue[1] missing and throws ArrayIndexOutOfBoundsException.
      String[] keyValue = args[i].split("=", 2);
      // This matches the whole argument, so "agent=7.1" falls through to the init parameters under
      // key agent.
      if (args[i].equals("agent=7.0")) {
        agent = new JBoss7Agent();
      }
      else if (keyValue[0].equals("native.deployment.method") || keyValue[0].equals("runtime.name.extension")) {
        deployParameters.put(keyValue[0], keyValue[1]);
      }
      else {
        initParameters.put(keyValue[0], keyValue[1]);
      }
    }
    agent.init(args[0], Integer.parseInt(args[1]), args[2], args[3], initParameters, new AgentCallback() {
      @Override
      public void errorOccurred(String errorMessage) {
        System.out.println("error: " + errorMessage);
      }

      @Override
      public void debug(String message) {
        System.out.println("debug: " + message);
      }

      @Override
      public void debugEx(Exception e) {
        System.out.println("debug: " + e);
      }
    });
    // The file name is the deployment name, e.g. /tmp/app.war deploys as app.war.
    String name = artifact.getName();
    boolean connected = agent.connect();
    System.out.println("connect: " + connected);
    if (connected) {
      agent.deploy(name, artifact, deployParameters);
      System.out.println("isDeployed after deploy: " + agent.isDeployed(name));
      agent.undeploy(name);
      System.out.println("isDeployed after undeploy: " + agent.isDeployed(name));
    }
    agent.destroy();
    System.out.println("destroyed");
    // Ends the JVM with status 0 whether or not connect or deploy succeeded.
    System.exit(0);
  }
}
