package mitm.djigzo.web;

import static mitm.common.util.DomainUtils.DomainType.WILD_CARD;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import mitm.application.djigzo.ws.DKIMWS;
import mitm.common.mail.EmailAddressUtils;
import mitm.common.util.DomainUtils;
import mitm.djigzo.web.beans.DKIMPropertiesBean;
import mitm.djigzo.web.beans.impl.DKIMPropertiesBeanImpl;
import mitm.djigzo.web.common.PropertyType;
import mitm.djigzo.web.entities.DomainManager;
import mitm.djigzo.web.entities.GlobalPreferencesManager;
import mitm.djigzo.web.entities.SaveableUserProperties;
import mitm.djigzo.web.entities.UserManager;

import org.apache.tapestry5.dom.Document;
import org.apache.tapestry5.internal.services.ComponentEventTarget;
import org.apache.tapestry5.internal.services.ComponentInvocationImpl;
import org.apache.tapestry5.internal.services.InvocationTarget;
import org.apache.tapestry5.internal.services.PageRenderTarget;
import org.apache.tapestry5.internal.test.TestableResponse;
import org.apache.tapestry5.services.ContextPathEncoder;
import org.apache.tapestry5.test.PageTester;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * The DKIM pages through the real AppModule, entities, data file and the DKIMWS stand-in.
 */
public class DKIMPagesTest
{
	private static final Map<String, String> headers = new HashMap<String, String>();
	private static final ByteArrayOutputStream download = new ByteArrayOutputStream();

	/*
	 * The test response can't stream: capture the download instead
	 */
	public static class DownloadModule
	{
		public static TestableResponse decorateTestableResponse(final TestableResponse delegate)
		{
			return (TestableResponse) Proxy.newProxyInstance(TestableResponse.class.getClassLoader(),
					new Class[] {TestableResponse.class}, (proxy, method, args) ->
					method.getName().equals("setHeader") ? headers.put((String) args[0], (String) args[1]) :
					method.getName().equals("getOutputStream") ? download : method.invoke(delegate, args));
		}
	}

	private PageTester tester;
	private DKIMWS dkimWS;

	@Before
	public void setUp()
	{
		tester = new PageTester("mitm.djigzo.web", "app", "src/main/webapp", DownloadModule.class);
		dkimWS = tester.getService(DKIMWS.class);
	}

	@After
	public void tearDown() {
		tester.shutdown();
	}

	private Document invoke(InvocationTarget target, String id, String type)
	{
		return tester.invoke(new ComponentInvocationImpl(tester.getService(ContextPathEncoder.class),
				target, null, new Object[] {id, type}, false));
	}

	private Document render(String page, String id, String type) {
		return invoke(new PageRenderTarget(page), id, type);
	}

	/*
	 * PageTester can't click a page's own event link: invoke the event as the link does
	 */
	private Document settingsEvent(String event, String id, String type) {
		return invoke(new ComponentEventTarget(event, "dkim/settings", ""), id, type);
	}

	private Document submit(String page, String id, String type, String... fields)
	{
		Map<String, String> values = new HashMap<String, String>();

		for (int i = 0; i < fields.length; i += 2) {
			values.put(fields[i], fields[i + 1]);
		}

		return tester.submitForm(render(page, id, type).getElementById("form"), values);
	}

	private Document generate(String id, String type) {
		return submit("dkim/generatekey", id, type, "keyLength", "1024");
	}

	private Document saveTemplate(String id, String type, String template) {
		return submit("dkim/settings", id, type, "field_0", template, "field", "on");
	}

	private SaveableUserProperties domain() {
		return tester.getService(DomainManager.class).getDomain("example.com").getPreferences().getProperties();
	}

	private SaveableUserProperties user(String email) {
		return tester.getService(UserManager.class).getUser(email, false).getPreferences().getProperties();
	}

	private String text(Document document, String id) {
		return document.getElementById(id).getChildMarkup();
	}

	@Test
	public void viewShowsDomainTXTRecord()
	throws Exception
	{
		generate("example.com", "DOMAIN");
		saveTemplate("example.com", "DOMAIN", "v=1; s=s1; d=example.com");

		assertEquals("s1._domainkey.example.com IN TXT \"v=DKIM1; p=" + dkimWS.getPublicKey("example.com") +
				"\"", text(render("dkim/settings", "example.com", "DOMAIN"), "txtRecord"));
	}

	@Test
	public void viewShowsFailedPublicKeyLookup()
	throws Exception
	{
		generate("example.com", "DOMAIN");
		dkimWS.deleteKey("example.com");

		Document page = render("dkim/settings", "example.com", "DOMAIN");

		assertTrue(page.toString().contains("Error getting public key. No key with identifier example.com"));
		assertEquals("", text(page, "publicKey"));
	}

	@Test
	public void saveStoresValidTemplateAndRefusesInvalid()
	{
		assertTrue(saveTemplate("example.com", "DOMAIN", "s=s1").toString().contains("Settings applied"));
		assertEquals("s=s1", domain().getUserProperty("dkim.signatureTemplate"));
		assertEquals("true", domain().getUserProperty("dkim.signingEnabled"));

		assertTrue(saveTemplate("example.com", "DOMAIN", "d=example.com").toString().contains(
				"Signature template is not valid"));
		assertEquals("s=s1", domain().getUserProperty("dkim.signatureTemplate"));
	}

	@Test
	public void generateStoresKeyUnderOwnerAndReturnsToSettings()
	throws Exception
	{
		assertTrue(render("dkim/generatekey", "global", "GLOBAL").toString().contains(
				"<option selected=\"selected\" value=\"2048\">"));

		Document page = generate("global", "GLOBAL");

		assertTrue(page.toString().contains("<h1>Global DKIM settings</h1>"));
		assertEquals(dkimWS.getPublicKey("global"), text(page, "publicKey"));
		assertEquals("global", tester.getService(GlobalPreferencesManager.class).getPreferences().getProperties()
				.getUserProperty("dkim.keyIdentifier"));

		generate("test@example.com", "USER");

		assertEquals("test@example.com", user("test@example.com").getUserProperty("dkim.keyIdentifier"));
		assertTrue(dkimWS.isValidKey("test@example.com"));
	}

	@Test
	public void deleteKeyFallsBackToInheritedKey()
	throws Exception
	{
		generate("example.com", "DOMAIN");

		generate("test@example.com", "USER");

		Document page = settingsEvent("deleteKey", "test@example.com", "USER");

		assertFalse(dkimWS.isValidKey("test@example.com"));
		assertEquals("example.com", user("test@example.com").getProperty("dkim.keyIdentifier"));
		assertEquals(dkimWS.getPublicKey("example.com"), text(page, "publicKey"));
	}

	@Test
	public void downloadPrivateKey()
	throws Exception
	{
		generate("example.com", "DOMAIN");

		try {
			settingsEvent("downloadPrivateKey", "example.com", "DOMAIN");
			fail();
		}
		catch (RuntimeException e) {
			// The test response never reports itself committed, so Tapestry's check after streaming fails
		}

		assertEquals("attachment; filename=\"dkim.key.pem\"", headers.get("Content-Disposition"));
		assertEquals(dkimWS.getKey("example.com"), download.toString("UTF-8"));
	}

	@Test
	public void badContextLandsOnIndex()
	{
		String[][] contexts = {{"example.com", null}, {"example.com", "OWNER"}, {"bad@", "USER"},
				{"nobody@example.com", "USER"}, {"-bad.com", "DOMAIN"}, {"unknown.com", "DOMAIN"}};

		for (String[] context : contexts)
		{
			assertTrue(render("dkim/settings", context[0], context[1]).toString().contains("DKIM administration"));
			assertTrue(render("dkim/generatekey", context[0], context[1]).toString().contains("DKIM administration"));
		}
	}

	@Test
	public void userReadsThroughToDomainThenGlobal()
	throws Exception
	{
		SaveableUserProperties global = tester.getService(GlobalPreferencesManager.class).getPreferences()
				.getProperties();

		global.setProperty("name", "global");
		assertNull(user("test@example.com").getProperty("name"));

		global.save();
		assertEquals("global", user("test@example.com").getProperty("name"));
		assertEquals("global", user("other@example.org").getProperty("name"));

		SaveableUserProperties domain = domain();
		domain.setProperty("name", "domain");
		domain.save();
		assertEquals("domain", user("test@example.com").getProperty("name"));
		assertEquals("global", user("other@example.org").getProperty("name"));
	}

	@Test
	public void saveClearsInheritedValues()
	throws Exception
	{
		DKIMPropertiesBean bean = new DKIMPropertiesBeanImpl(domain());
		bean.getSignatureTemplate().setValue("s=s1");
		bean.getSignatureTemplate().setInherit(false);
		bean.save();

		bean = new DKIMPropertiesBeanImpl(domain());
		assertEquals("s=s1", bean.getSignatureTemplate().getUserValue());

		bean.getSignatureTemplate().setInherit(true);
		bean.save();
		assertNull(domain().getUserProperty("dkim.signatureTemplate"));
	}

	@Test
	public void propertyTypeFromString()
	{
		assertEquals(PropertyType.USER, PropertyType.fromString("USER"));
		assertEquals(PropertyType.DOMAIN, PropertyType.fromString("domain"));
		assertNull(PropertyType.fromString("owner"));
	}

	@Test
	public void canonicalizeAndValidate()
	{
		assertEquals("test@example.com", EmailAddressUtils.canonicalizeAndValidate(" Test@Example.COM ", true));
		assertNull(EmailAddressUtils.canonicalizeAndValidate("test@", true));
		assertNull(EmailAddressUtils.canonicalizeAndValidate("test", true));

		assertEquals("*.example.com", DomainUtils.canonicalizeAndValidate(" *.Example.com", WILD_CARD));
		assertNull(DomainUtils.canonicalizeAndValidate("example..com", WILD_CARD));
		assertNull(DomainUtils.canonicalizeAndValidate("a.*.com", WILD_CARD));
	}
}
