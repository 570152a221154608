package mitm.application.djigzo.ws;

public class DKIMSignatureTemplateDTO
{
	private final String selector;

	public DKIMSignatureTemplateDTO(String selector) {
		this.selector = selector;
	}

	public String getSelector() {
		return selector;
	}
}
