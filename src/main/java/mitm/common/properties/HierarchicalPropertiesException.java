package mitm.common.properties;

public class HierarchicalPropertiesException extends Exception
{
	private static final long serialVersionUID = 1L;
}
