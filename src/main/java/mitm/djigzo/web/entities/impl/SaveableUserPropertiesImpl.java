package mitm.djigzo.web.entities.impl;

import java.util.HashMap;
import java.util.Map;

import mitm.djigzo.web.entities.SaveableUserProperties;

public class SaveableUserPropertiesImpl implements SaveableUserProperties
{
	/*
	 * What is stored, shared by every copy of this owner's properties
	 */
	private final Map<String, String> saved;

	private final Map<String, String> values;

	private final SaveableUserProperties parent;

	public SaveableUserPropertiesImpl(Map<String, String> saved, SaveableUserProperties parent)
	{
		this.saved = saved;
		this.parent = parent;

		synchronized (saved) {
			values = new HashMap<String, String>(saved);
		}
	}

	public String getProperty(String name)
	{
		String value = values.get(name);

		return value == null && parent != null ? parent.getProperty(name) : value;
	}

	public String getUserProperty(String name) {
		return values.get(name);
	}

	public void setProperty(String name, String value)
	{
		if (value == null) {
			values.remove(name);
		}
		else {
			values.put(name, value);
		}
	}

	public void save()
	{
		synchronized (saved)
		{
			saved.clear();
			saved.putAll(values);
		}
	}
}
