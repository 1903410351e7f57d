// A stand-in for the enrollment server that can't be had here, written for this project.
// HTTPS on 127.0.0.1 only, with a self-signed certificate made at start.
//   POST /enroll  (form: user, password)  -> 200 armored secret key ring, else 403
//   GET  /key?id=<16 hex digits>          -> 200 armored public key ring, else 404
package pgpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class EnrollServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File users = new File(args.length > 1 ? args[1] : "stubs/enrollserver/users");
		HttpsServer server = start(port, users);
		System.out.println("EnrollServer listening on https://127.0.0.1:" + server.getAddress().getPort()
				+ "/ (users file " + users.getAbsolutePath() + ")");
	}

	public static HttpsServer start(int port, File usersFile) throws Exception {
		File keysDir = new File(usersFile.getAbsoluteFile().getParentFile(), "keys");
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		server.createContext("/enroll", ex -> handle(ex, () -> enroll(ex, usersFile, keysDir)));
		server.createContext("/key", ex -> handle(ex, () -> key(ex, keysDir)));
		server.start();
		return server;
	}

	public static PGPSecretKeyRing newKeyRing(String userId, char[] passphrase) throws Exception {
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 80));
		Date now = new Date();
		PGPKeyPair primary = new BcPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, gen.generateKeyPair(), now);
		PGPKeyPair sub = new BcPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, gen.generateKeyPair(), now);
		PGPSignatureSubpacketGenerator primaryFlags = new PGPSignatureSubpacketGenerator();
		primaryFlags.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
		PGPSignatureSubpacketGenerator subFlags = new PGPSignatureSubpacketGenerator();
		subFlags.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
		PGPDigestCalculatorProvider digests = new BcPGPDigestCalculatorProvider();
		PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, primary, userId,
				digests.get(HashAlgorithmTags.SHA1), primaryFlags.generate(), null,
				new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
				new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256,
						digests.get(HashAlgorithmTags.SHA256)).build(passphrase));
		rings.addSubKey(sub, subFlags.generate(), null);
		return rings.generateSecretKeyRing();
	}

	// Self-signed RSA certificate for localhost / 127.0.0.1, valid for a year, in an in-memory key store.
	private static SSLContext tlsContext() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now), new Date(now + 365L * 24 * 3600 * 1000), name, kp.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		char[] pw = "stand-in".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", kp.getPrivate(), pw, new X509Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private interface Action {
		void run() throws Exception;
	}

	private static void handle(HttpExchange ex, Action action) throws IOException {
		try {
			action.run();
		} catch (Exception e) {
			System.err.println("EnrollServer: " + e);
			try {
				send(ex, 500, "server error\n".getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// headers were already sent
			}
		} finally {
			ex.close();
		}
	}

	// Synchronized so that two enrollments of one user can't both make a key ring.
	private static synchronized void enroll(HttpExchange ex, File usersFile, File keysDir) throws Exception {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String user = form.get("user"), password = form.getOrDefault("password", "");
		String known = user == null ? null : readUsers(usersFile).get(user);
		if (!"POST".equals(ex.getRequestMethod()) || !"/enroll".equals(ex.getRequestURI().getPath()) || !password.equals(known)) {
			send(ex, 403, "enrollment refused\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File keyFile = new File(keysDir, user + ".asc");
		if (!keyFile.exists()) {
			keysDir.mkdirs();
			Files.write(keyFile.toPath(), armor(newKeyRing(user, password.toCharArray()).getEncoded()));
		}
		send(ex, 200, Files.readAllBytes(keyFile.toPath()));
	}

	private static void key(HttpExchange ex, File keysDir) throws Exception {
		String query = ex.getRequestURI().getQuery();
		File[] files = keysDir.listFiles((dir, n) -> n.endsWith(".asc"));
		if ("GET".equals(ex.getRequestMethod()) && "/key".equals(ex.getRequestURI().getPath())
				&& query != null && query.matches("id=[0-9A-Fa-f]{16}") && files != null) {
			long id = Long.parseUnsignedLong(query.substring(3), 16);
			for (File f : files) {
				PGPSecretKeyRing ring;
				try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(f))) {
					ring = new PGPSecretKeyRing(in, new BcKeyFingerprintCalculator());
				} catch (Exception e) {
					continue; // not a readable key ring
				}
				if (ring.getPublicKey(id) != null) {
					send(ex, 200, armor(ring.toCertificate().getEncoded()));
					return;
				}
			}
		}
		send(ex, 404, "no such key\n".getBytes(StandardCharsets.UTF_8));
	}

	// name -> password; read anew at every request.
	private static Map<String, String> readUsers(File usersFile) throws IOException {
		Map<String, String> users = new HashMap<>();
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			if (!line.isBlank() && !line.startsWith("#") && colon > 0)
				users.put(line.substring(0, colon), line.substring(colon + 1));
		}
		return users;
	}

	public static byte[] armor(byte[] encoded) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ArmoredOutputStream out = ArmoredOutputStream.builder().clearHeaders().build(bos)) {
			out.write(encoded);
		}
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
