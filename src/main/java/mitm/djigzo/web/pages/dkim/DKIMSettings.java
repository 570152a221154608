/*
 * Shows and edits the DKIM settings of a user, a domain or the global settings. onActivate
 * resolves the owner from the id and property type in the activation context and wraps its
 * properties in a DKIMPropertiesBean. When a key identifier is configured, it also fetches that
 * key's public key from the DKIM web service. The form edits signing enablement and the signature
 * template: onValidateForm checks the template before onSuccess saves. Further event handlers
 * delete the owner's own key or stream its private key as a download, and getTXTRecord builds the
 * DNS record for a domain. Failures while fetching keys are reported through flash-persisted error
 * fields instead of being thrown.
 */
package mitm.djigzo.web.pages.dkim;

import mitm.application.djigzo.ws.DKIMSignatureTemplateDTO;
import mitm.application.djigzo.ws.DKIMWS;
import mitm.common.mail.EmailAddressUtils;
import mitm.common.properties.HierarchicalPropertiesException;
import mitm.common.util.DomainUtils;
import mitm.common.ws.WebServiceCheckedException;
import mitm.djigzo.web.beans.DKIMPropertiesBean;
import mitm.djigzo.web.beans.impl.DKIMPropertiesBeanImpl;
import mitm.djigzo.web.common.InputStreamFileResponse;
import mitm.djigzo.web.common.PropertyType;
import mitm.djigzo.web.components.property.BooleanPropertyEdit;
import mitm.djigzo.web.components.property.TextPropertyEdit;
import mitm.djigzo.web.entities.Domain;
import mitm.djigzo.web.entities.DomainManager;
import mitm.djigzo.web.entities.GlobalPreferencesManager;
import mitm.djigzo.web.entities.SaveableUserProperties;
import mitm.djigzo.web.entities.User;
import mitm.djigzo.web.entities.UserManager;
import mitm.djigzo.web.pages.Index;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry5.StreamResponse;
import org.apache.tapestry5.annotations.Component;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.corelib.components.Form;
import org.apache.tapestry5.internal.services.LinkFactory;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;

@Secured( {"ROLE_ADMIN"})
public class DKIMSettings 
{
    private static final Logger logger = LoggerFactory.getLogger(DKIMSettings.class);
    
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
        	    
    /*
     * The owner of the properties, e.g. an email address or domain
     */
    @Property(write = false)
    private String id;

    @Property(write = false)
    private PropertyType propertyType;
    
    @Property(write = false)
    private DKIMPropertiesBean dkimProperties;

    // This is null when no key identifier is configured or fetching it failed; getTXTRecord embeds
    // it in the record text.
    @Property(write = false)
    private String publicKey;

    // Flash persistence keeps error and errorMessage across the redirect that follows an event,
    // and drops them once the next render has read them.
    @Property(write = false)    
    @Persist("flash")    
    private boolean error;
    
    @Property(write = false)
    @Persist("flash")    
    private String errorMessage;
    
    // Each editor binds both the value and the inherit flag of one bean property, so a setting can
    // be handed back to the higher level.
    @Component(
    		id = "signingEnabled", 
    		parameters = { 
    				"value = dkimProperties.signingEnabled.value",
    				"checked = dkimProperties.signingEnabled.inherit"}
    )	
	private BooleanPropertyEdit signingEnabled;

    @Component(
    		id = "signatureTemplate", 
    		parameters = { 
    				"value = dkimProperties.signatureTemplate.value",
    				"checked = dkimProperties.signatureTemplate.inherit"}
    )	
	private TextPropertyEdit signatureTemplate;
    
	@InjectComponent
	private Form form;

	// This is set after a successful save, and flash persistence makes it visible to the following
	// render only.
	@Persist("flash")
    @Property(write = false)
    private boolean applied;
	
    @SetupRender
    @Secured( {"ROLE_ADMIN"})
    protected void setupRender()
    {
    }    
    
    @Secured( {"ROLE_ADMIN"})
    protected Object onActivate(Object[] context) 
    throws WebServiceCheckedException, HierarchicalPropertiesException
    {
    	// The context must hold at least the owner id and the property type as strings; otherwise,
    	// or for an unknown type or owner, the browser is sent to Index.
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
    	
    	SaveableUserProperties properties = getProperties();
    	
    	if (properties == null) {
    		return Index.class;
    	}

    	dkimProperties = new DKIMPropertiesBeanImpl(properties);
    	
    	publicKey = null;
    	
    	// getValue can return an identifier in effect through inheritance, unlike the getUserValue
    	// calls used by delete and download.
    	String keyIdentifier = dkimProperties.getKeyIdentifier().getValue();
    	
    	if (StringUtils.isNotEmpty(keyIdentifier))
    	{
        	// A failing lookup only sets the error fields, so the page still renders the rest of
        	// the settings.
        	try {
        		publicKey = dkimWS.getPublicKey(keyIdentifier);
    		} 
        	catch (Exception e) 
        	{
        		logger.error("Error getting public key", e);
        		
        		error = true;
        		errorMessage = "Error getting public key. " + e.getMessage();
    		}
    	}
    			
    	return null;
    }
    
	// Links and form actions carry this pair, so every event request reactivates the page for the
	// same owner.
	protected Object[] onPassivate() {
		return new Object[] {id, propertyType};
	}

	// The same context, for the link to the generate key page.
	public Object[] getOwnerContext() {
		return onPassivate();
	}
    
	protected void onValidateForm()
	throws WebServiceCheckedException 
	{
		// An inherited template is not checked. An own template that the web service cannot parse
		// records an error on that field, and Tapestry then does not fire onSuccess.
		if (!dkimProperties.getSignatureTemplate().isInherit() && 
			(dkimWS.parseSignatureTemplate(dkimProperties.getSignatureTemplate().getValue()) == null)) 
		{
			form.recordError(signatureTemplate.getField(), "Signature template is not valid");
		}		
	}
	
	protected void onSuccess()
	throws HierarchicalPropertiesException
	{
		// The signing flag and template edited by the form reach the owner's properties only
		// through this save.
		dkimProperties.save();
		
		applied = true;
	}
	
	public String getTXTRecord()
	throws WebServiceCheckedException
	{
		String txtRecord = null;
		
		// Only domains get a record, and it stays null if the template cannot be parsed. For
		// example, selector s1, id example.com and public key ABC give s1._domainkey.example.com
		// IN TXT "v=DKIM1; p=ABC".
		if (propertyType == PropertyType.DOMAIN)
		{
			DKIMSignatureTemplateDTO templateDetails = dkimWS.parseSignatureTemplate(
					dkimProperties.getSignatureTemplate().getValue());
			
			if (templateDetails != null)
			{    			    			
		    	txtRecord = templateDetails.getSelector() + "._domainkey." + id + 
		    			" IN TXT \"v=DKIM1; p=" + publicKey + "\"";
			}
		}
		
		return txtRecord;
	}
	
	public boolean isKeyInherited() {
		return dkimProperties.getKeyIdentifier().isInherit();
	}

	public boolean isValidKey()
	throws WebServiceCheckedException
	{
		// The web service is asked about the identifier in effect, which may be inherited.
		return dkimWS.isValidKey(dkimProperties.getKeyIdentifier().getValue());
	}
	
	public void onDeleteKey()
	throws WebServiceCheckedException, HierarchicalPropertiesException
	{
		/* Only remove key if the key is not inherited */
		String keyIdentifier = dkimProperties.getKeyIdentifier().getUserValue();
		
		// getUserValue gives only an identifier set at this level, so an inherited key is left
		// untouched, and an empty value makes the event do nothing.
		if (StringUtils.isNotEmpty(keyIdentifier)) 
		{
			dkimWS.deleteKey(keyIdentifier);

			// Clearing the identifier and restoring inherit lets this owner fall back to whatever
			// key a higher level defines.
			dkimProperties.getKeyIdentifier().setValue(null);
			dkimProperties.getKeyIdentifier().setInherit(true);
			
			dkimProperties.save();
		}
	}

	public StreamResponse onDownloadPrivateKey()
	{
		StreamResponse response = null;
		
		// As with delete, only a key set at this level can be downloaded.
		String keyIdentifier = dkimProperties.getKeyIdentifier().getUserValue();
		
		if (StringUtils.isNotEmpty(keyIdentifier))
		{
			try 
			{
				String pemEncodedPrivateKey = dkimWS.getKey(keyIdentifier);
				
				// An empty key or an error leaves the response null, so Tapestry renders the
				// current page again, where the flash error is shown.
				if (StringUtils.isNotEmpty(pemEncodedPrivateKey))
				{
					// The PEM text is encoded as UTF-8 and sent as a download named dkim.key.pem.
					response = new InputStreamFileResponse(
						IOUtils.toInputStream(pemEncodedPrivateKey, "UTF-8"),
						"application/x-download", "dkim.key.pem");					
				}
			} 
			catch (Exception e) 
			{
				logger.error("error #onDownloadPrivateKey", e);
				
				error = true;
				errorMessage = e.getMessage();
			}
		}

		return response;
	}
	
    private SaveableUserProperties getUserProperties()
    throws WebServiceCheckedException 
    {
    	SaveableUserProperties properties = null;
    	
    	// An invalid address only logs a warning, and the null result, like that for an unknown
    	// user, makes onActivate send the browser to Index.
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
    
    // onActivate calls this only after checking that propertyType is non-null.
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
