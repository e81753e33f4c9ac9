/*
 * Reads a private key with JSch, decrypts it with a passphrase read from a file when one is given,
 * and writes it as an unencrypted PuTTY version 2 key file. The key's agent encoding is parsed
 * field by field to rebuild PuTTY's private blob for RSA, DSA, ECDSA, Ed25519 and Ed448 keys,
 * while the public blob comes from JSch directly. A SHA-1 HMAC over the type, encryption, comment
 * and both blobs becomes the Private-MAC line. Exceptions are logged; every failure, including an
 * unsupported type or a wrong passphrase, returns false.
 */
package com.alrinex.ndklibs;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.util.MediaTypes;

/**
 * Converts an SSH private key (OpenSSH, PEM or PuTTY format, read by JSch) into an unencrypted
 * PuTTY key file, version 2.
 */
final class PuttyKey {

	private PuttyKey() {
	}

	static boolean convert(String keyPath, String destPath, String passFile) {
		try {
			String passphrase = "";
			if (passFile != null && new File(passFile).exists()) {
				// The whole file becomes the passphrase, without trimming, so a trailing newline
				// would be part of it.
				passphrase = new String(Files.readAllBytes(new File(passFile).toPath()), StandardCharsets.UTF_8);
			}
			KeyPair pair = KeyPair.load(new JSch(), keyPath);
			if (pair.isEncrypted() && !pair.decrypt(passphrase)) {
				return false;
			}
			byte[] publicBlob = pair.getPublicKeyBlob();
			// The agent form is a series of length-prefixed fields, starting with the key type,
			// which string reads one at a time.
			ByteBuffer agent = ByteBuffer.wrap(pair.forSSHAgent());
			String type = new String(string(agent), StandardCharsets.US_ASCII);
			ByteArrayOutputStream priv = new ByteArrayOutputStream();
			if (type.equals("ssh-rsa")) {
				string(agent); // n
				string(agent); // e
				byte[] d = string(agent);
				byte[] iqmp = string(agent);
				byte[] p = string(agent);
				byte[] q = string(agent);
				// The agent order is n, e, d, iqmp, p, q, while PuTTY's private blob wants d, p,
				// q, iqmp.
				put(priv, d);
				put(priv, p);
				put(priv, q);
				put(priv, iqmp);
			} else if (type.equals("ssh-dss")) {
				for (int i = 0; i < 4; i++) string(agent); // p, q, g, y
				put(priv, string(agent)); // x
			} else if (type.startsWith("ecdsa-sha2-")) {
				string(agent); // curve
				string(agent); // Q
				byte[] d = string(agent);
				// A value whose top bit is set gets a leading zero byte so it reads as a positive
				// mpint: 32 such bytes become 33.
				if (d.length > 0 && (d[0] & 0x80) != 0) {
					byte[] mpint = new byte[d.length + 1];
					System.arraycopy(d, 0, mpint, 1, d.length);
					d = mpint;
				}
				put(priv, d);
			} else if (type.equals("ssh-ed25519") || type.equals("ssh-ed448")) {
				string(agent); // public
				byte[] both = string(agent); // private followed by public
				// The private part is 32 bytes for Ed25519 and 57 for Ed448; only those leading
				// bytes of the combined field are kept.
				int len = type.equals("ssh-ed25519") ? 32 : 57;
				byte[] key = new byte[len];
				System.arraycopy(both, 0, key, 0, len);
				put(priv, key);
			} else {
				return false;
			}
			String comment = pair.getPublicKeyComment() == null ? "" : pair.getPublicKeyComment();
			byte[] privateBlob = priv.toByteArray();

			ByteArrayOutputStream macData = new ByteArrayOutputStream();
			put(macData, type.getBytes(StandardCharsets.US_ASCII));
			// "none" matches the Encryption line written below, since the output is never
			// encrypted.
			put(macData, "none".getBytes(StandardCharsets.US_ASCII));
			put(macData, comment.getBytes(StandardCharsets.UTF_8));
			put(macData, publicBlob);
			put(macData, privateBlob);
			// For an unencrypted file, the MAC key is the SHA-1 of this fixed string with no
			// passphrase added.
			byte[] macKey = MessageDigest.getInstance("SHA-1")
					.digest("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(macKey, "HmacSHA1"));
			byte[] digest = mac.doFinal(macData.toByteArray());

			StringBuilder sb = new StringBuilder();
			sb.append("PuTTY-User-Key-File-2: ").append(type).append('\n');
			sb.append("Encryption: none\n");
			sb.append("Comment: ").append(comment).append('\n');
			lines(sb, "Public-Lines: ", publicBlob);
			lines(sb, "Private-Lines: ", privateBlob);
			sb.append("Private-MAC: ");
			for (byte b : digest) {
				// Each MAC byte is written as two lowercase hex digits.
				sb.append(String.format("%02x", b & 0xFF));
			}
			sb.append('\n');
			// An existing file at destPath is overwritten.
			try (Writer out = new OutputStreamWriter(new FileOutputStream(destPath), StandardCharsets.UTF_8)) {
				out.write(sb.toString());
			}
			pair.dispose();
			return true;
		} catch (Exception e) {
			MediaTypes.logException(e);
			return false;
		}
	}

	private static byte[] string(ByteBuffer buffer) {
		// Reads a 4-byte big-endian length and then that many bytes; a length beyond the buffer
		// throws, which ends convert with false.
		byte[] value = new byte[buffer.getInt()];
		buffer.get(value);
		return value;
	}

	private static void put(ByteArrayOutputStream out, byte[] value) {
		int n = value.length;
		// Writes the length as 4 big-endian bytes before the value: a length of 5 gives 00 00 00
		// 05.
		out.write(n >>> 24);
		out.write(n >>> 16);
		out.write(n >>> 8);
		out.write(n);
		out.write(value, 0, n);
	}

	private static void lines(StringBuilder sb, String label, byte[] blob) {
		String text = Base64.getEncoder().encodeToString(blob);
		// The line count rounds up: 100 Base64 characters need (100 + 63) / 64 = 2 lines.
		int count = (text.length() + 63) / 64;
		sb.append(label).append(count).append('\n');
		// Emits 64 characters per line, with a shorter last line when the text does not divide
		// evenly.
		for (int i = 0; i < text.length(); i += 64) {
			sb.append(text, i, Math.min(text.length(), i + 64)).append('\n');
		}
	}
}
