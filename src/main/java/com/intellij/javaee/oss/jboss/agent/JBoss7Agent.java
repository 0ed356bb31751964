/*
 * Drives an application server's management controller through a ModelControllerClient. init reads
 * the connection and domain parameters. doConnect lazily creates the client and validates the root
 * address, plus server status for a local domain, while deploy, undeploy and destroy send DMR
 * operations. Each Operation builds a request named by "operation", lets setup add parameters and
 * an address taken from an AddressSetup, runs it on the shared client and keeps the "result" node.
 * In domain mode, joint addresses are prefixed with the configured server group. init must run
 * before doConnect, and doConnect before any operation, since every operation uses myClient.
 */
package com.intellij.javaee.oss.jboss.agent;

import com.intellij.javaee.oss.agent.AgentCallback;
import com.intellij.javaee.oss.agent.ParametersMap;
import com.intellij.javaee.oss.agent.SimpleAgentBase;
import com.intellij.javaee.oss.agent.SimpleAgentException;
import com.intellij.javaee.util.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.as.controller.client.impl.ClientConfigurationImpl;
import org.jboss.dmr.ModelNode;

public class JBoss7Agent extends SimpleAgentBase {

  /**
   * Serves both as the doConnect retry limit and as the post-shutdown polling count in destroy,
   * each attempt paired with CONNECTION_DELAY_MS.
   */
  private static final int MAX_CONNECTION_ATTEMPTS = 3;
  private static final int CONNECTION_DELAY_MS = 1000;

  /**
   * Set from "is.domain"; it switches joint addresses to server-group form and adds the extra add
   * and remove steps in deploy and undeploy.
   */
  private boolean myDomain;
  private String myServerGroup;
  /**
   * Created once by doConnect and reused by every Operation; destroy closes it.
   */
  private ModelControllerClient myClient;
  /**
   * Together with myDomainServers, only filled for a local domain; used by the server-status check
   * and the host-addressed shutdown.
   */
  private String myHost;
  private String[] myDomainServers;

  @Override
  public void init(String host,
                   int port,
                   String username,
                   String password,
                   ParametersMap initParameters,
                   AgentCallback callback) {

    super.init(host, port, username, password, initParameters, callback);
    
    // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored), so a
    // missing parameter means standalone mode.
    myDomain = Boolean.parseBoolean(initParameters.get("is.domain"));
    myServerGroup = initParameters.get("server.group");

    // "server.names" must be present here; it is split on ';', so "a;b" gives ["a", "b"].
    if (isLocalDomain()) {
      myHost = initParameters.get("domain.host");
      myDomainServers = initParameters.get("server.names").split(";");
    }
  }

  protected int getClientConnectionTimeout() {
    // A missing, blank or non-integer "client.timeout" falls back to 5000: " 8000 " gives 8000 and
    // "abc" gives 5000.
    return parseIntegerOrDefault(getInitParameters(), "client.timeout", 5000);
  }

  protected ModelControllerClient createClient(boolean https,
                                               int clientTimeout,
                                               final CallbackHandler authHandler) throws IOException, SimpleAgentException {
    SSLContext sslContext;
    try {
      sslContext = https ? SSLContext.getDefault() : null;
    }
    catch (NoSuchAlgorithmException e) {
      // A missing default SSL algorithm is rethrown as SimpleAgentException, so callers see a
      // single agent error type.
      throw new SimpleAgentException(e);
    }
    // The anonymous subclass overrides only the connection timeout, so the configured client
    // timeout replaces the configuration's own; each client gets a new cached thread pool.
    return ModelControllerClient.Factory.create(new ClientConfigurationImpl(getHost(), getPort(), authHandler, null, sslContext, Executors.newCachedThreadPool(), true) {
      @Override
      public int getConnectionTimeout() {
        return clientTimeout;
      }
    });
  }

  @Override
  protected boolean doConnect() throws IOException, SimpleAgentException {
    // The client is reused across reconnects; only the validation below runs again on each call.
    if (myClient == null) {
      CallbackHandler authHandler = createAuthHandler();
      int clientTimeout = getClientConnectionTimeout();
      boolean secured = Boolean.parseBoolean(getInitParameters().get("is.secured"));
      myClient = createClient(secured, clientTimeout, authHandler);
    }
    int connectionAttempts = 0;
    // The loop ends only by returning or throwing; with three attempts there are at most three
    // validations and two one-second pauses.
    do {
      connectionAttempts++;
      try {
        // Connected means the root address validates and, for a local domain, every listed server
        // reports STARTED; a false result is returned without retrying.
        return createValidateOperation(new RootAddressSetup()).validate() && 
               (!isLocalDomain() || isDomainServersStarted(myHost, myDomainServers));
      }
      catch (IOException e) {
          // only a non-local server failing with JBAS012144 is retried, up to MAX_CONNECTION_ATTEMPTS times
          if (isLocal() || !e.getMessage().contains("JBAS012144") || connectionAttempts == MAX_CONNECTION_ATTEMPTS) throw e;

          // keep trying
          getLog().debugEx(e);

          try {
            Thread.sleep(CONNECTION_DELAY_MS);
          } catch (InterruptedException e1) {
              // Interruption during the pause aborts the connect as a SimpleAgentException.
              throw new SimpleAgentException(e1);
          }
      }
    } while (true);
  }

  /**
   * Protected so subclasses can supply another handler; the credentials come from init.
   */
  protected AuthHandler createAuthHandler() {
    return new AuthHandler(getLog(), getUsername(), getPassword());
  }

  @Override
  protected void doDeploy(final String deploymentName, final File source, final ParametersMap deployParameters) throws IOException, SimpleAgentException {
    try {
      // Native mode streams the file through the client as attachment index 0; otherwise the
      // server reads the content from "source.path", as an archive unless the source is a
      // directory.
      final boolean nativeDeploymentMethod = Boolean.parseBoolean(deployParameters.get("native.deployment.method"));
      DeploymentOperation addKnownContentInArchiveOperation = new DeploymentOperation("add", deploymentName) {
        @Override
        protected void setup(ModelNode request) {
          super.setup(request);
          final ModelNode contentItem = request.get("content").get(0);
          if (nativeDeploymentMethod) {
            contentItem.get("input-stream-index").set(0);
          }
          else {
            contentItem.get("path").set(deployParameters.get("source.path"));
            contentItem.get("archive").set(!source.isDirectory());
          }
          // A non-empty extension sets the runtime name, so deployment "app" with "war" gives
          // "app.war".
          String extension = deployParameters.get("runtime.name.extension");
          if ((extension != null) && (!extension.isEmpty())) {
              request.get("runtime-name").set(deploymentName + "." + extension);
          }
        }

        @Override
        protected ModelNode doExecute(ModelNode request) throws IOException {
          if (nativeDeploymentMethod) {
            OperationBuilder builder = new OperationBuilder(request);
            builder.addInputStream(new FileInputStream(source));
            // The built operation, which carries the file stream, is closed by try-with-resources
            // after execution.
            try (org.jboss.as.controller.client.Operation operation = builder.build()) {
              return myClient.execute(operation);
            }
          }
          else {
            return super.doExecute(request);
          }
        }
      };
      // executeOrFail throws when a failure description is present, so false here means an
      // unsuccessful outcome without one; deployment then stops without an error.
      if (!addKnownContentInArchiveOperation.executeOrFail()) {
        return;
      }

      // In a domain, the top-level content is also added under the server group, and deploy then
      // acts on that group entry; standalone deploys the top-level entry directly.
      if (myDomain) {
        JointDeploymentOperation deployOperation = new JointDeploymentOperation("add", deploymentName);
        if (!deployOperation.executeOrFail()) {
          return;
        }
      }

      JointDeploymentOperation deployOperation = new JointDeploymentOperation("deploy", deploymentName);
      if (!deployOperation.executeOrFail()) {
        return;
      }
    }
    catch (SimpleAgentException e) {
      // remove whatever part of the deployment was already registered on the server
      doUndeploy(deploymentName);

      // After cleanup the original failure is rethrown so the caller still sees why the deploy
      // failed.
      throw e;
    }
  }

  @Override
  protected void doUndeploy(String deploymentName) throws IOException {
    // Nothing is done when the top-level deployment address does not validate.
    if (!isDeploymentRegistered(deploymentName)) {
      return;
    }

    // Order matters: disable first, then remove the server-group entry in a domain, then the
    // top-level content. Server-reported failures only make execute return false, so later steps
    // still run.
    if (isDeploymentEnabled(deploymentName)) {
      JointDeploymentOperation disableOperation = new JointDeploymentOperation("undeploy", deploymentName);
      disableOperation.execute();
    }

    if (myDomain) {
      Operation operation = new JointDeploymentOperation("remove", deploymentName);
      operation.execute();
    }

    Operation removeOperation = new DeploymentOperation("remove", deploymentName);
    removeOperation.execute();
  }

  @Override
  protected boolean doIsDeployed(String deploymentName) throws IOException {
    // Deployed means the top-level entry exists and the (group) deployment's "enabled" attribute
    // reads true.
    return isDeploymentRegistered(deploymentName) && isDeploymentEnabled(deploymentName);
  }

  private boolean isLocal() {
    return isLocal(getInitParameters());
  }

  private static boolean isLocal(ParametersMap initParams) {
    // A null map counts as not local.
    return initParams != null && Boolean.parseBoolean(initParams.get("is.local"));
  }

  private boolean isLocalDomain() {
    return isLocal() && myDomain;
  }

  private boolean isDeploymentRegistered(String deploymentName) throws IOException {
    // Checks only the top-level deployment address, never the server-group entry.
    final ValidateOperation operation = createValidateOperation(new DeploymentAddressSetup(deploymentName));
    return operation.validate();
  }

  private boolean isDeploymentEnabled(String deploymentName) throws IOException {
    JointDeploymentOperation readEnabledOp = new JointDeploymentOperation("read-attribute", deploymentName) {
      @Override
      protected void setup(ModelNode request) {
        super.setup(request);
        request.get("name").set("enabled");
      }
    };
    boolean readResult = readEnabledOp.execute();
    if (!readResult) return false;
    // A failed read gives false, and asBoolean(false) turns an undefined result into false as
    // well.
    return readEnabledOp.getResult().asBoolean(false);
  }

  /**
   * Returns false at the first server whose read fails or whose "status" is not "STARTED"; an
   * empty list returns true.
   */
  private boolean isDomainServersStarted(String hostName, String ... serverNames) throws IOException {
    for (String serverName : serverNames) {
      ReadServerStatusOperation readServerStatus = new ReadServerStatusOperation(new HostServerConfigAddressSetup(hostName, serverName));
      if (!readServerStatus.execute()) {
        return false;
      }
      if (!"STARTED".equals(readServerStatus.getResult().get("status").asString())) { // ServerStatus.STARTED
        return false;
      }
    }
    return true;
  }

  private void debugText(String text) {
    ILogger log = getLog();
    if (log != null) {
      log.debug(text);
    } else {
      // Falls back to stderr when no logger is set.
      System.err.println(text);
    }
  }

  @Override
  public void destroy() {
    debugText(this + ":destroy: started, myClient: " + myClient);
    // Without a client from doConnect there is nothing to shut down or close.
    if (myClient == null) {
      return;
    }

    // Only a local server is shut down, addressed at its host in a domain and at the root
    // otherwise; a remote one only has its client closed.
    if (isLocal()) {
      AddressSetup addressSetup = myDomain ? new HostAddressSetup(myHost) : new RootAddressSetup();
      debugText(this + ":pre-shutdown validate");
      try {
        boolean status = createValidateOperation(addressSetup).validate();
        debugText(this + ":pre-shutdown validate: result=" + status);
        if (!status) {
          // A false validation is turned into an IOException so both cases take one exit: return
          // without shutdown and without closing the client.
          throw new IOException("already shutdown?");
        }
      }
      catch (IOException e) {
        debugText(this + ":pre-shutdown validate failed: " + e);
        getLog().debugEx(e);
        return;
      }

      try {
        debugText(this + ":destroy: about to call shutdown");
        // A failed shutdown is only logged; polling and the client close still follow.
        Operation operation = new Operation("shutdown", addressSetup);
        operation.execute();
        debugText(this + ":destroy: completed");
      }
      catch (IOException e) {
        debugText(this + ":shutdown failed: " + e);
        getLog().debugEx(e);
      }

      // Polls up to three times, one second apart, until the address stops validating or
      // validation throws, either taken as shutdown complete; after three live answers it goes on
      // to close anyway.
      for (int i = 0; i < MAX_CONNECTION_ATTEMPTS; ++i) {
        try {
          Thread.sleep(CONNECTION_DELAY_MS);
        } 
        catch (InterruptedException e) {
          // Do nothing
        }
        try {
          debugText(this + ":post-shutdown validate: attempt #" + (i + 1));
          boolean status = createValidateOperation(addressSetup).validate();
          debugText(this + ":post-shutdown validate: attempt #" + (i + 1) + ": result=" + status);
          if (!status) {
            break;
          }
        }
        catch (IOException e) {
          debugText(this + ":post-shutdown validate: attempt #" + (i + 1) + " failed, assuming completed: " + e);
          break;
        }
      }
    }
    try {
      debugText(this + ":destroy: about to close client");
      myClient.close();
    }
    catch (IOException e) {
      // A close failure is only logged.
      debugText(this + ":destroy: client closing failed: " + e);
    }
  }

  @Override
  public String toString() {
    // The identity hash keeps the debug lines of separate agent instances apart.
    return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
  }

  /**
   * Package-private factory used for every validation, so JBoss71Agent can change the request
   * shape in one place.
   */
  ValidateOperation createValidateOperation(AddressSetup addressSetup) {
    return new ValidateOperation(addressSetup);
  }

  /**
   * Base of every management request; an instance keeps the result of its last executeOrFail, so
   * getResult means something only after execution.
   */
  class Operation {

    private final String myName;

    private final AddressSetup myAddressSetup;
    private ModelNode myResult;

    Operation(String name, AddressSetup addressSetup) {
      myName = name;
      myAddressSetup = addressSetup;
    }

    /**
     * Maps a server-reported failure to false, while transport IOExceptions still propagate.
     */
    public boolean execute() throws IOException {
      try {
        return executeOrFail();
      } catch (SimpleAgentException e) {
        return false;
      }
    }

    /**
     * The "result" node is stored before the outcome is checked. If the outcome is not "success"
     * and a failure description exists, for example "X", a SimpleAgentException wrapping "X" is
     * thrown instead of returning false.
     */
    public boolean executeOrFail() throws IOException, SimpleAgentException {
      final ModelNode request = new ModelNode();
      request.get("operation").set(myName);

      setup(request);

      ModelNode response = doExecute(request);
      // A null response yields false and leaves the previous result in place.
      if (response == null) return false;

      myResult = response.get("result");

      ModelNode outcome = response.get("outcome");
      boolean success = (outcome != null && outcome.asString().equals("success"));
      if (!success) {
        ModelNode failureDescription = response.get("failure-description");
        if (failureDescription != null) {
          throw new SimpleAgentException(new Exception(failureDescription.asString()));
        }
      }
      return success;
    }

    /**
     * Overridable so the deploy path can attach an input stream.
     */
    protected ModelNode doExecute(ModelNode request) throws IOException {
      return myClient.execute(request);
    }

    /**
     * By default the address goes under "address"; subclasses call this and then add their own
     * parameters.
     */
    protected void setup(ModelNode request) {
      final ModelNode address = request.get("address");
      setupAddress(address);
    }

    /**
     * Final so every override of setup places the address the same way, whatever node it targets.
     */
    protected final void setupAddress(ModelNode address) {
      myAddressSetup.setupAddress(address);
    }

    public ModelNode getResult() {
      return myResult;
    }
  }

  private class ReadServerStatusOperation extends Operation {

    ReadServerStatusOperation(HostServerConfigAddressSetup addressSetup) {
      super("read-resource", addressSetup);
    }

    @Override
    protected void setup(ModelNode request) {
      super.setup(request);
      // Asks for runtime attributes, so the response carries the "status" read by
      // isDomainServersStarted.
      request.get("include-runtime").set("true");
    }
  }

  /**
   * Targets the server-group deployment in domain mode and the plain deployment otherwise.
   */
  private class JointDeploymentOperation extends Operation {
    JointDeploymentOperation(String name, String deploymentName) {
      super(name, new JointDeploymentAddressSetup(deploymentName));
    }
  }

  private class DeploymentOperation extends Operation {
    DeploymentOperation(String name, String deploymentName) {
      super(name, new DeploymentAddressSetup(deploymentName));
    }
  }

  class ValidateOperation extends Operation {

    ValidateOperation(AddressSetup addressSetup) {
      super("validate-address", addressSetup);
    }

    /**
     * Here success is the outcome alone; JBoss71Agent's version also requires the "valid" flag.
     */
    public boolean validate() throws IOException {
      return execute();
    }
  }

  private static class RootAddressSetup implements AddressSetup {
    @Override
    public void setupAddress(ModelNode address) {
      // An empty address list denotes the root resource.
      address.setEmptyList();
    }
  }

  /**
   * Builds [("host", h), ("server-config", s)] by appending to the host element from the
   * superclass.
   */
  private static final class HostServerConfigAddressSetup extends HostAddressSetup {
    private final String myServerName;

    private HostServerConfigAddressSetup(String hostName, String serverName) {
      super(hostName);
      myServerName = serverName;
    }

    @Override
    public void setupAddress(ModelNode address) {
      super.setupAddress(address);
      address.add("server-config", myServerName);
    }
  }

  private static class HostAddressSetup implements AddressSetup {
    private final String myHostName;

    private HostAddressSetup(String hostName) {
      myHostName = hostName;
    }

    @Override
    public void setupAddress(ModelNode address) {
      address.add("host", myHostName);
    }
  }

  /**
   * Non-static because it reads myDomain and myServerGroup: group "g" and deployment "d" give
   * [("server-group","g"),("deployment","d")] in a domain and [("deployment","d")] otherwise.
   */
  private final class JointDeploymentAddressSetup extends DeploymentAddressSetup {

    private JointDeploymentAddressSetup(String deploymentName) {
      super(deploymentName);
    }

    @Override
    public void setupAddress(ModelNode address) {
      if (myDomain) {
        address.add("server-group", myServerGroup);
      }
      super.setupAddress(address);
    }
  }

  private static class DeploymentAddressSetup implements AddressSetup {

    private final String myDeploymentName;

    DeploymentAddressSetup(String deploymentName) {
      myDeploymentName = deploymentName;
    }

    @Override
    public void setupAddress(ModelNode address) {
      address.add("deployment", myDeploymentName);
    }
  }

  /**
   * Appends path elements to an address node; implementations chain through super, as host then
   * server-config.
   */
  protected interface AddressSetup {
    void setupAddress(ModelNode address);
  }

  /**
   * Supplies credentials whenever the client's authentication asks for them.
   */
  protected static class AuthHandler implements CallbackHandler {

    private final com.intellij.remoteServer.agent.util.ILogger myLog;
    private final String myPassword;
    private final String myUsername;

    protected AuthHandler(com.intellij.remoteServer.agent.util.ILogger log, String username, String password) {
      myLog = log;
      myUsername = username;
      myPassword = password;
    }

    protected com.intellij.remoteServer.agent.util.ILogger getLog() {
      return myLog;
    }

    protected String getPassword() {
      return myPassword;
    }

    protected String getUsername() {
      return myUsername;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      // A lone NameCallback is answered with a fixed anonymous name instead of the configured
      // username; any other set is handled one callback at a time.
      if (callbacks.length == 1 && callbacks[0] instanceof NameCallback) {
        getLog().debug("Auth: anonymous");
        ((NameCallback) callbacks[0]).setName("anonymous CLI user");
      }
      else {
        for (Callback current : callbacks) {
          boolean handled = handleAuthCallback(current);
          // Unrecognized callbacks are only logged, so handle never throws
          // UnsupportedCallbackException itself.
          if (!handled) {
            getLog().debug("Auth: unknown callback: " + current);
          }
        }
      }
    }

    protected boolean handleAuthCallback(final Callback authCallback) throws IOException, UnsupportedCallbackException {

      if (authCallback instanceof RealmCallback) {
        getLog().debug("Auth: realm");
        RealmCallback rcb = (RealmCallback) authCallback;
        String defaultText = rcb.getDefaultText();
        rcb.setText(defaultText); // For now just use the realm suggested.
        return true;
      }
      else if (authCallback instanceof RealmChoiceCallback) {
        getLog().debug("Auth: realm choice");
        // Reported as handled without selecting a choice.
        return true;
      }
      else if (authCallback instanceof NameCallback) {
        getLog().debug("Auth: username");
        NameCallback ncb = (NameCallback) authCallback;
        ncb.setName(getUsername());
        return true;
      }
      else if (authCallback instanceof PasswordCallback) {
        getLog().debug("Auth: password");
        PasswordCallback pcb = (PasswordCallback) authCallback;
        // The configured password must be non-null whenever a password is requested.
        pcb.setPassword(getPassword().toCharArray());
        return true;
      }

      return false;
    }
  }

  private static int parseIntegerOrDefault(ParametersMap map, String key, int defaultValue) {
    // The value is trimmed before parsing; null, empty or unparsable text yields defaultValue.
    String text = map.get(key);

    if (text == null) return defaultValue;

    text = text.trim();

    if (text.isEmpty()) return defaultValue;

    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException ignored) {
      return defaultValue;
    }
  }
}
