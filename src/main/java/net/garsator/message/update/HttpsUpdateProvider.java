/*
 * Tags AbstractWebUpdate's inherited behaviour with UpdateProvider protocol "https", adding no
 * members of its own.
 */
package net.garsator.message.update;

import net.garsator.agent.update.GenericUpdateProvider;
import net.garsator.annotation.UpdateProvider;

@UpdateProvider(protocol = "https")
public class HttpsUpdateProvider extends AbstractWebUpdate implements GenericUpdateProvider{
}
