package mitm.application.djigzo.ws;

import mitm.common.dkim.DKIMKeyGenerationParameters;
import mitm.common.ws.WebServiceCheckedException;

/**
 * The gateway's DKIM key store, with keys kept by key identifier.
 */
public interface DKIMWS
{
	public void generateKey(String keyIdentifier, DKIMKeyGenerationParameters parameters)
	throws WebServiceCheckedException;

	/*
	 * The base64 encoded public key, as published in DNS (p=).
	 */
	public String getPublicKey(String keyIdentifier)
	throws WebServiceCheckedException;

	/*
	 * The PEM encoded private key.
	 */
	public String getKey(String keyIdentifier)
	throws WebServiceCheckedException;

	public boolean isValidKey(String keyIdentifier)
	throws WebServiceCheckedException;

	public void deleteKey(String keyIdentifier)
	throws WebServiceCheckedException;

	/*
	 * Returns null when the template is not valid.
	 */
	public DKIMSignatureTemplateDTO parseSignatureTemplate(String template)
	throws WebServiceCheckedException;
}
