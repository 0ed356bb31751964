/*
 * Fixture shared by the agent tests. Static helpers start and stop servers through jboss.sh, build
 * parameter maps, write a one-page WAR or exploded directory, fetch a served page and wait for a
 * port to close. Each instance serves as the agent callback: it keeps error messages in myErrors
 * and discards debug output. init binds an agent to localhost with fixed test credentials and this
 * instance, so every agent made through one Host adds to the same error list.
 */
package com.intellij.javaee.oss.jboss.agent;

import com.intellij.javaee.oss.agent.AgentCallback;
import com.intellij.javaee.oss.agent.ParametersMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Host implements AgentCallback {

  static final String PAGE = "<h1>Hello</h1>";

  final List<String> myErrors = new ArrayList<>();

  static String start(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("bash", "jboss.sh"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Everything the script prints on standard output, trimmed, is taken as the pid; reading
    // returns only once that stream closes, and stderr goes to the test's own.
    String pid = new String(process.getInputStream().readAllBytes()).trim();
    // A nonzero exit fails startup with a message such as "jboss.sh standalone 300 failed".
    if (process.waitFor() != 0) {
      throw new IOException("jboss.sh " + String.join(" ", args) + " failed");
    }
    return pid;
  }

  static void stop(String pid) throws Exception {
    // The exit status of the stop script is not checked.
    new ProcessBuilder("bash", "jboss.sh", "stop", pid).inheritIO().start().waitFor();
  }

  static ParametersMap parameters(String... keyValues) {
    ParametersMap parameters = new ParametersMap();
    for (String keyValue : keyValues) {
      // An entry without '=' throws ArrayIndexOutOfBoundsException, and a repeated key keeps its
      // last value.
      String[] parts = keyValue.split("=", 2);
      parameters.put(parts[0], parts[1]);
    }
    return parameters;
  }

  <T extends JBoss7Agent> T init(T agent, int port, String... initParameters) {
    // The generic return keeps the caller's concrete agent type, such as JBoss71Agent.
    agent.init("localhost", port, "admin", "secret", parameters(initParameters), this);
    return agent;
  }

  static File war(File dir, String name) throws IOException {
    File war = new File(dir, name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war))) {
      out.putNextEntry(new ZipEntry("index.html"));
      out.write(PAGE.getBytes(StandardCharsets.UTF_8));
    }
    return war;
  }

  static File exploded(File dir, String name) throws IOException {
    File exploded = new File(dir, name);
    exploded.mkdirs();
    Files.writeString(new File(exploded, "index.html").toPath(), PAGE);
    return exploded;
  }

  static String page(int port, String context) throws IOException {
    try (InputStream in = new URL("http://localhost:" + port + "/" + context + "/").openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static boolean stopsAnswering(int port) throws InterruptedException {
    // Connects once a second for up to 30 tries. The first refused connection returns true, and a
    // port still open after about 30 seconds gives false.
    for (int i = 0; i < 30; i++) {
      try (Socket ignored = new Socket("localhost", port)) {
        Thread.sleep(1000);
      }
      catch (IOException e) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void errorOccurred(String errorMessage) {
    myErrors.add(errorMessage);
  }

  @Override
  public void debug(String message) {
  }

  @Override
  public void debugEx(Exception e) {
  }
}
