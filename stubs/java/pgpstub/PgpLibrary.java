/*
 * Stand-in for the native PGP library (pgpWrap) that can't be had here, written for this project:
 * stubs/pgpwrap/pgpWrap.c hands each of AppSplashActivity's native calls, with the activity, to
 * the method of the same name below, which does the OpenPGP work with Bouncy Castle. It calls back
 * into the app's private static call-backs as a native library does.
 */
package pgpstub;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretro.pgpviewersymantec.ViewerUtils;

import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PgpLibrary {

	private static final String APP = "com.lanretro.pgpviewersymantec.";
	private static final String RECORD = "pgpprefs.txt";
	private static final String PUBRING = "pubring.pkr";
	private static final String SECRING = "secring.skr";

	/* What the library keeps for the run of one installation (its files folder). */
	private static File home;
	private static final Map<Long, char[]> passphraseCache = new HashMap<>();
	private static final Set<String> trustedCertificates = new HashSet<>();

	public static synchronized int initApp(Context c) {
		File dir = c.getFilesDir();
		if (!dir.equals(home)) {
			home = dir;
			passphraseCache.clear();
			trustedCertificates.clear();
		}
		return 0;
	}

	public static synchronized boolean clearPassphraseCache(Context c) {
		passphraseCache.clear();
		return true;
	}

	// ---- enrollment record --------------------------------------------------------------------

	public static boolean isEnrollmentRequired(Context c) {
		return !new File(c.getFilesDir(), RECORD).exists();
	}

	public static boolean savePrefsFileHash(Context c) {
		String hash = recordHash(c);
		return hash != null && prefs(c, ViewerUtils.GENERAL_PREFS_NAME).edit().putString(ViewerUtils.PREF_HASH, hash).commit();
	}

	public static boolean isPrefsFileHashValid(Context c) {
		String hash = recordHash(c);
		return hash != null && hash.equals(prefs(c, ViewerUtils.GENERAL_PREFS_NAME).getString(ViewerUtils.PREF_HASH, null));
	}

	public static boolean isPrefsHashPresentInSharedPrefs(Context c) {
		return prefs(c, ViewerUtils.GENERAL_PREFS_NAME).contains(ViewerUtils.PREF_HASH);
	}

	/** A configuration file holds the record's own fields; the server and user prefill enrollment. */
	public static boolean loadConfigFromFile(Context c, String path) {
		Properties config;
		try {
			config = properties(new File(path));
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
		String server = config.getProperty("server", "").trim();
		if (server.length() == 0)
			return false;
		return prefs(c, ViewerUtils.GENERAL_PREFS_NAME).edit().putString(ViewerUtils.PGPUNSERVERNAME, server)
				.putString(ViewerUtils.LDAPUSERNAME, config.getProperty("user", "").trim()).commit();
	}

	private static String recordHash(Context c) {
		try {
			return sha256(Files.readAllBytes(new File(c.getFilesDir(), RECORD).toPath()));
		} catch (Exception e) {
			return null;
		}
	}

	private static String sha256(byte[] data) throws Exception {
		return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(data));
	}

	/** The record, or a configuration file, in its plain key=value format. */
	private static Properties properties(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	// ---- enrollment ---------------------------------------------------------------------------

	public static boolean enrollUser(Context c, String server, String user, String password, Integer viaProxy,
			String proxyHost, String proxyUser, String proxyPassword, Integer proxyPort) {
		boolean proxied = viaProxy != null && viaProxy == 1;
		String activity = proxied ? "ProxyServerActivity" : "NetSettingsActivity";
		Properties record = new Properties();
		record.setProperty("server", server);
		record.setProperty("user", user);
		if (proxied) {
			record.setProperty("proxy", proxyHost + ":" + proxyPort);
			record.setProperty("proxyuser", proxyUser);
			record.setProperty("proxypassword", proxyPassword);
		}
		try {
			String armor = request(record, activity, proxied ? "getTLSInputProxy" : "getTLSInput", "POST", "/enroll",
					"user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
			if (armor == null)
				return false;
			PGPSecretKeyRing ring = null;
			for (Object o : new BcPGPObjectFactory(dearmor(armor.getBytes(StandardCharsets.ISO_8859_1))))
				if (o instanceof PGPSecretKeyRing)
					ring = (PGPSecretKeyRing) o;
			if (ring == null)
				return false;
			if (unlock(ring.getSecretKey(), password.toCharArray()) == null) {
				// the password no longer unlocks the delivered key: ask for its passphrase, then
				// protect the key with the password
				char[] old = askPassphrase(activity, "getPassphraseEnroll", ring.getSecretKey());
				if (old == null)
					return false;
				ring = PGPSecretKeyRing.copyWithNewPassword(ring, decryptor(old),
						new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256,
								new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA256)).build(password.toCharArray()));
				prefs(c, ViewerUtils.PASSPHRASE_PREFS_NAME).edit().putInt(ViewerUtils.SKM_KEY_LDAP_PASSWORD, 1).commit();
			}
			addKeys(c, List.of(ring));
			record.setProperty("keyid", keyId(ring.getPublicKey()));
			try (OutputStream out = new FileOutputStream(new File(c.getFilesDir(), RECORD))) {
				record.store(out, null);
			}
			return savePrefsFileHash(c);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * One HTTPS request to the record's server, directly or through its HTTP proxy (CONNECT). An
	 * untrusted server certificate is put to the app's call-back; the answer is kept for the run.
	 * Returns the body of a 200 answer, else null.
	 */
	private static String request(Properties record, String callbackClass, String callback, String method,
			String path, String body) throws Exception {
		String[] server = hostPort(record.getProperty("server"));
		String proxy = record.getProperty("proxy");
		Socket socket;
		if (proxy == null)
			socket = new Socket(server[0], Integer.parseInt(server[1]));
		else {
			String[] p = hostPort(proxy);
			socket = new Socket(p[0], Integer.parseInt(p[1]));
			String connect = "CONNECT " + server[0] + ":" + server[1] + " HTTP/1.1\r\nHost: " + server[0] + ":" + server[1] + "\r\n";
			String proxyUser = record.getProperty("proxyuser", "");
			if (proxyUser.length() > 0)
				connect += "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(
						(proxyUser + ":" + record.getProperty("proxypassword", "")).getBytes(StandardCharsets.UTF_8)) + "\r\n";
			socket.getOutputStream().write((connect + "\r\n").getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0)
					break;
				head.write(b);
			}
			if (!head.toString("ISO-8859-1").matches("HTTP/1\\.\\d 200[\\s\\S]*")) {
				socket.close();
				return null;
			}
		}
		socket.setSoTimeout(60000);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { trustManager(server[0], callbackClass, callback) }, null);
		try (Socket s = tls.getSocketFactory().createSocket(socket, server[0], Integer.parseInt(server[1]), true)) {
			byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			s.getOutputStream().write((method + " " + path + " HTTP/1.0\r\nHost: " + server[0] + "\r\nConnection: close\r\n"
					+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + content.length + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().write(content);
			s.getOutputStream().flush();
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			int split = answer.indexOf("\r\n\r\n");
			return answer.matches("HTTP/1\\.\\d 200[\\s\\S]*") && split > 0 ? answer.substring(split + 4) : null;
		}
	}

	private static String[] hostPort(String s) {
		int colon = s.lastIndexOf(':');
		return colon > 0 ? new String[] { s.substring(0, colon), s.substring(colon + 1) } : new String[] { s, "443" };
	}

	private static X509TrustManager trustManager(String host, String callbackClass, String callback) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		X509TrustManager system = (X509TrustManager) factory.getTrustManagers()[0];
		return new X509TrustManager() {
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					system.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					String fingerprint;
					try {
						fingerprint = sha256(chain[0].getEncoded());
					} catch (Exception d) {
						throw e;
					}
					synchronized (PgpLibrary.class) {
						if (trustedCertificates.contains(fingerprint))
							return;
					}
					String warning = "The certificate of " + host + " is not trusted.\nSubject: "
							+ chain[0].getSubjectX500Principal().getName() + "\nIssuer: " + chain[0].getIssuerX500Principal().getName()
							+ "\nSHA-256 fingerprint: " + fingerprint + "\nContinue only if you trust this server.";
					if (!Boolean.TRUE.equals(callBack(callbackClass, callback, warning)))
						throw e;
					synchronized (PgpLibrary.class) {
						trustedCertificates.add(fingerprint);
					}
				}
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("no client certificates");
			}

			public X509Certificate[] getAcceptedIssuers() {
				return system.getAcceptedIssuers();
			}
		};
	}

	/** Calls one of the app's private static call-backs, as a native library does through JNI. */
	private static Object callBack(String activity, String name, Object... args) {
		try {
			for (Method m : Class.forName(APP + activity, true, PgpLibrary.class.getClassLoader()).getDeclaredMethods())
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Asks the activity's passphrase call-back until the answer unlocks the key; null on Cancel. */
	private static char[] askPassphrase(String activity, String callback, PGPSecretKey key) {
		Set<String> refused = new HashSet<>();
		while (true) {
			Object answer = callBack(activity, callback);
			// a call-back that keeps its last answer on Cancel hands a refused one back again
			if (!(answer instanceof String) || ((String) answer).length() == 0 || !refused.add((String) answer))
				return null;
			if (unlock(key, ((String) answer).toCharArray()) != null)
				return ((String) answer).toCharArray();
		}
	}

	private static PBESecretKeyDecryptor decryptor(char[] passphrase) throws PGPException {
		return new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase);
	}

	private static PGPPrivateKey unlock(PGPSecretKey key, char[] passphrase) {
		try {
			return key.extractPrivateKey(decryptor(passphrase));
		} catch (PGPException e) {
			return null;
		}
	}

	// ---- keys ---------------------------------------------------------------------------------

	public static synchronized boolean importKeys(Context c, byte[] data, int length) {
		List<PGPKeyRing> rings = new ArrayList<>();
		try {
			String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
			for (int start = text.indexOf("-----BEGIN PGP"); start >= 0; start = text.indexOf("-----BEGIN PGP", start + 1)) {
				for (Object o : new BcPGPObjectFactory(dearmor(text.substring(start).getBytes(StandardCharsets.ISO_8859_1))))
					if (o instanceof PGPKeyRing)
						rings.add((PGPKeyRing) o);
			}
			if (rings.isEmpty())
				return false;
			addKeys(c, rings);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized boolean deleteKey(Context c, String keyId) {
		try {
			long id = Long.parseUnsignedLong(keyId, 16);
			List<PGPPublicKeyRing> pub = load(c, PUBRING);
			List<PGPSecretKeyRing> sec = load(c, SECRING);
			boolean held = pub.removeIf(r -> r.getPublicKey().getKeyID() == id) | sec.removeIf(r -> r.getPublicKey().getKeyID() == id);
			if (held)
				saveKeys(c, pub, sec);
			return held;
		} catch (Exception e) {
			return false;
		}
	}

	/** Adds the rings, each replacing a held ring of the same key. */
	private static synchronized void addKeys(Context c, List<? extends PGPKeyRing> rings) throws IOException {
		List<PGPPublicKeyRing> pub = load(c, PUBRING);
		List<PGPSecretKeyRing> sec = load(c, SECRING);
		for (PGPKeyRing ring : rings) {
			long id = ring.getPublicKey().getKeyID();
			pub.removeIf(r -> r.getPublicKey().getKeyID() == id);
			if (ring instanceof PGPSecretKeyRing) {
				sec.removeIf(r -> r.getPublicKey().getKeyID() == id);
				sec.add((PGPSecretKeyRing) ring);
				pub.add(((PGPSecretKeyRing) ring).toCertificate());
			} else
				pub.add((PGPPublicKeyRing) ring);
		}
		saveKeys(c, pub, sec);
	}

	/** Writes the key files and the key list that KeyViewActivity reads. */
	private static void saveKeys(Context c, List<PGPPublicKeyRing> pub, List<PGPSecretKeyRing> sec) throws IOException {
		for (String name : new String[] { PUBRING, SECRING })
			try (OutputStream out = new FileOutputStream(new File(c.getFilesDir(), name))) {
				for (PGPKeyRing ring : name.equals(PUBRING) ? pub : sec)
					ring.encode(out);
			}
		SharedPreferences.Editor editor = prefs(c, ViewerUtils.GENERAL_PREFS_NAME).edit();
		editor.putInt(ViewerUtils.KEY_COUNT, pub.size());
		for (int i = 0; i < pub.size(); i++) {
			PGPPublicKey key = pub.get(i).getPublicKey();
			boolean pair = sec.stream().anyMatch(r -> r.getPublicKey().getKeyID() == key.getKeyID());
			editor.putString(ViewerUtils.KEY_NAME_PREFIX + (i + 1), keyId(key) + ":" + pair + ":" + userId(key).replace(':', ' '));
		}
		editor.commit();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> load(Context c, String name) throws IOException {
		List<T> rings = new ArrayList<>();
		File file = new File(c.getFilesDir(), name);
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				for (Object o : new BcPGPObjectFactory(in))
					rings.add((T) o);
			}
		return rings;
	}

	private static String keyId(PGPPublicKey key) {
		return String.format("%016X", key.getKeyID());
	}

	private static String userId(PGPPublicKey key) {
		Iterator<String> ids = key.getUserIDs();
		return ids.hasNext() ? ids.next() : "(no user ID)";
	}

	// ---- messages -----------------------------------------------------------------------------

	/** What one decoded message holds. */
	private static final class Content {
		PGPOnePassSignature onePass;
		PGPPublicKeyRing signer;
		String signature;
		StringBuilder body = new StringBuilder();
		List<String> attachmentNames = new ArrayList<>();
		List<String> attachmentPaths = new ArrayList<>();
	}

	public static String decodeMessage(Context c, String path) {
		try {
			Content content = new Content();
			byte[] data = Files.readAllBytes(new File(path).toPath());
			String head = new String(data, 0, Math.min(data.length, 100), StandardCharsets.ISO_8859_1);
			read(c, new BcPGPObjectFactory(head.contains("-----BEGIN PGP") ? dearmor(data) : new ByteArrayInputStream(data)), content);
			SharedPreferences.Editor info = prefs(c, ViewerUtils.MSG_PREFS_NAME).edit().clear();
			info.putBoolean(ViewerUtils.IS_MESSAGE_SIGNED, content.onePass != null);
			if (content.signature != null)
				info.putString("longDescription", content.signature);
			info.putInt(ViewerUtils.ATT_COUNT, content.attachmentNames.size());
			for (int i = 0; i < content.attachmentNames.size(); i++) {
				info.putString(ViewerUtils.ATT_NAME_PREFIX + (i + 1), content.attachmentNames.get(i));
				info.putString(ViewerUtils.ATT_PATH_PREFIX + (i + 1), content.attachmentPaths.get(i));
			}
			info.commit();
			if (content.body.length() == 0 && !content.attachmentNames.isEmpty())
				return ViewerUtils.EMPTY_DECRYPTED_BODY;
			return "<html><body><pre style=\"white-space:pre-wrap\">" + escape(content.body.toString()) + "</pre></body></html>";
		} catch (Exception e) {
			return ViewerUtils.ENCRYPTION_ERROR_HEADER + ViewerUtils.ENCRYPTED_ERROR_REASON_HEADER + " "
					+ (e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	public static String getAttachment(Context c, int index) {
		return prefs(c, ViewerUtils.MSG_PREFS_NAME).getString(ViewerUtils.ATT_PATH_PREFIX + (index + 1), "");
	}

	private static void read(Context c, BcPGPObjectFactory packets, Content content) throws Exception {
		boolean any = false;
		for (Object o : packets) {
			any = true;
			if (o instanceof PGPEncryptedDataList) {
				PGPPublicKeyEncryptedData encrypted = null;
				PGPPrivateKey key = null;
				for (PGPEncryptedData d : (PGPEncryptedDataList) o)
					if (key == null && d instanceof PGPPublicKeyEncryptedData) {
						encrypted = (PGPPublicKeyEncryptedData) d;
						key = privateKey(c, encrypted.getKeyID());
					}
				if (key == null)
					throw new PGPException("No secret key held for this message");
				read(c, new BcPGPObjectFactory(encrypted.getDataStream(new BcPublicKeyDataDecryptorFactory(key))), content);
				if (encrypted.isIntegrityProtected() && !encrypted.verify())
					throw new PGPException("The message failed its integrity check");
			} else if (o instanceof PGPCompressedData)
				read(c, new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream()), content);
			else if (o instanceof PGPOnePassSignatureList) {
				content.onePass = ((PGPOnePassSignatureList) o).get(0);
				if (prefs(c, ViewerUtils.GENERAL_PREFS_NAME).getBoolean(ViewerUtils.SIGNATURE_VERIFICATION, false)) {
					content.signer = signerRing(c, content.onePass.getKeyID());
					if (content.signer != null)
						content.onePass.init(new BcPGPContentVerifierBuilderProvider(), content.signer.getPublicKey(content.onePass.getKeyID()));
					else
						content.signature = String.format("Signed by key ID %016X, a key that is not held: the signature could not be checked.",
								content.onePass.getKeyID());
				}
			} else if (o instanceof PGPLiteralData) {
				byte[] data = ((PGPLiteralData) o).getInputStream().readAllBytes();
				if (content.signer != null)
					content.onePass.update(data);
				literal(c, ((PGPLiteralData) o).getFileName(), data, content);
			} else if (o instanceof PGPSignatureList && content.signer != null)
				content.signature = (content.onePass.verify(((PGPSignatureList) o).get(0)) ? "Good" : "Bad")
						+ String.format(" signature from %s (key ID %016X).", userId(content.signer.getPublicKey()), content.onePass.getKeyID());
		}
		if (!any)
			throw new PGPException("No OpenPGP data found");
	}

	/** Literal content: a named file is an attachment, a MIME entity is split, anything else is text. */
	private static void literal(Context c, String fileName, byte[] data, Content content) throws Exception {
		String head = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1).toLowerCase();
		if (fileName.length() > 0 && !fileName.equals("_CONSOLE"))
			attachment(c, fileName, data, content);
		else if (head.startsWith("mime-version:") || head.startsWith("content-type:"))
			mimePart(c, new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data)), content);
		else
			content.body.append(new String(data, StandardCharsets.UTF_8));
	}

	private static void mimePart(Context c, Part part, Content content) throws Exception {
		if (part.isMimeType("multipart/*")) {
			MimeMultipart parts = new MimeMultipart(part.getDataHandler().getDataSource());
			for (int i = 0; i < parts.getCount(); i++)
				mimePart(c, parts.getBodyPart(i), content);
		} else if (part.getFileName() != null)
			attachment(c, part.getFileName(), part.getInputStream().readAllBytes(), content);
		else if (part.isMimeType("text/*") && content.body.length() == 0) {
			String charset = new jakarta.mail.internet.ContentType(part.getContentType()).getParameter("charset");
			content.body.append(new String(part.getInputStream().readAllBytes(), charset == null ? "UTF-8" : charset));
		}
	}

	private static void attachment(Context c, String fileName, byte[] data, Content content) throws IOException {
		File tmp = new File(c.getFilesDir(), "tmp");
		tmp.mkdirs();
		File file = new File(tmp, new File(fileName).getName());
		Files.write(file.toPath(), data);
		content.attachmentNames.add(file.getName());
		content.attachmentPaths.add(file.getAbsolutePath());
	}

	private static PGPPrivateKey privateKey(Context c, long keyId) throws Exception {
		for (PGPSecretKeyRing ring : PgpLibrary.<PGPSecretKeyRing>load(c, SECRING)) {
			PGPSecretKey key = ring.getSecretKey(keyId);
			if (key == null)
				continue;
			synchronized (PgpLibrary.class) {
				char[] cached = passphraseCache.get(keyId);
				PGPPrivateKey unlocked = cached == null ? null : unlock(key, cached);
				if (unlocked != null)
					return unlocked;
			}
			char[] passphrase = askPassphrase("MessageViewerActivity", "getPassphraseDecrypt", key);
			if (passphrase == null)
				throw new PGPException("No passphrase was given for the secret key");
			synchronized (PgpLibrary.class) {
				passphraseCache.put(keyId, passphrase);
			}
			return unlock(key, passphrase);
		}
		return null;
	}

	/** The ring that holds the signer's key (user IDs stand on its primary key), from the key files, else from the enrolled server. */
	private static PGPPublicKeyRing signerRing(Context c, long keyId) throws IOException {
		for (PGPPublicKeyRing ring : PgpLibrary.<PGPPublicKeyRing>load(c, PUBRING))
			if (ring.getPublicKey(keyId) != null)
				return ring;
		try {
			String armor = request(properties(new File(c.getFilesDir(), RECORD)), "MessageViewerActivity", "getTLSInputSignatureVerification", "GET",
					String.format("/key?id=%016X", keyId), null);
			for (Object o : new BcPGPObjectFactory(dearmor(armor.getBytes(StandardCharsets.ISO_8859_1))))
				if (o instanceof PGPPublicKeyRing && ((PGPPublicKeyRing) o).getPublicKey(keyId) != null)
					return (PGPPublicKeyRing) o;
		} catch (Exception e) {
			// not enrolled, not reachable, or the key isn't there: the signature stays unchecked
		}
		return null;
	}

	/**
	 * The binary data of the first ASCII armor block. Header lines and blank lines are skipped, and
	 * the checksum is dropped whether it stands on its own line or was joined onto the body.
	 */
	private static InputStream dearmor(byte[] data) throws IOException {
		StringBuilder base64 = new StringBuilder();
		boolean inside = false;
		for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("-----BEGIN PGP"))
				inside = true;
			else if (line.startsWith("-----END PGP"))
				break;
			else if (inside && line.indexOf(':') < 0)
				base64.append(line);
		}
		int checksum = base64.length() - 5;
		if (base64.length() % 4 == 1 && checksum >= 0 && base64.charAt(checksum) == '=')
			base64.setLength(checksum);
		try {
			return new ByteArrayInputStream(Base64.getDecoder().decode(base64.toString()));
		} catch (IllegalArgumentException e) {
			throw new IOException("The ASCII armor is damaged");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static SharedPreferences prefs(Context c, String name) {
		return c.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
