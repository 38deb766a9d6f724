/*
 * Tags AbstractWebUpdate's inherited behaviour with UpdateProvider protocol "http", adding no
 * members of its own.
 */
package net.garsator.message.update;

import net.garsator.agent.update.GenericUpdateProvider;
import net.garsator.annotation.UpdateProvider;

@UpdateProvider(protocol = "http")
public class HttpUpdateProvider extends AbstractWebUpdate implements GenericUpdateProvider {
}
