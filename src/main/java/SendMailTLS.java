/*
 * Sends alert emails over authenticated SMTP; the one-argument form fills in a fixed subject and
 * an explanatory body prefix, then calls the full form.
 */
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMailTLS {
	/**
	 * SMTP host used for every alert; the port is set separately as 587.
	 */
	public static final String MAIL_HOST = "smtp.mail.example";

    public static void mail(String errormessage) {
    	mail("Help - Sikuli Duke", "An exception occurred and I don't know what to do... \n"+errormessage);
    }
    
    
    /**
     * Sends the alert over SMTP with STARTTLS on port 587, from and to MailAuthenticator's account.
     * A mail that can't be sent is only printed.
     */
     public static void mail(String subject, String errormessage) {
    	MailAuthenticator auth = new MailAuthenticator();
    	Properties props = new Properties();
    	props.put("mail.smtp.auth", "true");
    	props.put("mail.smtp.starttls.enable", "true");
    	props.put("mail.smtp.host", MAIL_HOST);
    	props.put("mail.smtp.port", "587");
    	try {
    		// The authenticator's user name serves as both sender and sole recipient, so alerts go
    		// to the mailing account itself.
    		String account = auth.getPasswordAuthentication().getUserName();
    		// Passing the authenticator to the session lets Transport.send log in with it.
    		Message message = new MimeMessage(Session.getInstance(props, auth));
    		message.setFrom(new InternetAddress(account));
    		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(account));
    		message.setSubject(subject);
    		message.setText(errormessage);
    		Transport.send(message);
    	} catch (MessagingException e) {
    		e.printStackTrace();
    	}
    }

}
