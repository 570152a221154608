package mitm.djigzo.web.entities.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mitm.djigzo.web.entities.Domain;
import mitm.djigzo.web.entities.DomainManager;
import mitm.djigzo.web.entities.GlobalPreferencesManager;
import mitm.djigzo.web.entities.User;
import mitm.djigzo.web.entities.UserManager;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry5.services.Context;

/*
 * The users of the data file. A user's parent is the domain of its address when that domain
 * exists, else the global settings.
 */
public class UserManagerImpl implements UserManager
{
	private final Map<String, User> users = new HashMap<String, User>();

	public UserManagerImpl(Context context, DomainManager domainManager,
			GlobalPreferencesManager globalPreferencesManager)
	throws IOException
	{
		for (String owner : DomainManagerImpl.readOwners(context))
		{
			if (owner.contains("@"))
			{
				Domain domain = domainManager.getDomain(StringUtils.substringAfter(owner, "@"));

				users.put(owner, new UserPreferencesImpl(domain != null ? domain.getPreferences() :
					globalPreferencesManager.getPreferences()));
			}
		}
	}

	public User getUser(String email, boolean create) {
		return users.get(email);
	}
}
