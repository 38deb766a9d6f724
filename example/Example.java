/*
 * Example: the agent's part, and no more. It makes what the agent hands in (ConfigurationHandler,
 * LocalConfiguration, AgentControl), picks each provider by the protocol of its annotation, registers
 * at each endpoint given, then asks every configuration endpoint of the reply whether its configuration
 * is newer than PROGRESSIVE and downloads it.
 *
 * usage: Example SERIAL GROUP SECRET CRT_REQUEST PROGRESSIVE REGISTRATION_ENDPOINT...
 */

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.garsator.agent.AgentControl;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.configuration.LocalConfiguration;
import net.garsator.agent.configuration.RemoteConfiguration;
import net.garsator.agent.storage.VolumeConfig;
import net.garsator.annotation.ConfigurationProvider;
import net.garsator.annotation.RegistrationProvider;
import net.garsator.message.ConfigurationHandler;
import net.garsator.message.configuration.DnsConfigurationProvider;
import net.garsator.message.configuration.GenericConfigurationProvider;
import net.garsator.message.configuration.GitConfigurationProvider;
import net.garsator.message.configuration.HttpConfigurationProvider;
import net.garsator.message.configuration.HttpsAcceptAllConfigurationProvider;
import net.garsator.message.configuration.HttpsConfigurationProvider;
import net.garsator.message.registration.GenericRegistrationProvider;
import net.garsator.message.registration.HttpRegistrationProvider;
import net.garsator.message.registration.HttpsAcceptAllRegistrationProvider;
import net.garsator.message.registration.HttpsRegistrationProvider;
import net.garsator.message.registration.RegistrationReply;

public class Example {

	/**
	 * providerFor takes the first class here whose protocol plus "://" starts the endpoint. With
	 * the protocols the tests expect (http, https, trustall:https), no endpoint can start with two
	 * of these prefixes, so the order of this list does not change the choice.
	 */
	static final List<Class<?>> REGISTRATION_PROVIDERS = List.of(HttpRegistrationProvider.class,
			HttpsRegistrationProvider.class, HttpsAcceptAllRegistrationProvider.class);
	/**
	 * Scanned the same way for each configuration endpoint of a reply; an endpoint whose scheme
	 * matches none of these five makes providerFor throw.
	 */
	static final List<Class<?>> CONFIGURATION_PROVIDERS = List.of(HttpConfigurationProvider.class,
			HttpsConfigurationProvider.class, HttpsAcceptAllConfigurationProvider.class,
			DnsConfigurationProvider.class, GitConfigurationProvider.class);

	public static void main(String[] args) throws Exception {
		// Five fixed arguments plus at least one registration endpoint make six; with fewer, the
		// program prints the usage and exits with status 2.
		if (args.length < 6) {
			System.err.println("usage: Example SERIAL GROUP SECRET CRT_REQUEST PROGRESSIVE REGISTRATION_ENDPOINT...");
			System.exit(2);
		}
		// The anonymous classes read args on every call, so the values are taken from the command
		// line as given, with no copying or checks.
		LocalConfiguration localConfiguration = new LocalConfiguration() {
			public String getRegistrationGroup() {
				return args[1];
			}

			public String getRegistrationSecret() {
				return args[2];
			}
		};
		ConfigurationHandler handler = new ConfigurationHandler() {
			public String getSerialName() {
				return args[0];
			}

			public LocalConfiguration getLocalConfiguration() {
				return localConfiguration;
			}

			public String getCrtRequest() {
				return args[3];
			}
		};
		// AgentControl declares no methods, so an empty anonymous class satisfies it.
		AgentControl agent = new AgentControl() {
		};
		// A PROGRESSIVE that is not a whole number throws NumberFormatException here, before any
		// endpoint is contacted.
		long progressive = Long.parseLong(args[4]);

		// Every argument from index 5 on is a registration endpoint, tried one after another; a
		// null reply only skips to the next one, but an exception from providerFor or from a
		// provider ends the whole run, since main passes it on.
		for (String endpoint : Arrays.asList(args).subList(5, args.length)) {
			// providerFor returns Object, so the result is cast; a class in the list that did not
			// implement the interface would fail here with ClassCastException.
			GenericRegistrationProvider registration = (GenericRegistrationProvider) providerFor(endpoint,
					REGISTRATION_PROVIDERS, provider -> provider.getAnnotation(RegistrationProvider.class).protocol());
			RegistrationReply reply = registration.tryRegistration(agent, endpoint, handler);
			if (reply == null) {
				System.out.println("registration at " + endpoint + ": refused or failed, no reply");
				continue;
			}
			System.out.println("registration at " + endpoint + ": reply valid " + reply.isValid());
			for (String configEndpoint : reply.getConfigurationEndpointsWithReplaceFunction(args[0])) {
				GenericConfigurationProvider configuration = (GenericConfigurationProvider) providerFor(configEndpoint,
						CONFIGURATION_PROVIDERS, provider -> provider.getAnnotation(ConfigurationProvider.class).protocol());
				// The newer check only prints its answer; the download below runs whatever it
				// says.
				System.out.println("  configuration endpoint " + configEndpoint + ": newer than " + progressive + " "
						+ configuration.isTheRemoteConfigurationNewest(agent, configEndpoint, progressive));
				RemoteConfiguration remote = configuration.tryGetConfiguration(agent, configEndpoint, handler);
				if (remote == null) {
					System.out.println("    no configuration downloaded");
					continue;
				}
				System.out.println("    version " + remote.getLastConfigurationSerial() + ", checksum "
						+ remote.getAgentRemoteConfigCheckSum());
				for (ConfigService service : remote.getConfigServices()) {
					System.out.println("    service " + service.getServiceType());
				}
				for (VolumeConfig volume : remote.getVolumes()) {
					System.out.println("    volume " + volume.getVolumeName() + " -> " + volume.getRemoteSupportTarget());
				}
			}
		}
	}

	/**
	 * Builds a fresh provider for each endpoint through its no-argument constructor, so providers
	 * keep no state between endpoints; reflective failures such as a missing or inaccessible
	 * constructor are thrown to the caller.
	 */
	static Object providerFor(String endpoint, List<Class<?>> providers, Function<Class<?>, String> protocol)
			throws ReflectiveOperationException {
		for (Class<?> provider : providers) {
			if (endpoint.startsWith(protocol.apply(provider) + "://")) {
				return provider.getDeclaredConstructor().newInstance();
			}
		}
		throw new IllegalArgumentException("no provider for " + endpoint);
	}
}
