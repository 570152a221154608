package mitm.djigzo.web.entities.impl;

import java.util.HashMap;
import java.util.Map;

import mitm.djigzo.web.entities.Domain;
import mitm.djigzo.web.entities.SaveableUserProperties;
import mitm.djigzo.web.entities.User;
import mitm.djigzo.web.entities.UserPreferences;

/*
 * The preferences of a user, a domain or the global settings, in memory. A user or domain holds
 * nothing but its preferences here.
 */
public class UserPreferencesImpl implements UserPreferences, User, Domain
{
	private final Map<String, String> saved = new HashMap<String, String>();

	/*
	 * Null for the global preferences
	 */
	private final UserPreferences parent;

	public UserPreferencesImpl(UserPreferences parent) {
		this.parent = parent;
	}

	public SaveableUserProperties getProperties() {
		return new SaveableUserPropertiesImpl(saved, parent == null ? null : parent.getProperties());
	}

	public UserPreferences getPreferences() {
		return this;
	}
}
