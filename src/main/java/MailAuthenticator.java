/*
 * Hands the same fixed account name and password to every mail session that asks for credentials.
 */
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator {
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication("mailer@example.com", "PASSWORD");
	}
}
