/*
 * Checked agent failure that wraps a cause and copies its message for reportError.
 */
package com.intellij.javaee.oss.agent;

public class SimpleAgentException extends Exception {

  public SimpleAgentException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
