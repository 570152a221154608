package mitm.djigzo.web.entities;

import mitm.common.properties.HierarchicalPropertiesException;

/*
 * The properties of one owner. A property not set at this level is read from the parent.
 * Changes are kept until save().
 */
public interface SaveableUserProperties
{
	public String getProperty(String name);

	/*
	 * The value set at this level only, or null.
	 */
	public String getUserProperty(String name);

	/*
	 * A null value clears the property at this level.
	 */
	public void setProperty(String name, String value);

	public void save()
	throws HierarchicalPropertiesException;
}
