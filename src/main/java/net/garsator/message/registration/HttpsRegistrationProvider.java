/*
 * Binds WebRegistrationProvider with its default client, which uses standard certificate trust, to
 * the protocol value "https".
 */
package net.garsator.message.registration;

import net.garsator.annotation.RegistrationProvider;

@RegistrationProvider(protocol = "https")
public class HttpsRegistrationProvider extends WebRegistrationProvider implements GenericRegistrationProvider {

}
