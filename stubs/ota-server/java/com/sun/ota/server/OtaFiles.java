/*
 * Part of the stand-in for the OTA web service (see OtaServer): builds the files that the service
 * serves, the ROM packages (zips holding META-INF/com/google/android/update-binary and a small
 * payload, or a script package ".szip"), the app's APK and the users' avatars.
 */
package com.sun.ota.server;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class OtaFiles {

	/** Fixed entry time, so a package's bytes (and so its md5) are the same at every start. */
	private static final long ENTRY_TIME = 1546300800000L;
	private static final String BINARY = "META-INF/com/google/android/update-binary";

	private OtaFiles() {
	}

	/** The package of a catalogue ROM: a recovery zip, or a script package when its file ends with .szip. */
	static byte[] rom(JSONObject rom) throws IOException {
		String version = rom.getString("romVersion");
		Map<String, String> entries = new LinkedHashMap<>();
		StringBuilder prop = new StringBuilder("# system properties of ").append(version).append('\n')
				.append("ro.ota.device=").append(rom.getString("phoneModel")).append('\n')
				.append("ro.ota.version=").append(version).append('\n')
				.append("ro.ota.series=").append(rom.getString("romSeries")).append('\n')
				.append("ro.ota.developer=").append(rom.getString("userNo")).append('\n')
				.append("ro.ota.version.int=").append(rom.getIntValue("romIntVersion")).append('\n');
		String header = "#!/sbin/sh\n# update-binary of " + rom.getString("romName") + " (" + version + ") for "
				+ rom.getString("phoneModel") + "\nOUTFD=/proc/self/fd/$2\n";
		if (rom.getString("file").endsWith(".szip")) {
			// A script package: the app unpacks it itself, points ZIP and the /tmp folder at its
			// copy, comments out the unzip line and runs the script through su.
			entries.put(BINARY, header + "ZIP=$3\nmkdir -p /tmp/szip/\nunzip -o \"$ZIP\" -d /tmp/szip/\n"
					+ "cp -f /tmp/szip/system/etc/sunrom_patch.conf /system/etc/sunrom_patch.conf\n"
					+ "chmod 644 /system/etc/sunrom_patch.conf\n"
					+ "cp -f /tmp/szip/system/build.prop /system/build.prop\n"
					+ "chmod 644 /system/build.prop\nexit 0\n");
			entries.put("system/etc/sunrom_patch.conf", "patch=" + version + "\nfrom=" + rom.getString("romSupportVer") + "\n");
		} else {
			String kind = "2".equals(rom.getString("romType")) ? "OTA" : "full";
			entries.put(BINARY, header + "ZIP=\"$3\"\n"
					+ "ui_print() { echo \"ui_print $1\" > \"$OUTFD\"; echo \"ui_print\" > \"$OUTFD\"; }\n"
					+ "ui_print \"Installing " + version + " (" + kind + ")\"\n"
					+ "mkdir -p /tmp/sunrom/\nunzip -o \"$ZIP\" \"system/*\" -d /tmp/sunrom/\n"
					+ "cp -f /tmp/sunrom/system/build.prop /system/build.prop\nchmod 644 /system/build.prop\n"
					+ "ui_print \"Done\"\nexit 0\n");
			if ("OTA".equals(kind)) {
				entries.put("META-INF/com/android/metadata", "ota-type=BLOCK\npre-build=" + rom.getString("romSupportVer")
						+ "\npost-build=" + version + "\npre-device=" + rom.getString("phoneModel") + "\n");
			}
		}
		entries.put("system/build.prop", prop.toString());
		return zip(entries);
	}

	/** The app's release: a zip named .apk with a manifest note and the release text. */
	static byte[] apk(JSONObject app) throws IOException {
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put("AndroidManifest.xml", "<manifest package=\"com.sun.beizikeji.ota\" android:versionName=\""
				+ app.getString("newVersion") + "\" />\n");
		entries.put("assets/release.txt", app.getString("verText") + "\n");
		return zip(entries);
	}

	/** A round avatar whose colour follows the seed (a user number), as a PNG. */
	static byte[] avatar(String seed) throws IOException {
		int size = 96;
		int colour = 0xFF000000 | (seed.hashCode() * 0x9E3779B1 & 0xFFFFFF);
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				double d = Math.hypot(x - size / 2.0 + 0.5, y - size / 2.0 + 0.5);
				img.setRGB(x, y, d > size / 2.0 ? 0 : d > size / 2.0 - 6 ? 0xFFFFFFFF : d < size / 6.0 ? 0xFFFFFFFF : colour);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] zip(Map<String, String> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				entry.setTime(ENTRY_TIME);
				zip.putNextEntry(entry);
				zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}
}
