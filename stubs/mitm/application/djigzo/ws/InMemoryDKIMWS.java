/*
 * Stand-in for the gateway back-end that serves DKIMWS, which can't be had here: RSA keys from the
 * JDK, kept in memory for the life of the application.
 */
package mitm.application.djigzo.ws;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mitm.common.dkim.DKIMKeyGenerationParameters;
import mitm.common.ws.WebServiceCheckedException;

import org.apache.commons.lang.StringUtils;

public class InMemoryDKIMWS implements DKIMWS
{
	private final Map<String, KeyPair> keys = Collections.synchronizedMap(new HashMap<String, KeyPair>());

	public void generateKey(String keyIdentifier, DKIMKeyGenerationParameters parameters)
	throws WebServiceCheckedException
	{
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");

			generator.initialize(parameters.getKeyLength());

			keys.put(keyIdentifier, generator.generateKeyPair());
		}
		catch (GeneralSecurityException e) {
			throw new WebServiceCheckedException(e);
		}
	}

	private KeyPair getKeyPair(String keyIdentifier)
	throws WebServiceCheckedException
	{
		KeyPair keyPair = keys.get(keyIdentifier);

		if (keyPair == null) {
			throw new WebServiceCheckedException("No key with identifier " + keyIdentifier);
		}

		return keyPair;
	}

	public String getPublicKey(String keyIdentifier)
	throws WebServiceCheckedException
	{
		return Base64.getEncoder().encodeToString(getKeyPair(keyIdentifier).getPublic().getEncoded());
	}

	public String getKey(String keyIdentifier)
	throws WebServiceCheckedException
	{
		return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(
				getKeyPair(keyIdentifier).getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
	}

	public boolean isValidKey(String keyIdentifier) {
		return keys.containsKey(keyIdentifier);
	}

	public void deleteKey(String keyIdentifier)
	throws WebServiceCheckedException
	{
		getKeyPair(keyIdentifier);

		keys.remove(keyIdentifier);
	}

	/*
	 * The template is tag=value parts split on ';'. It is invalid when it is empty, a part lacks '=',
	 * or there is no s tag, whose value is the selector.
	 */
	public DKIMSignatureTemplateDTO parseSignatureTemplate(String template)
	{
		String selector = null;

		for (String part : StringUtils.split(StringUtils.defaultString(template), ';'))
		{
			if (StringUtils.isBlank(part)) {
				continue;
			}

			if (!part.contains("=")) {
				return null;
			}

			if (StringUtils.substringBefore(part, "=").trim().equals("s")) {
				selector = StringUtils.substringAfter(part, "=").trim();
			}
		}

		return StringUtils.isEmpty(selector) ? null : new DKIMSignatureTemplateDTO(selector);
	}
}
