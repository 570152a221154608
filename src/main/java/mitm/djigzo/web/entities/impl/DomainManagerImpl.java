package mitm.djigzo.web.entities.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mitm.djigzo.web.entities.Domain;
import mitm.djigzo.web.entities.DomainManager;
import mitm.djigzo.web.entities.GlobalPreferencesManager;

import org.apache.commons.io.IOUtils;
import org.apache.tapestry5.services.Context;

/*
 * The domains of the data file, whose parent is the global settings.
 */
public class DomainManagerImpl implements DomainManager
{
	/*
	 * The users and domains that exist, one email address or domain a line
	 */
	private static final String OWNERS = "/WEB-INF/owners.txt";

	private final Map<String, Domain> domains = new HashMap<String, Domain>();

	public DomainManagerImpl(Context context, GlobalPreferencesManager globalPreferencesManager)
	throws IOException
	{
		for (String owner : readOwners(context))
		{
			if (!owner.contains("@")) {
				domains.put(owner, new UserPreferencesImpl(globalPreferencesManager.getPreferences()));
			}
		}
	}

	static List<String> readOwners(Context context)
	throws IOException
	{
		InputStream input = context.getResource(OWNERS).openStream();

		try {
			return IOUtils.readLines(input, "UTF-8");
		}
		finally {
			input.close();
		}
	}

	public Domain getDomain(String domain) {
		return domains.get(domain);
	}
}
