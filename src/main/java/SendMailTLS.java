public class SendMailTLS {

    /**
     * Adds a fixed subject and opening line, then passes the message to the two-argument overload.
     */
    public static void mail(String errormessage) {
    	mail("Help - Sikuli Duke", "An exception occurred and I don't know what to do... \n"+errormessage);
    }
    
    
     public static void mail(String subject, String errormessage) {
    }

}
