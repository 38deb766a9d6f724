/*
 * Binds the unchanged WebRegistrationProvider behaviour to the protocol value "http" through the
 * RegistrationProvider annotation.
 */
package net.garsator.message.registration;

import net.garsator.annotation.RegistrationProvider;

@RegistrationProvider(protocol = "http")
public class HttpRegistrationProvider extends WebRegistrationProvider implements GenericRegistrationProvider {

}
