/*
 * Builds a fresh JavaMail session for each mail from the static server address and the credentials
 * given at construction. It then sends one plain-text message synchronously, so the calling thread
 * waits up to the timeouts and any failure comes back as MessagingException.
 */
package com.dortevex.life.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail through the SMTP server set in sHost.
 */
public class MailSender {

    /** The SMTP server: this machine's by default. */
    public static String sHost = "127.0.0.1";
    /**
     * JavaMail reads these SMTP timeouts as milliseconds, so the connect and each read wait at
     * most three seconds.
     */
    private static final String TIMEOUT = "3000";

    private final String mUser;
    private final String mPassword;

    public MailSender(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public void sendMail(String subject, String body, String from, String to) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", sHost);
        // Authentication is requested only when a user name is set; a null user throws
        // NullPointerException here.
        props.put("mail.smtp.auth", String.valueOf(!mUser.isEmpty()));
        props.put("mail.smtp.connectiontimeout", TIMEOUT);
        props.put("mail.smtp.timeout", TIMEOUT);
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mUser, mPassword);
            }
        });
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        // This overload parses the text as a comma-separated address list, so a single string can
        // name several recipients.
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message);
    }
}
