package mitm.djigzo.web.common;

import java.io.InputStream;

import org.apache.tapestry5.StreamResponse;
import org.apache.tapestry5.services.Response;

/*
 * Sends the stream as an attachment with the given file name.
 */
public class InputStreamFileResponse implements StreamResponse
{
	private final InputStream input;
	private final String contentType;
	private final String fileName;

	public InputStreamFileResponse(InputStream input, String contentType, String fileName)
	{
		this.input = input;
		this.contentType = contentType;
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getStream() {
		return input;
	}

	public void prepareResponse(Response response) {
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
	}
}
