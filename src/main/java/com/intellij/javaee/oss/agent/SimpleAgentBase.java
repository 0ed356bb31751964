/*
 * Skeleton for server agents. init stores host, port, credentials, init parameters and the
 * callback. The public connect, deploy, undeploy and isDeployed calls each run the matching
 * abstract do* hook and turn an IOException or SimpleAgentException into a callback error.
 * Subclasses reach the stored settings only through the protected getters, so init has to come
 * first: before it they return null or 0, and a reported error throws NullPointerException on the
 * unset callback.
 */
package com.intellij.javaee.oss.agent;

import com.intellij.javaee.util.ILogger;

import java.io.File;
import java.io.IOException;

public abstract class SimpleAgentBase {

  private String myHost;
  private int myPort;
  private String myUsername;
  private String myPassword;
  private ParametersMap myInitParameters;
  private AgentCallback myCallback;

  public void init(String host,
                   int port,
                   String username,
                   String password,
                   ParametersMap initParameters,
                   AgentCallback callback) {
    myHost = host;
    myPort = port;
    myUsername = username;
    myPassword = password;
    myInitParameters = initParameters;
    myCallback = callback;
  }

  public boolean connect() {
    try {
      return doConnect();
    }
    catch (IOException | SimpleAgentException e) {
      // Only the message reaches the callback, so the stack trace is dropped and an exception
      // without a message reports null.
      reportError(e);
      // False covers both a refused connection and a failed attempt.
      return false;
    }
  }

  public void deploy(String deploymentName, File source, ParametersMap deployParameters) {
    try {
      doDeploy(deploymentName, source, deployParameters);
    }
    catch (IOException | SimpleAgentException e) {
      reportError(e);
    }
  }

  public void undeploy(String deploymentName) {
    try {
      doUndeploy(deploymentName);
    }
    catch (IOException | SimpleAgentException e) {
      reportError(e);
    }
  }

  public boolean isDeployed(String deploymentName) {
    try {
      return doIsDeployed(deploymentName);
    }
    catch (IOException | SimpleAgentException e) {
      reportError(e);
      // A failed query reads as not deployed; callers can tell the two apart only through the
      // callback.
      return false;
    }
  }

  /**
   * Not wrapped like the others, and it declares no checked exceptions, so checked shutdown
   * failures must be handled inside the subclass.
   */
  public abstract void destroy();

  protected abstract boolean doConnect() throws IOException, SimpleAgentException;

  protected abstract void doDeploy(String deploymentName, File source, ParametersMap deployParameters)
    throws IOException, SimpleAgentException;

  protected abstract void doUndeploy(String deploymentName) throws IOException, SimpleAgentException;

  protected abstract boolean doIsDeployed(String deploymentName) throws IOException, SimpleAgentException;

  private void reportError(Exception e) {
    myCallback.errorOccurred(e.getMessage());
  }

  protected String getHost() {
    return myHost;
  }

  protected int getPort() {
    return myPort;
  }

  protected String getUsername() {
    return myUsername;
  }

  protected String getPassword() {
    return myPassword;
  }

  protected ParametersMap getInitParameters() {
    return myInitParameters;
  }

  /**
   * The callback doubles as the debug log, so debug output and errors go to one object.
   */
  protected ILogger getLog() {
    return myCallback;
  }
}
