package mitm.common.dkim;

public class DKIMKeyGenerationParameters
{
	private int keyLength;

	public int getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}
}
