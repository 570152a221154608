package mitm.djigzo.web.components.property;

import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;

/*
 * Edits a boolean property with its inherit flag.
 */
public class BooleanPropertyEdit
{
	@Parameter(required = true)
	@Property
	private Boolean value;

	/*
	 * The inherit flag
	 */
	@Parameter(required = true)
	@Property
	private boolean checked;
}
