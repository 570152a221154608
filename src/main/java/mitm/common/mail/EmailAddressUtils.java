package mitm.common.mail;

import java.util.regex.Pattern;

public class EmailAddressUtils
{
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[a-z0-9-]+(\\.[a-z0-9-]+)+");

	/*
	 * Returns the trimmed, lower-case address. An invalid address gives null when nullIfInvalid is set.
	 */
	public static String canonicalizeAndValidate(String email, boolean nullIfInvalid)
	{
		String canonical = email == null ? null : email.trim().toLowerCase();

		return (canonical == null || !EMAIL.matcher(canonical).matches()) && nullIfInvalid ? null : canonical;
	}
}
