/*
 * Debug logging sink that takes either a message or an exception.
 */
package com.intellij.remoteServer.agent.util;

public interface ILogger {

  void debug(String message);

  void debugEx(Exception e);
}
