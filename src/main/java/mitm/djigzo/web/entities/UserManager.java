package mitm.djigzo.web.entities;

public interface UserManager
{
	/*
	 * The user with this canonical address, or null when there is none. The users are fixed at
	 * start, so none is created here, whatever create says.
	 */
	public User getUser(String email, boolean create);
}
