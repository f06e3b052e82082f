/*
 * Validates a plain-text email and sends it over SMTP with an authenticated login. send checks the
 * To, Cc and Bcc addresses against one pattern and rejects empty content, returning the first
 * failing check as an EMAILHANDLER_ERROR. Only after all checks pass does it build a MimeMessage
 * and send it. The host, user and password fields feed both the session Authenticator and the
 * explicit transport connect. The protocol name also builds the session property keys.
 */
package net.garvitia.ipc;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailHandler {

    /**
     * ok means the message was passed to Transport.send without an exception. failure covers any
     * encoding or messaging exception.
     */
    enum EMAILHANDLER_ERROR {ok, To_Address_Error, Cc_Address_Error, Bcc_Address_Error, Content_Null_Error, failure};
    
    /**
     * Changing this also changes the property keys built in send; for example, "smtp" gives
     * "mail.smtp.host" and "mail.smtp.auth".
     */
    public String transfer_protocol_name = "smtp";// 发送邮件要用到的协议
    public String service_provider_host = "smtp.163.com";// 邮件服务器地址
    public String user = "mailsender@mail.example";// 用户名
    public String passwrods = "YOUR_SMTP_PASSWORD";// 密码

    public EmailHandler() {
    }
    /**
     * 
     * @param transfer_protocol_name 要设置的发送邮件用到的协议
     *
     */
    public void setTransferProtocolName(String transfer_protocol_name) {
        this.transfer_protocol_name = transfer_protocol_name;
    }

    /**
     * 邮件服务器认证
     */
    class PopupAuthenticator extends Authenticator {
        /**
         * Reads user and the password field at call time, so values set after construction are
         * used.
         */
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, passwrods);// 邮件的用户名和密码
        }
    }

    /*验证邮件格式*/
    private boolean getEmail(String line) {
        Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher m = p.matcher(line);
        return m.matches();
    }

    /**
     *发送邮件
     */
    public EMAILHANDLER_ERROR send(Email email) {
        Address CcsAddress[];
        Address BccsAddress[];
        CcsAddress = null;
        BccsAddress = null;

        String To = email.getTo();
        // A null or empty To returns To_Address_Error before any other check.
        if ((To == null) || (To.equals(""))) {
        	return EMAILHANDLER_ERROR.To_Address_Error;
        }
        if ((getEmail(To)) && (To != null)) {
            int index = To.indexOf('@');
            String to_name = To.substring(0, index);

            String Ccs = email.getCc();
            // An empty Cc skips this block and leaves CcsAddress null. Otherwise every
            // comma-separated piece must pass getEmail, or Cc_Address_Error is returned; Bcc below
            // follows the same rule.
            if (!Ccs.equals("")) {
                CcsAddress = getAllAddress(Ccs);
                for (int i = 0; i < CcsAddress.length; i++) {
                    boolean deta_result = getEmail(CcsAddress[i].toString());
                    if (deta_result == true) {
                    } else {
                        return EMAILHANDLER_ERROR.Cc_Address_Error;
                    }
                }
            }
            
            String Bcc = email.getBcc();
            if (!Bcc.equals("")) {
                BccsAddress = getAllAddress(Bcc);
                for (int i = 0; i < BccsAddress.length; i++) {
                    boolean deta_result = getEmail(BccsAddress[i].toString());
                    if (deta_result == true) {
                    } else {
                        return EMAILHANDLER_ERROR.Bcc_Address_Error;
                    }
                }
            }
            
            // Content is checked only after all addresses pass, so a bad address is reported ahead
            // of empty content.
            if (email.getContent().equals("")) {
            	return EMAILHANDLER_ERROR.Content_Null_Error;
            }
            else
            {
                Properties properties = new Properties();// 连接服务器的属性
                properties.put("mail." + transfer_protocol_name + ".host", service_provider_host);//发送服务器的地址
                properties.put("mail." + transfer_protocol_name + ".auth", "true");// 服务器验证

                PopupAuthenticator auth = new PopupAuthenticator();// 口令
                
                // The authenticator supplies user and password whenever the session needs to log
                // in.
                Session session = Session.getInstance(properties, auth);
                MimeMessage message = new MimeMessage(session);//创建新消息

                try {
                    // from
                    Address addressFrom = new InternetAddress(user, "mailsender");
                    Address addressTo = new InternetAddress(email.getTo(), to_name);

                    message.setContent(email.getContent(), "text/plain;charset=UTF-8");
                    // subject
                    message.setSubject(email.getSubject());
                    message.setFrom(addressFrom);

                    message.addRecipient(Message.RecipientType.TO, addressTo);
                        if (CcsAddress == null) {
                            message.addRecipients(Message.RecipientType.CC, "");
                        }
                        else
                            message.addRecipients(Message.RecipientType.CC, CcsAddress);
                        if (BccsAddress == null) {
                            message.addRecipients(Message.RecipientType.BCC, "");
                        }
                        else
                            message.addRecipients(Message.RecipientType.BCC, BccsAddress);
                    // saveChanges updates the message headers from the content and recipients set
                    // above before sending.
                    message.saveChanges();
                } 
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return EMAILHANDLER_ERROR.failure;
                } catch (MessagingException e) {
                    e.printStackTrace();
                    return EMAILHANDLER_ERROR.failure;
                }

                Transport transport;
                try {
                    // Any NoSuchProviderException or MessagingException from getting, connecting
                    // or sending returns failure.
                    transport = session.getTransport(transfer_protocol_name);
                    transport.connect(service_provider_host, user, passwrods);

                    Transport.send(message);
                    transport.close();
                    return EMAILHANDLER_ERROR.ok;

                }
                catch (NoSuchProviderException e) {
                    e.printStackTrace();
                    return EMAILHANDLER_ERROR.failure;
                } catch (MessagingException e) {
                    e.printStackTrace();
                    return EMAILHANDLER_ERROR.failure;
                }
            }
        }
        else
        {
        	return EMAILHANDLER_ERROR.To_Address_Error;
        }
    }
    //get all Addresses
    public Address[] getAllAddress(String str) {
        int start_index = 0, end_index = 0;
        char[] ch = str.toCharArray();
        List<String> address_list = new ArrayList<String>();
        String tmpStr;
        for (int i = 0; i < ch.length; i++)
        {
            if (ch[i] == ',' ) {
                end_index = i;
                tmpStr = str.substring(start_index, end_index);
                start_index = end_index + 1;
                address_list.add(tmpStr);
            }
        }
        if (start_index < ch.length) {
            address_list.add(str.substring(start_index, ch.length));
        }

        Address[] address = new Address[address_list.size()];

        // An UnsupportedEncodingException stops the loop and leaves the remaining slots null.
        try {
            for (int i = 0; i < address.length; i++) {
                address[i] = new InternetAddress(address_list.get(i),
                                                 null);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return address;
    }
}
