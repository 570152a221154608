package mitm.djigzo.web.entities;

public interface DomainManager
{
	/*
	 * The domain with this canonical name, or null when there is none.
	 */
	public Domain getDomain(String domain);
}
