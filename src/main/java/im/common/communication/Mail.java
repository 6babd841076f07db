/*
 * Sends plain-text mail through SMTP with Jakarta Mail, or records it in a MailTrap while one is
 * set. The trap is a static field guarded by the Mail.class lock, which trap(), releaseTrap() and
 * send() all take. Each trap guards its own list with its own lock.
 */
package im.common.communication;

import im.common.Habitat;
import im.common.ProgramError;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Sends mail through the SMTP server that the system properties cycles.smtp.host and
 * cycles.smtp.port name (localhost and 25 by default), from cycles.mail.from. While a trap is set,
 * mail lands in it instead.
 */
public final class Mail
{
    /**
     * One recorded message, with the target, subject and body exactly as they were passed to send.
     */
    public static class Sent
    {
        public final String target;
        public final String subject;
        public final String body;

        Sent(String target, String subject, String body)
        {
            this.target = target;
            this.subject = subject;
            this.body = body;
        }
    }

    /**
     * Collects the mail sent while this trap is the current one, in the order it was sent.
     */
    public static class MailTrap
    {
        private final List<Sent> _caught = new ArrayList<>();

        public synchronized int count()
        {
            return _caught.size();
        }

        public synchronized Sent first()
        {
            // Throws IndexOutOfBoundsException when nothing has been caught.
            return _caught.get(0);
        }

        public void releaseTrap()
        {
            // Clears the static trap only if it is still this one, so releasing an old trap never
            // drops a newer one.
            synchronized (Mail.class)
            {
                if (_trap == this)
                {
                    _trap = null;
                }
            }
        }

        private synchronized void add(Sent mail)
        {
            _caught.add(mail);
        }
    }

    @Nullable
    private static MailTrap _trap;

    /**
     * Being static synchronized, this locks Mail.class, the same lock that releaseTrap and send
     * use. A new trap replaces any earlier one.
     */
    public static synchronized MailTrap trap()
    {
        _trap = new MailTrap();
        return _trap;
    }

    public static void send(String target, String subject, String body)
    {
        MailTrap trap;
        synchronized (Mail.class)
        {
            // The trap is read under the lock but filled outside it. The add is guarded by the
            // trap's own lock.
            trap = _trap;
        }
        if (trap != null)
        {
            trap.add(new Sent(target, subject, body));
            return;
        }
        // A new Properties object and Session are made for each message, so changes to the system
        // properties apply to the next send.
        Properties properties = new Properties();
        properties.put("mail.smtp.host", System.getProperty("cycles.smtp.host", "localhost"));
        properties.put("mail.smtp.port", System.getProperty("cycles.smtp.port", "25"));
        try
        {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            // The sender defaults to application name @ machine name when cycles.mail.from is not
            // set.
            message.setFrom(new InternetAddress(System.getProperty("cycles.mail.from", Habitat.applicationName() + "@" + Habitat.machineName())));
            // InternetAddress.parse accepts a comma-separated list, so one target string can name
            // several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(target));
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message);
        }
        catch (MessagingException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    private Mail()
    {
    }
}
