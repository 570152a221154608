package mitm.djigzo.web.entities.impl;

import mitm.djigzo.web.entities.GlobalPreferencesManager;
import mitm.djigzo.web.entities.UserPreferences;

public class GlobalPreferencesManagerImpl implements GlobalPreferencesManager
{
	private final UserPreferences preferences = new UserPreferencesImpl(null);

	public UserPreferences getPreferences() {
		return preferences;
	}
}
