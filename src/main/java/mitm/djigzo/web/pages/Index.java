package mitm.djigzo.web.pages;

/*
 * The landing page, where a bad page context leads.
 */
public class Index
{
}
