package mitm.djigzo.web.beans;

import mitm.common.properties.HierarchicalPropertiesException;

public interface DKIMPropertiesBean
{
	public UserProperty<String> getKeyIdentifier();

	public UserProperty<String> getSignatureTemplate();

	public UserProperty<Boolean> getSigningEnabled();

	/*
	 * Stores each value at this level, or clears it where inherit is set, and saves the properties.
	 */
	public void save()
	throws HierarchicalPropertiesException;
}
