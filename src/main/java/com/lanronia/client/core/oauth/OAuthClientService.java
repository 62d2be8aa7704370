package com.lanronia.client.core.oauth;

import com.lanronia.client.core.ConverterRegistry;
import com.lanronia.client.core.json.JSONConverter;
import com.lanronia.client.core.json.impl.HttpContentHandlerImpl;
import com.lanronia.client.core.service.RsaEncryptService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Static factory that produces the target oauth client object. 
 * Reads the extension file from the classpath and decrypts it with RSA.
 * The RSA private key is hard coded and has to be consistent with the extension file.
 * @see RsaEncryptService
 * @see #getClient()
 */
public final class OAuthClientService {

	private static final String DEFAULT_FILE_PATH = "extension/extension.txt";
	private static final BigInteger MODULUS = new BigInteger(
			"867130368676220648138596130267164427802721718319997876178848940558314743487775258520911602953073047256633920446941464795412732553656732088702556510787625694636647497212057091037240346823158350192242826668533320530653354925554179860351121925477703669755820305632416270140466693547396146232920775356617201928294155972317249748488252349438701758298993820289504714339480602367308175252888307555553838142831976253574946727505428432717621951198669182803439122615895905813743520391975625501478106972063003075881216542188463691055689594897225494287549805244801026593655257524944169079863857801300697477730591657637402531151644751972371189039639761268066752214657931385122478533649440463418162725550505069422298607218986333570679856193165036869384346862837863867454483207955410520413952024638286148827782850910265847751829511148670724015375921810400025258539891499951874455446653681277393542122020457327673022522307234593670930074206436588949299897435974761560130334671390121729602469213496986724507608467419161483821317081258636815795534286332001744512844637187238243508028597397114889684637300296136044368912053917850591409965578126623010324210648533232918579230132376074219380683389808855185593919613456138111413981925576742215277254751913");
	private static final BigInteger PRIVATE_EXPONENT = new BigInteger(
			"PRIVATE_EXPONENT_PLACEHOLDER");

	/**
	 * Cached after the first successful load. A failed load leaves it null, so the next getClient
	 * call tries again.
	 */
	private static OAuthClient client;

	/**
	 * Static access only; the class is never instantiated.
	 */
	private OAuthClientService() {

	}

	public static OAuthClient getClient() throws Exception {
		if (client == null) {
			load();
		}
		return client;
	}

	private static void load() throws Exception {
		// the file path can be customized via a system property
		String filePath = System
				.getProperty("com.lanronia.client.extensionfile");
		// An empty property falls back to the default, the same as an unset one.
		if (null == filePath || filePath.isEmpty()) {
			filePath = DEFAULT_FILE_PATH;
		}
		// Resolved through the class loader, so the path is relative to the classpath root, not
		// the file system.
		InputStream in = OAuthClientService.class.getClassLoader()
				.getResourceAsStream(filePath);

		// A null result is reported below as a bad extension file.
		String clientContent = RsaEncryptService.decrypt(in, MODULUS,
				PRIVATE_EXPONENT);
		if (null != clientContent) {
			@SuppressWarnings("unchecked")
			final JSONConverter<OAuthClient> converter = (JSONConverter<OAuthClient>) ConverterRegistry
					.getConverter(OAuthClient.class);

			// The decrypted text is read as UTF-8 JSON holding one client, bare or wrapped under
			// the CLIENT field.
			InputStream readIn = new ByteArrayInputStream(
					clientContent.getBytes("UTF-8"));
			JsonNode content = HttpContentHandlerImpl.UTILS.read(readIn);
			client = (OAuthClient) converter.convert(content);

			// The converter returns null when it rejects the JSON. That case is reported as a
			// creation error, not as a null client.
			if (null == client) {
				throw new Exception("OAUTH Client Creation Error");
			}
		} else {
			throw new Exception("Bad Extension File");
		}

	}

}
