/*
 * Unit tests for the grantor, delete and information ticket validators. Each test feeds a
 * hand-written CAS response through the SAX handler that the validator's newHandler creates, then
 * reads the validator's getters to check the success flag, the parsed values and the error code
 * and message. The same validator object is reused across several responses, each with a fresh
 * handler. One test checks that validate throws IllegalStateException when a validator is only
 * partly set up. Another checks how a KeepGrantorAliveReceipt built from a successful validator
 * reports expiry over time.
 */
package com.pelvevia.ideosso.cas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TicketValidatorsTest {

	/** Parses a response the way the validators do. */
	private static void parse(DefaultHandler handler, String xml) throws Exception {
		// The responses below use the cas: prefix without ever declaring it, so namespace
		// processing is switched off and the handler sees raw qualified names such as
		// cas:expireTicket.
		XMLReader r = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		r.setFeature("http://xml.org/sax/features/namespaces", false);
		r.setContentHandler(handler);
		r.parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void keepGrantorAliveSuccessAndFailure() throws Exception {
		ExpireGrantorTicketValidator v = new ExpireGrantorTicketValidator();
		// The tolerance is padded with spaces yet 30000 is expected, so the handler trims element
		// text before reading the number.
		parse(v.newHandler(), "<cas:serviceResponse><cas:keepGrantorAliveSuccess>"
				+ "<cas:keepGrantorAliveTolerance> 30000 </cas:keepGrantorAliveTolerance>"
				+ "<cas:expireTicket>ET-1</cas:expireTicket></cas:keepGrantorAliveSuccess></cas:serviceResponse>");
		assertTrue(v.isSuccessful());
		assertEquals(30000, v.getKeepGrantorAliveTolerance());
		assertEquals("ET-1", v.getExpireTicket());

		// A non-numeric tolerance does not fail the parse; the validator then reports a tolerance
		// of 0.
		parse(v.newHandler(), "<cas:serviceResponse><cas:keepGrantorAliveSuccess>"
				+ "<cas:keepGrantorAliveTolerance>soon</cas:keepGrantorAliveTolerance>"
				+ "<cas:expireTicket>ET-2</cas:expireTicket></cas:keepGrantorAliveSuccess></cas:serviceResponse>");
		assertEquals(0, v.getKeepGrantorAliveTolerance());

		// In a failure, the code comes from the code attribute and the message from the element
		// text, trimmed of its spaces.
		parse(v.newHandler(), "<cas:serviceResponse><cas:keepGrantorAliveFailure code='INVALID_TICKET'>"
				+ " ticket ended </cas:keepGrantorAliveFailure></cas:serviceResponse>");
		assertFalse(v.isSuccessful());
		assertEquals("INVALID_TICKET", v.getErrorCode());
		assertEquals("ticket ended", v.getErrorMessage());
	}

	@Test
	public void deleteGrantorResponses() throws Exception {
		DeleteGrantorTicketValidator v = new DeleteGrantorTicketValidator();
		parse(v.newHandler(), "<cas:serviceResponse><cas:deleteGrantorSuccess/></cas:serviceResponse>");
		assertTrue(v.isSuccessful());
		parse(v.newHandler(), "<cas:serviceResponse><cas:deleteGrantorFailure code='INVALID_TICKET'>no</cas:deleteGrantorFailure></cas:serviceResponse>");
		assertFalse(v.isSuccessful());
		assertEquals("INVALID_TICKET", v.getErrorCode());
		// A serviceResponse whose child is neither a success nor a failure must make the handler
		// throw SAXException.
		try {
			parse(v.newHandler(), "<cas:serviceResponse><cas:other/></cas:serviceResponse>");
			fail("neither success nor failure");
		} catch (SAXException expected) {
		}
	}

	@Test
	public void informationPropertiesWithOneOrSeveralValues() throws Exception {
		InformationTicketValidator v = new InformationTicketValidator();
		// A property given as plain text holds one String. A property given as several cas:value
		// children holds a Set, so the order of the two mails is not checked.
		parse(v.newHandler(), "<cas:serviceResponse><cas:informationSuccess><cas:userInformation>"
				+ "<cas:property name='firstname'> Jean </cas:property>"
				+ "<cas:property name='Personne.mail'><cas:value>a@x</cas:value><cas:value>b@x</cas:value></cas:property>"
				+ "</cas:userInformation></cas:informationSuccess></cas:serviceResponse>");
		assertTrue(v.isSuccessful());
		assertEquals("Jean", v.getUserInformations().get("firstname"));
		assertEquals(new HashSet<String>(Arrays.asList("a@x", "b@x")), v.getUserInformations().get("Personne.mail"));

		parse(v.newHandler(), "<cas:serviceResponse><cas:informationFailure code='INVALID_USER'>who</cas:informationFailure></cas:serviceResponse>");
		assertFalse(v.isSuccessful());
		assertEquals("INVALID_USER", v.getErrorCode());
	}

	@Test
	public void validateNeedsUrlAndTicket() throws Exception {
		DeleteGrantorTicketValidator delete = new DeleteGrantorTicketValidator();
		delete.setCasDeleteGrantorUrl("https://localhost/deleteGrantor");
		ExpireGrantorTicketValidator expire = new ExpireGrantorTicketValidator();
		expire.setExpireTicket("ET-1");
		InformationTicketValidator information = new InformationTicketValidator();
		information.setCasInformationUrl("https://localhost/userInformation");
		information.setProxyTicket("PT-1");
		// validate is called by reflection because the three validators share no common type here.
		// Its IllegalStateException arrives wrapped in InvocationTargetException, and none of the
		// three configurations may pass.
		for (Object v : new Object[] {delete, expire, information}) {
			try {
				v.getClass().getMethod("validate").invoke(v);
				fail(v.getClass().getSimpleName());
			} catch (java.lang.reflect.InvocationTargetException e) {
				assertTrue(e.getCause() instanceof IllegalStateException);
			}
		}
	}

	@Test
	public void keepGrantorAliveReceiptExpiresAfterToleranceByCalls() throws Exception {
		ExpireGrantorTicketValidator v = new ExpireGrantorTicketValidator();
		v.setCasKeepGrantorAliveUrl("https://localhost/keepGrantorAlive");
		v.setExpireTicket("ET-1");
		// The tolerance is in milliseconds here: 600. After 250 ms, isExpire(3) has turned true
		// but isExpire(1) has not, so a larger argument makes the receipt expire sooner, as 600/3
		// = 200 ms against 600 ms would.
		v.setKeepGrantorAliveTolerance(600);
		v.setSuccessful(true);
		KeepGrantorAliveReceipt receipt = KeepGrantorAliveReceipt.getKeepGrantorAliveReceipt(v);
		assertFalse(receipt.isExpire(3));
		Thread.sleep(250);
		assertTrue(receipt.isExpire(3));
		assertFalse(receipt.isExpire(1));
	}
}
