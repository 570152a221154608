package mitm.djigzo.web.entities;

public interface GlobalPreferencesManager
{
	public UserPreferences getPreferences();
}
