/*
 * Receives error messages from agent operations, on top of the debug logging inherited from
 * ILogger.
 */
package com.intellij.javaee.oss.agent;

import com.intellij.javaee.util.ILogger;

public interface AgentCallback extends ILogger {

  void errorOccurred(String errorMessage);
}
