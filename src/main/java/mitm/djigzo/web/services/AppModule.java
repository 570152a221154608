package mitm.djigzo.web.services;

import mitm.application.djigzo.ws.DKIMWS;
import mitm.application.djigzo.ws.InMemoryDKIMWS;
import mitm.djigzo.web.entities.DomainManager;
import mitm.djigzo.web.entities.GlobalPreferencesManager;
import mitm.djigzo.web.entities.UserManager;
import mitm.djigzo.web.entities.impl.DomainManagerImpl;
import mitm.djigzo.web.entities.impl.GlobalPreferencesManagerImpl;
import mitm.djigzo.web.entities.impl.UserManagerImpl;

import org.apache.tapestry5.ioc.ServiceBinder;

/*
 * The services of the web application, found by Tapestry from the app package.
 */
public class AppModule
{
	public static void bind(ServiceBinder binder)
	{
		binder.bind(UserManager.class, UserManagerImpl.class);
		binder.bind(DomainManager.class, DomainManagerImpl.class);
		binder.bind(GlobalPreferencesManager.class, GlobalPreferencesManagerImpl.class);
		// A stand-in for the gateway back-end, see stubs/
		binder.bind(DKIMWS.class, InMemoryDKIMWS.class);
	}
}
