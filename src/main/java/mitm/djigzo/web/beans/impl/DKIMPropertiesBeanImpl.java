package mitm.djigzo.web.beans.impl;

import java.util.Objects;

import mitm.common.properties.HierarchicalPropertiesException;
import mitm.djigzo.web.beans.DKIMPropertiesBean;
import mitm.djigzo.web.beans.UserProperty;
import mitm.djigzo.web.entities.SaveableUserProperties;

public class DKIMPropertiesBeanImpl implements DKIMPropertiesBean
{
	private static final String KEY_IDENTIFIER = "dkim.keyIdentifier";
	private static final String SIGNATURE_TEMPLATE = "dkim.signatureTemplate";
	private static final String SIGNING_ENABLED = "dkim.signingEnabled";

	private final SaveableUserProperties properties;

	private final UserProperty<String> keyIdentifier;
	private final UserProperty<String> signatureTemplate;
	private final UserProperty<Boolean> signingEnabled;

	public DKIMPropertiesBeanImpl(SaveableUserProperties properties)
	{
		this.properties = properties;

		keyIdentifier = new UserProperty<String>(properties.getProperty(KEY_IDENTIFIER),
				properties.getUserProperty(KEY_IDENTIFIER));

		signatureTemplate = new UserProperty<String>(properties.getProperty(SIGNATURE_TEMPLATE),
				properties.getUserProperty(SIGNATURE_TEMPLATE));

		String userSigningEnabled = properties.getUserProperty(SIGNING_ENABLED);

		signingEnabled = new UserProperty<Boolean>(Boolean.valueOf(properties.getProperty(SIGNING_ENABLED)),
				userSigningEnabled != null ? Boolean.valueOf(userSigningEnabled) : null);
	}

	public UserProperty<String> getKeyIdentifier() {
		return keyIdentifier;
	}

	public UserProperty<String> getSignatureTemplate() {
		return signatureTemplate;
	}

	public UserProperty<Boolean> getSigningEnabled() {
		return signingEnabled;
	}

	public void save()
	throws HierarchicalPropertiesException
	{
		store(KEY_IDENTIFIER, keyIdentifier);
		store(SIGNATURE_TEMPLATE, signatureTemplate);
		store(SIGNING_ENABLED, signingEnabled);

		properties.save();
	}

	private void store(String name, UserProperty<?> property) {
		properties.setProperty(name, property.isInherit() ? null : Objects.toString(property.getValue(), null));
	}
}
