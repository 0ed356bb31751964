/*
 * String-to-string map holding agent init and deploy parameters by name.
 */
package com.intellij.javaee.oss.agent;

import java.util.HashMap;

public class ParametersMap extends HashMap<String, String> {
}
