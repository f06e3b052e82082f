/*
 * Drives the Instruction tab and its feedback mail through the running app, and checks
 * EmailHandler on its own. Pages inside the tab are child activities, so every step reads the
 * current one again through screen(). Sent mail is checked on Host.mail, the mail server the tests
 * send to.
 */
package net.garvitia.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import net.garvitia.ipc.EmailHandler.EMAILHANDLER_ERROR;

public class InstructionTest extends AppTestBase {
	/**
	 * The tab's pages swap inside the group's LocalActivityManager, so a reference kept across a
	 * click may point to a page no longer shown.
	 */
	private Activity screen() {
		return ((InstrucationGroups) tab()).getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void instructionOpensDetailAndFeedbackAndEachReturnComesBack() {
		start();
		click(main, R.id.tabInstruction);
		assertTrue(screen() instanceof Instruction);
		// Each Return must land back on Instruction, not on the list tab or the previous detail
		// page.
		click(screen(), R.id.btnDetail);
		assertTrue(screen() instanceof IpCameraDetail);
		click(screen(), R.id.btnReturn);
		assertTrue(screen() instanceof Instruction);
		click(screen(), R.id.btnFeedback);
		assertTrue(screen() instanceof BugFeedback);
		click(screen(), R.id.btnReturn);
		assertTrue(screen() instanceof Instruction);
	}

	/**
	 * The toast can come after the click returns, so this polls for it. Resetting the toast record
	 * afterwards makes the next call wait for a new toast instead of matching this one.
	 */
	private void send(String toast) throws Exception {
		click(screen(), R.id.btnSend);
		until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	@Test
	public void feedbackIsMailedAndItsErrorsShown() throws Exception {
		start();
		click(main, R.id.tabInstruction);
		click(screen(), R.id.btnFeedback);
		// With the content box still empty, the toast shows the EMAILHANDLER_ERROR name itself,
		// and nothing reaches the server.
		send("Content_Null_Error");
		assertEquals(0, Host.mail.getReceivedMessages().length);

		((EditText) screen().findViewById(R.id.content)).setText("The picture freezes \u753b\u9762");
		// The content mixes ASCII with non-ASCII text, so the body check below also covers its
		// encoding.
		send(app.getString(R.string.feedback_sent));
		MimeMessage[] mails = Host.mail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("feedback@mail.example", mails[0].getRecipients(Message.RecipientType.TO)[0].toString().replaceAll(".*<|>", ""));
		assertTrue(mails[0].getFrom()[0].toString().contains("mailsender@mail.example"));
		assertTrue(mails[0].getContentType().startsWith("text/plain"));
		assertEquals("The picture freezes \u753b\u9762", mails[0].getContent().toString().trim());

		// With the server stopped the send itself fails, and the screen is expected to show
		// "failure".
		Host.mail.stop();
		send("failure");
	}

	@Test
	public void sendChecksAddressesAndContent() throws Exception {
		EmailHandler handler = new EmailHandler();
		assertEquals(EMAILHANDLER_ERROR.To_Address_Error, handler.send(new Email(null, "", "", "s", "c")));
		assertEquals(EMAILHANDLER_ERROR.To_Address_Error, handler.send(new Email("nobody", "", "", "s", "c")));
		assertEquals(EMAILHANDLER_ERROR.Cc_Address_Error, handler.send(new Email("a@b.example", "c@d.example,bad", "", "s", "c")));
		assertEquals(EMAILHANDLER_ERROR.Bcc_Address_Error, handler.send(new Email("a@b.example", "", "e@f.example,bad", "s", "c")));
		assertEquals(EMAILHANDLER_ERROR.Content_Null_Error, handler.send(new Email("a@b.example", "", "", "s", "")));
		// None of the rejected mails may reach the server.
		assertEquals(0, Host.mail.getReceivedMessages().length);
		assertEquals(EMAILHANDLER_ERROR.ok, handler.send(new Email("a@b.example", "c@d.example,e@f.example", "g@h.example", "s", "c")));
		// One send to four addresses (one To, two Cc, one Bcc) leaves four received messages, one
		// per recipient.
		assertEquals(4, Host.mail.getReceivedMessages().length);
		// Both Cc addresses stay in the header, while the Bcc address is not among the Cc
		// recipients.
		assertEquals(2, Host.mail.getReceivedMessages()[0].getRecipients(Message.RecipientType.CC).length);
	}
}
