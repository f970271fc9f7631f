/*
 * Encrypts and decrypts ROM files with AES in CTR mode, keyed once in the constructor. encrypt
 * writes the marker and a fresh random IV before the ciphertext. decrypt reads and checks that
 * header, then streams the rest through a decrypting cipher. Both send their output through write,
 * so a partly written file only ever carries the temp name. getFileMD5 hashes any file without
 * using the key.
 */
package com.lanlera.liulei.util;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 刷机包加解密。文件格式：4 字节标记 + 16 字节 IV + AES/CTR 密文，密钥为 key 的 SHA-256。
 * 写入时先写 dest + Sd.TEMP_FILE_POINT，完成后改名。
 */
public class SunOtaRom {
	private static final byte[] MAGIC = "SORM".getBytes(StandardCharsets.US_ASCII);
	private static final int IV_LENGTH = 16;
	private final SecretKeySpec key;

	public SunOtaRom(String key) {
		try {
			// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the
			// passphrase.
			this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
					.digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void encrypt(File src, File dest, Context context) throws IOException, GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A new IV for every file keeps CTR keystreams from repeating between files encrypted with
		// the same key.
		new SecureRandom().nextBytes(iv);
		try (InputStream in = new CipherInputStream(new FileInputStream(src), cipher(Cipher.ENCRYPT_MODE, iv))) {
			// The header is 4 + 16 = 20 bytes: copyOf pads the marker with zeros, then the IV
			// fills bytes 4 to 19.
			byte[] header = Arrays.copyOf(MAGIC, MAGIC.length + IV_LENGTH);
			System.arraycopy(iv, 0, header, MAGIC.length, IV_LENGTH);
			write(in, header, dest);
		}
	}

	public void decrypt(String srcPath, String destPath, Context context) throws IOException, GeneralSecurityException {
		try (DataInputStream file = new DataInputStream(new FileInputStream(srcPath))) {
			byte[] header = new byte[MAGIC.length + IV_LENGTH];
			// readFully throws EOFException if the file is shorter than the 20-byte header.
			file.readFully(header);
			if (!Arrays.equals(MAGIC, Arrays.copyOf(header, MAGIC.length))) {
				throw new IOException("not an encrypted rom: " + srcPath);
			}
			byte[] iv = Arrays.copyOfRange(header, MAGIC.length, header.length);
			// An empty header is passed because the output is plain data; CTR without padding
			// makes it exactly as long as the ciphertext after the header.
			write(new CipherInputStream(file, cipher(Cipher.DECRYPT_MODE, iv)), new byte[0], new File(destPath));
		}
	}

	/** 文件 MD5（小写十六进制） */
	public String getFileMD5(File file) throws IOException, GeneralSecurityException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md5.update(buffer, 0, n);
			}
		}
		// Signum 1 reads the digest as positive, and zero padding to 32 hex digits keeps leading
		// zero bytes that BigInteger would drop.
		return String.format("%032x", new BigInteger(1, md5.digest()));
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher;
	}

	// 写临时文件，完成后改名为 dest
	private static void write(InputStream in, byte[] header, File dest) throws IOException {
		// The temp file sits next to dest, named by appending Sd.TEMP_FILE_POINT to its path.
		File temp = new File(dest.getPath() + Sd.TEMP_FILE_POINT);
		try (OutputStream out = new FileOutputStream(temp)) {
			out.write(header);
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		// && binds tighter than ||, so this fails when an existing dest cannot be deleted, or when
		// the rename fails; the rename is tried only after any old dest is gone.
		if (dest.exists() && !dest.delete() || !temp.renameTo(dest)) {
			temp.delete();
			throw new IOException("cannot rename " + temp + " to " + dest);
		}
	}
}
