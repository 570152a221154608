package mitm.djigzo.web.entities;

public interface User
{
	public UserPreferences getPreferences();
}
