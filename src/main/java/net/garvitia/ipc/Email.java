/*
 * Immutable holder for one message: the constructor sets five final strings and the getters only
 * return them, so EmailHandler reads exactly what the caller passed, with no defaults filled in.
 */
package net.garvitia.ipc;

/** A plain-text mail for EmailHandler; cc and bcc are comma-separated lists, empty when unused. */
public class Email {
	private final String to, cc, bcc, subject, content;

	public Email(String to, String cc, String bcc, String subject, String content) {
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.subject = subject;
		this.content = content;
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}
}
