/*
 * Checks that JBoss7Agent.AuthHandler, built with a Host and a username and password, answers SASL
 * callbacks handled in one batch. The realm callback gets its default ManagementRealm, and the
 * name and password callbacks get the given credentials.
 */
package com.intellij.javaee.oss.jboss.agent;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;

import org.junit.Test;

import static org.junit.Assert.*;

public class AuthHandlerTest {

  @Test
  public void answersFromTheCredentials() throws Exception {
    JBoss7Agent.AuthHandler handler = new JBoss7Agent.AuthHandler(new Host(), "admin", "secret");
    RealmCallback realm = new RealmCallback("realm", "ManagementRealm");
    NameCallback name = new NameCallback("name");
    PasswordCallback password = new PasswordCallback("password", false);
    handler.handle(new Callback[]{realm, name, password});
    assertEquals("ManagementRealm", realm.getText());
    assertEquals("admin", name.getName());
    assertEquals("secret", new String(password.getPassword()));

    // A later batch holding only a name callback gets "anonymous CLI user" rather than the
    // configured username.
    NameCallback anonymous = new NameCallback("name");
    handler.handle(new Callback[]{anonymous});
    assertEquals("anonymous CLI user", anonymous.getName());
  }
}
