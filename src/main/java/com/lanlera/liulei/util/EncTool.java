/*
 * Provides two-way string encryption keyed by the constructor's password. encode encrypts with
 * jasypt's BasicTextEncryptor and Base64-encodes the bytes of the result; dncode decodes the
 * Base64 and then decrypts, so only a tool built with the same key can reverse it. Both return
 * null for null input, and both convert bytes with the platform default charset.
 */
package com.lanlera.liulei.util;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import org.jasypt.util.text.BasicTextEncryptor;

public class EncTool 
{
	private BasicTextEncryptor enc = null;
	private BASE64Encoder base64e;
	private BASE64Decoder base64d;

	@SuppressWarnings("deprecation")
	public EncTool(String tskey)
	{
		enc = new BasicTextEncryptor();
		enc.setPassword(tskey); 
		base64e = new BASE64Encoder();
		base64d = new BASE64Decoder();
	}

	public String encode(String content) throws Exception
	{
		if (content == null)
			return null;
		String strEnc = enc.encrypt(content);
		return base64e.encode(strEnc.getBytes());
	}


	public String dncode(String content) throws Exception
	{
		if (content == null)
			return null;
		byte[] bASCB = base64d.decodeBuffer(content);
		String ascStrCont = new String(bASCB);
		return enc.decrypt(ascStrCont);
	}

}
