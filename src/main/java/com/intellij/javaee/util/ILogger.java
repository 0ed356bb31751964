/*
 * Extends the remote-server ILogger under this package and adds no methods.
 */
package com.intellij.javaee.util;

public interface ILogger extends com.intellij.remoteServer.agent.util.ILogger {
}
