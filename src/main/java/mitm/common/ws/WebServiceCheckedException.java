package mitm.common.ws;

public class WebServiceCheckedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WebServiceCheckedException(String message) {
		super(message);
	}

	public WebServiceCheckedException(Throwable cause) {
		super(cause);
	}
}
