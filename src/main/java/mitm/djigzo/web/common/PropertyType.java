package mitm.djigzo.web.common;

/*
 * The owner of the properties that a page edits.
 */
public enum PropertyType
{
	USER, DOMAIN, GLOBAL;

	/*
	 * Reads the name back case-insensitively, or gives null for anything else.
	 */
	public static PropertyType fromString(String name)
	{
		for (PropertyType type : values())
		{
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}

		return null;
	}
}
