/*
 * Provider for the "trustall:https" protocol value that switches on trust-all certificate handling
 * when built.
 */
package net.garsator.message.registration;

import net.garsator.annotation.RegistrationProvider;

@RegistrationProvider(protocol = "trustall:https")
public class HttpsAcceptAllRegistrationProvider extends WebRegistrationProvider implements GenericRegistrationProvider {

    public HttpsAcceptAllRegistrationProvider() {
        // With this flag set, tryRegistration strips the "trustall:" prefix and builds a client
        // that accepts any certificate.
        this.setTrustAllCertificate(true);
    }
}
