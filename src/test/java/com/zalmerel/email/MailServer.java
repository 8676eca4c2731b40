package com.zalmerel.email;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalmerel.email.util.Constant;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * GreenMail as this machine's mail server: SMTP on Constant.DEFAULT_SMTP_PORT and IMAP on
 * Constant.DEFAULT_IMAP_PORT, with the given accounts (address, password, ...; the login is the
 * address). It runs in a class loader of its own, as a mail server runs apart from the device:
 * GreenMail parses each mail it receives with javax.mail's process-wide default Session.
 */
public final class MailServer implements AutoCloseable {

    private final GreenMail greenMail;

    public MailServer(String[] accounts) {
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(Constant.DEFAULT_SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(Constant.DEFAULT_IMAP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        for (int i = 0; i < accounts.length; i += 2) {
            greenMail.setUser(accounts[i], accounts[i], accounts[i + 1]);
        }
        greenMail.start();
    }

    @Override
    public void close() {
        greenMail.stop();
    }

    public static AutoCloseable start(String... accounts) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        // the server's threads inherit it: javax.activation finds the mail content handlers through it
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return (AutoCloseable) loader.loadClass(MailServer.class.getName()).getConstructor(String[].class).newInstance((Object) accounts);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
