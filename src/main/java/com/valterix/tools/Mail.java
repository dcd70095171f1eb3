/*
 * send checks the sender and recipients, reads host and port from the "atli" store through the
 * application context, and builds a Session and MimeMessage from them. It then hands user and
 * password to Transport.send for the login. The setters only store values and send reads them at
 * call time, so one object can be sent again after its fields change.
 */
package com.valterix.tools;

import android.content.Context;

import com.melrozo.xjzshou.app.MyApplication;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain text mail sent over SMTP (javax.mail), logged in with the given user and password.
 * The server comes from the "atli" store: "smtpHost" (default smtp.mail.example, the sender's mail
 * domain) and "smtpPort" (default 587, mail submission; STARTTLS is used when the server offers
 * it).
 */
public class Mail {
    private String user;
    private String password;
    private String[] to;
    private String from;
    private String subject;
    private String body;

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Sends the mail. True once the server has taken it; false when there is no sender or no
     * recipient. A server that can't be reached or refuses throws, the reason in the exception.
     */
    public boolean send() throws Exception {
        // Only from and to are checked; subject and body are used as set.
        if (from == null || to == null || to.length == 0) {
            return false;
        }
        Context context = MyApplication.getInstance();
        Properties props = new Properties();
        props.put("mail.smtp.host", SPUtil.getString(context, "smtpHost", "smtp.mail.example", "atli"));
        // The port is stored as a string and passed to the properties unchanged.
        props.put("mail.smtp.port", SPUtil.getString(context, "smtpPort", "587", "atli"));
        props.put("mail.smtp.starttls.enable", "true");
        // No Authenticator is given to the session; the credentials go to Transport.send instead.
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(from));
        // InternetAddress throws AddressException for a malformed address, before anything is
        // sent.
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message, user, password);
        return true;
    }
}
