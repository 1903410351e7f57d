/*
 * Builds test keys and encrypted messages with Bouncy Castle for the other tests. key makes each
 * user's ring once through EnrollServer and caches it, so every call in a run sees the same keys.
 * armor and message turn rings and content into the armored bytes the app reads, and signingKey
 * picks the key that signs.
 */
package com.lanretro.pgpviewersymantec;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pgpstub.EnrollServer;

/** Test keys and messages, made with Bouncy Castle. A key's passphrase is its user ID + "-pass". */
public class Pgp {

	/**
	 * Keyed by user ID; all access goes through the synchronized key method.
	 */
	private static final Map<String, PGPSecretKeyRing> keys = new HashMap<>();

	public static synchronized PGPSecretKeyRing key(String userId) throws Exception {
		if (!keys.containsKey(userId))
			keys.put(userId, EnrollServer.newKeyRing(userId, (userId + "-pass").toCharArray()));
		return keys.get(userId);
	}

	public static String id(PGPSecretKeyRing ring) {
		// The primary key's ID as 16 zero-padded uppercase hex digits; for example, ID 0x1A gives
		// 000000000000001A.
		return String.format("%016X", ring.getPublicKey().getKeyID());
	}

	/** The key that signs a message: the subkey, as GnuPG signs with a subkey that may sign. */
	public static PGPSecretKey signingKey(PGPSecretKeyRing ring) {
		Iterator<PGPSecretKey> keys = ring.getSecretKeys();
		// Skips the primary key, which comes first in the ring, and returns the next one.
		keys.next();
		return keys.next();
	}

	public static byte[] armor(PGPSecretKeyRing ring, boolean secret) throws Exception {
		// A secret ring is armored whole; otherwise only its public certificate is armored.
		return EnrollServer.armor(secret ? ring.getEncoded() : ring.toCertificate().getEncoded());
	}

	/** An armored message to the key, its content a literal file (text when the name is ""), signed when a signer is given. */
	public static byte[] message(PGPSecretKeyRing to, String fileName, String content, PGPSecretKeyRing signer) throws Exception {
		PGPPublicKey encryptionKey = null;
		// Keeps the last subkey that can encrypt; the primary key is never picked.
		for (Iterator<PGPPublicKey> it = to.getPublicKeys(); it.hasNext();) {
			PGPPublicKey k = it.next();
			if (!k.isMasterKey() && k.isEncryptionKey())
				encryptionKey = k;
		}
		// AES-256 with an integrity packet, with the session key encrypted to that subkey.
		PGPEncryptedDataGenerator encrypted = new PGPEncryptedDataGenerator(
				new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true));
		encrypted.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encryptionKey));
		ByteArrayOutputStream binary = new ByteArrayOutputStream();
		// Data is compressed inside the encryption. try-with-resources closes the compressor
		// before the encryptor, so both streams are finished in order.
		try (OutputStream e = encrypted.open(binary, new byte[4096]);
				OutputStream c = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP).open(e)) {
			PGPSignatureGenerator signature = null;
			if (signer != null) {
				PGPSecretKey s = signingKey(signer);
				signature = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(s.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), s.getPublicKey());
				// The signer's passphrase is its first user ID plus -pass, as key creates it.
				signature.init(PGPSignature.BINARY_DOCUMENT, s.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
						.build((signer.getPublicKey().getUserIDs().next() + "-pass").toCharArray())));
				// The one-pass header goes before the literal packet and the signature after it,
				// so a reader can verify while streaming the content.
				signature.generateOnePassVersion(false).encode(c);
			}
			byte[] data = content.getBytes("UTF-8");
			try (OutputStream l = new PGPLiteralDataGenerator().open(c, PGPLiteralData.BINARY, fileName, data.length, new Date())) {
				l.write(data);
			}
			if (signature != null) {
				// The signature covers the same UTF-8 bytes that were written as literal data.
				signature.update(data);
				signature.generate().encode(c);
			}
		}
		return EnrollServer.armor(binary.toByteArray());
	}
}
