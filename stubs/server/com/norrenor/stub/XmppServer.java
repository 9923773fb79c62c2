package com.norrenor.stub;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.server.XMPPServer;

/**
 * Stand-in for the chat's XMPP server: Apache Vysper, listening on the given port for the
 * given domain, the app's Smack client connecting through 127.0.0.1. Accounts, rosters and
 * messages for users who are offline live in memory; users sign up by in-band registration, as
 * the app does. Vysper offers login only over TLS, so a self-signed key is made with the JDK's
 * keytool at start.
 */
public class XmppServer {
	private static final String KEY_PASSWORD = "norrenor";

	public static void start(int port, String domain) throws Exception {
		MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		registry.add(new MemoryOfflineStorageProvider());

		XMPPServer server = new XMPPServer(domain);
		TCPEndpoint endpoint = new TCPEndpoint();
		endpoint.setPort(port);
		server.addEndpoint(endpoint);
		server.setStorageProviderRegistry(registry);
		server.setTLSCertificateInfo(makeKeyStore(domain), KEY_PASSWORD);
		server.start();
		server.addModule(new InBandRegistrationModule());
		// Vysper 0.7 hands stanzas to a pool of ten threads, so a stream's stanzas can be answered out of
		// order (Smack then misreads the stream restarted after login); one thread keeps the order.
		Field executor = QueuedStanzaProcessor.class.getDeclaredField("executor");
		executor.setAccessible(true);
		((ThreadPoolExecutor) executor.get(server.getServerRuntimeContext().getStanzaProcessor())).setCorePoolSize(1);
	}

	private static File makeKeyStore(String domain) throws Exception {
		File file = File.createTempFile("xmpp-server", ".jks");
		file.delete();
		file.deleteOnExit();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", domain, "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=" + domain, "-storetype", "JKS",
				"-keystore", file.getPath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
				.redirectErrorStream(true).start();
		while (process.getInputStream().read() != -1) {
		}
		if (process.waitFor() != 0) {
			throw new IllegalStateException("keytool failed to make " + file);
		}
		return file;
	}
}
