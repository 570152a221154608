package mitm.djigzo.web.entities;

public interface UserPreferences
{
	/*
	 * The saved properties, read through to the parent's. Each call gives a new copy to edit.
	 */
	public SaveableUserProperties getProperties();
}
