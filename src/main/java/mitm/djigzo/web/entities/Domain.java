package mitm.djigzo.web.entities;

public interface Domain
{
	public UserPreferences getPreferences();
}
