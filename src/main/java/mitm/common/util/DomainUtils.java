package mitm.common.util;

import java.util.regex.Pattern;

public class DomainUtils
{
	public enum DomainType {WILD_CARD}

	private static final Pattern WILD_CARD_DOMAIN = Pattern.compile("(\\*\\.)?([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)*[a-z0-9]([a-z0-9-]*[a-z0-9])?");

	/*
	 * Returns the trimmed, lower-case domain, which may start with *., or null when it is not valid.
	 */
	public static String canonicalizeAndValidate(String domain, DomainType domainType)
	{
		String canonical = domain == null ? null : domain.trim().toLowerCase();

		return canonical != null && WILD_CARD_DOMAIN.matcher(canonical).matches() ? canonical : null;
	}
}
