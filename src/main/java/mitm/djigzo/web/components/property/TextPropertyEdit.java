package mitm.djigzo.web.components.property;

import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.corelib.components.TextField;

/*
 * Edits a text property with its inherit flag.
 */
public class TextPropertyEdit
{
	@Parameter(required = true)
	@Property
	private String value;

	/*
	 * The inherit flag
	 */
	@Parameter(required = true)
	@Property
	private boolean checked;

	@InjectComponent
	private TextField field;

	public TextField getField() {
		return field;
	}
}
