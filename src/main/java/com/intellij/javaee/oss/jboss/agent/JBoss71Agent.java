/*
 * Adapts the address-validation check: the address goes under the request's "value" node rather
 * than "address", and success needs both a successful outcome and a true "valid" flag in the
 * result.
 */
package com.intellij.javaee.oss.jboss.agent;

import java.io.IOException;

import org.jboss.dmr.ModelNode;

public class JBoss71Agent extends JBoss7Agent {

  @Override
  ValidateOperation createValidateOperation(AddressSetup addressSetup) {
    return new ValidateOperation(addressSetup) {
      @Override
      protected void setup(ModelNode request) {
        final ModelNode value = request.get("value");
        setupAddress(value);
      }

      @Override
      public boolean validate() throws IOException {
        if (!execute()) {
          return false;
        }

        return getResult().get("valid").asBoolean();
      }
    };
  }
}
