/*
 * Checks that an exception escaping a thread reaches the app's default uncaught handler, which
 * mails a crash report and then asks the JVM to exit. A security manager turns that exit into a
 * counted SecurityException, so the test process keeps running. The test then polls the mail
 * directory for a message that carries a random marker, and checks the message's subject, body and
 * recipient.
 */
package com.dortevex.life.util;

import com.dortevex.xmj.ServerTestBase;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Permission;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The crash mail, against the SMTP server on this machine that .ci/run starts (mails kept in /var/mail/dortevex). */
public class MyUncaughtExceptionHandlerTest extends ServerTestBase {

    /**
     * Directory where delivered mails appear, one file each; mailWith rereads it on every poll.
     */
    private static final File INBOX = new File("/var/mail/dortevex/new");

    /** The mail whose body holds the text, once it has arrived. */
    private static MimeMessage mailWith(String text) throws Exception {
        // listFiles returns null when the directory is missing or unreadable, so that case counts
        // as no mail yet instead of throwing.
        File[] files = INBOX.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = new FileInputStream(file)) {
                MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
                // Matching on the body text lets the random marker pick this run's mail from any
                // others left in the directory.
                if (String.valueOf(mail.getContent()).contains(text)) {
                    return mail;
                }
            }
        }
        return null;
    }

    @Test
    public void anUncaughtExceptionIsMailedAndEndsTheProcess() throws Exception {
        // Fails early if the default handler is not this app's, since otherwise no mail would ever
        // be sent.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler);
        // The handler ends the process after mailing; here the exit is refused and counted.
        final AtomicInteger exits = new AtomicInteger();
        // checkPermission is overridden to do nothing, so installing the manager denies nothing
        // else; only checkExit refuses.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.incrementAndGet();
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // A fresh UUID per run keeps a mail from an earlier run from satisfying the search.
            final String marker = UUID.randomUUID().toString();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash " + marker);
            });
            crashing.start();
            // Delivery to the inbox happens outside this thread, so the loop below polls up to 100
            // times 50 ms, about 5 seconds.
            crashing.join();

            MimeMessage mail = null;
            // The assignment inside the condition stops the loop at the first match and leaves it
            // in mail; after 100 misses mail stays null and the assertion fails.
            for (int i = 0; i < 100 && (mail = mailWith(marker)) == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(mail);
            // The refused exit must not be mailed again.
            Thread.setDefaultUncaughtExceptionHandler(null);
            assertEquals("共享租借:com.dortevex.xmj:1.0", mail.getSubject());
            String body = String.valueOf(mail.getContent());
            assertTrue(body, body.contains("versionName:1.0\n"));
            assertTrue(body, body.contains("java.lang.IllegalStateException: crash " + marker + "\n"));
            assertEquals("crash-reports@mail.example", mail.getAllRecipients()[0].toString());

            // The exit is awaited on its own because it may come after the mail, and exactly one
            // refused exit is expected.
            for (int i = 0; i < 100 && exits.get() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, exits.get());
        } finally {
            // Removing the manager in finally restores normal exits even when an assertion fails.
            System.setSecurityManager(null);
        }
    }
}
