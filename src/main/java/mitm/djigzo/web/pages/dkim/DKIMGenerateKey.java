/*
 * Generates a new DKIM key for a user, a domain or the global settings and records its key
 * identifier in that owner's properties. The activation context carries the owner id and the
 * property type. onActivate resolves them into the matching properties, and sends the browser to
 * Index when either is missing, malformed or unknown. onPassivate writes the same pair back, so
 * the form submission reactivates the page with it. On a valid submit, onSuccess asks the DKIM web
 * service for a key of the chosen length, saves the identifier and redirects to the dkim/settings
 * page for the same owner.
 */
package mitm.djigzo.web.pages.dkim;

import mitm.application.djigzo.ws.DKIMWS;
import mitm.common.dkim.DKIMKeyGenerationParameters;
import mitm.common.mail.EmailAddressUtils;
import mitm.common.properties.HierarchicalPropertiesException;
import mitm.common.util.DomainUtils;
import mitm.common.ws.WebServiceCheckedException;
import mitm.djigzo.web.beans.DKIMPropertiesBean;
import mitm.djigzo.web.beans.impl.DKIMPropertiesBeanImpl;
import mitm.djigzo.web.common.PropertyType;
import mitm.djigzo.web.entities.Domain;
import mitm.djigzo.web.entities.DomainManager;
import mitm.djigzo.web.entities.GlobalPreferencesManager;
import mitm.djigzo.web.entities.SaveableUserProperties;
import mitm.djigzo.web.entities.User;
import mitm.djigzo.web.entities.UserManager;
import mitm.djigzo.web.pages.Index;

import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Select;
import org.apache.tapestry5.internal.services.LinkFactory;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;

@Secured( {"ROLE_ADMIN"})
public class DKIMGenerateKey 
{
    private static final Logger logger = LoggerFactory.getLogger(DKIMGenerateKey.class);
    
    @Inject
    private UserManager userManager;

    @Inject
    private DomainManager domainManager;

    @Inject
    private GlobalPreferencesManager globalPreferencesManager;

    @Inject
    private DKIMWS dkimWS;

	@Inject
	private LinkFactory linkFactory;
        	    
    @Property
    private Integer keyLength;

    /*
     * The owner of the properties, e.g. an email address or domain
     */
    @Property(write = false)
    private String id;

    @Property(write = false)
    private PropertyType propertyType;
    
    @Property(write = false)
    private DKIMPropertiesBean dkimProperties;

    // The select is bound to keyLength with no blank choice and required validation, so onSuccess
    // only runs once a key length has been chosen.
    @Component(
    		id = "keyLength", 
    		parameters = {"value = keyLength", "blankOption = NEVER", "validate = required"}
    )	
	private Select keyLengthField;
    
    @SetupRender
    @Secured( {"ROLE_ADMIN"})
    protected void setupRender()
    {
    	// The default of 2048 is filled in only when no length is set yet, so any value already
    	// present is left alone.
    	if (keyLength == null) {
        	keyLength = 2048;    		
    	}
    }    
    
    @Secured( {"ROLE_ADMIN"})
    protected Object onActivate(Object[] context) 
    throws WebServiceCheckedException, HierarchicalPropertiesException
    {
    	// The context must hold at least the owner id and the property type as strings. Any
    	// shortfall, a non-string entry or an unrecognised type sends the browser to Index instead
    	// of rendering.
    	if (context.length < 2) {
    		return Index.class;
    	}
    	
    	if (!(context[0] instanceof String)) {
    		return Index.class;
    	}
    	
    	id = (String) context[0];
    	
    	if (!(context[1] instanceof String)) {
			return Index.class;
		}
    	
    	propertyType = PropertyType.fromString((String) context[1]);
    	
    	if (propertyType == null) {
    		return Index.class;
    	}
    	
    	// This is null when the id is not a valid address or domain, or names no known user or
    	// domain; with nothing to edit, the page leaves.
    	SaveableUserProperties properties = getProperties();
    	
    	if (properties == null) {
    		return Index.class;
    	}

    	// The bean wraps the resolved owner's properties, and onSuccess later writes the new key
    	// identifier through it.
    	dkimProperties = new DKIMPropertiesBeanImpl(properties);
    	
    	return null;
    }
    
	// Links and form actions of this page carry this pair, so the next request calls onActivate
	// with the same id and type.
	protected Object[] onPassivate() {
		return new Object[] {id, propertyType};
	}
    
	protected Object onSuccess()
	throws HierarchicalPropertiesException, WebServiceCheckedException
	{
    	// For a user or domain the owner id doubles as the key identifier; for example, domain
    	// example.com gets a key stored as 'example.com'.
    	String keyIdentifier = id;
		
    	if (propertyType == PropertyType.GLOBAL) {
    		/* 
    		 * The global properties use the fixed key identifier 'global'
    		 */
    		keyIdentifier = "global";
    	}
    	
    	DKIMKeyGenerationParameters keyGenerationParameters = new DKIMKeyGenerationParameters();
    	keyGenerationParameters.setKeyLength(keyLength);
    	
		dkimWS.generateKey(keyIdentifier, keyGenerationParameters);
		
		// Pointing this owner at the new key and clearing inherit makes the key override one set
		// at a higher level; save persists both changes.
		dkimProperties.getKeyIdentifier().setValue(keyIdentifier);
		dkimProperties.getKeyIdentifier().setInherit(false);
		
		dkimProperties.save();
		
		return getResultPage();
	}
	
	private Object getResultPage()
	{
		// The settings page receives the same id and type as its activation context, so it shows
		// the owner whose key was just generated.
		return linkFactory.createPageRenderLink("dkim/settings", false, new Object[] {id, propertyType});
	}

    private SaveableUserProperties getUserProperties()
    throws WebServiceCheckedException 
    {
    	SaveableUserProperties properties = null;
    	
    	// An invalid address only logs a warning, and the null result makes onActivate send the
    	// browser to Index, just as an unknown user does.
    	String email = EmailAddressUtils.canonicalizeAndValidate(id, true);
    	
		if (email != null)
		{
			User user = userManager.getUser(email, false);
			
			if (user != null) {
				properties = user.getPreferences().getProperties();
			}
		}
		else {
			logger.warn("email {} is not a valid email address", id);
		}
        
        return properties;
    }

    private SaveableUserProperties getDomainProperties()
    throws WebServiceCheckedException 
    {
    	SaveableUserProperties properties = null;
    	    	
        // An invalid domain name only logs a warning, and the null result, like that for an
        // unknown domain, sends onActivate to Index.
        String domainName = DomainUtils.canonicalizeAndValidate(id, DomainUtils.DomainType.WILD_CARD);
        
        if (domainName != null)
        {
            Domain domain = domainManager.getDomain(domainName);
            
            if (domain != null) {
            	properties = domain.getPreferences().getProperties();
            }
        }
        else {
        	logger.warn("domain {} is not a valid domain", id);
        }
    	
        return properties;
    }
    
    private SaveableUserProperties getGlobalProperties()
    throws WebServiceCheckedException 
    {
        return globalPreferencesManager.getPreferences().getProperties();
    }
    
    // onActivate only calls this after checking that propertyType is non-null, so the switch never
    // sees null here.
    private SaveableUserProperties getProperties()
    throws WebServiceCheckedException 
    {
    	SaveableUserProperties properties;
    	
    	/* Depending on the property type the user, domain or global properties 
    	 * are retrieved and edited.
    	 */
    	switch(propertyType)
    	{
    		case USER  : properties = getUserProperties(); break;
    		case DOMAIN: properties = getDomainProperties(); break;
    		case GLOBAL: properties = getGlobalProperties(); break;
    		default: throw new IllegalArgumentException("Unknown PropertyType " + propertyType);
    	}
    	
    	return properties;
    }
        
    // Maps the owner type to a menu name; the result is null before activation has set
    // propertyType.
    public String getActiveMenu() 
    {
    	String menuName = null;
    	
    	if (propertyType != null) 
    	{
	    	switch(propertyType)
	    	{
	    		case USER  : menuName = "Users"; break;
	    		case DOMAIN: menuName = "Domains"; break;
	    		case GLOBAL: menuName = "Settings"; break;
	    		default: break;
	    	}
    	}
    	
    	return menuName;
    }
    
    public boolean isUserPropertyType() {
    	return propertyType == PropertyType.USER;
    }
    
    public boolean isDomainPropertyType() {
    	return propertyType == PropertyType.DOMAIN;
    }
    
    public boolean isGlobalPropertyType() {
    	return propertyType == PropertyType.GLOBAL;
    }
}
