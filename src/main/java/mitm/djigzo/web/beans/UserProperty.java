package mitm.djigzo.web.beans;

/*
 * One property of an owner: the effective value, which may be the parent's, the value set at this
 * level, and whether the parent's value applies.
 */
public class UserProperty<T>
{
	private final T userValue;

	private T value;

	private boolean inherit;

	public UserProperty(T value, T userValue)
	{
		this.value = value;
		this.userValue = userValue;

		inherit = userValue == null;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public T getUserValue() {
		return userValue;
	}

	public boolean isInherit() {
		return inherit;
	}

	public void setInherit(boolean inherit) {
		this.inherit = inherit;
	}
}
