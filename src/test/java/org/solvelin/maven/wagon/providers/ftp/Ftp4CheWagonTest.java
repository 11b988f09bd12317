/*
 * Starts one embedded FTP server with three loopback listeners and a Plexus container once for the
 * whole class, then checks the wagon against real sessions. It covers puts and gets, transfer
 * events, session cleanup, login and connection failures, the fallback to the system user, and the
 * missing-resource cases. Every test shares the server, the listeners and the temporary root
 * directory. Each test writes under its own path so that the others' files do not get in its way.
 * Tests that count sessions compare against a baseline taken first, because other tests may leave
 * sessions open.
 */
package org.solvelin.maven.wagon.providers.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.UserFactory;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.maven.wagon.ConnectionException;
import org.apache.maven.wagon.OutputData;
import org.apache.maven.wagon.ResourceDoesNotExistException;
import org.apache.maven.wagon.TransferFailedException;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.events.TransferEvent;
import org.apache.maven.wagon.observers.AbstractTransferListener;
import org.apache.maven.wagon.observers.Debug;
import org.apache.maven.wagon.repository.Repository;
import org.apache.maven.wagon.resource.Resource;
import org.codehaus.plexus.DefaultPlexusContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the wagon, looked up through Plexus as Maven does, against an Apache FtpServer embedded on
 * 127.0.0.1 with a plain, an implicit-TLS and an explicit-TLS listener.
 */
public class Ftp4CheWagonTest {

    /**
     * Account name the wagon logs in with in most tests. addUser also registers it on the server.
     */
    private static final String USER = "deployer";

    /**
     * Used as the keystore and key password and as the password of both server accounts, so one
     * value unlocks everything.
     */
    private static final String PASSWORD = "secret";

    /**
     * Home directory of every server account. Tests read files straight from here to check what a
     * put wrote, without going through the wagon.
     */
    private static File root;

    private static FtpServer server;

    /**
     * Listeners are kept so that tests can read the port each one was bound to and, for the plain
     * one, its active sessions.
     */
    private static Listener plain;

    private static Listener implicitTls;

    private static Listener explicitTls;

    private static DefaultPlexusContainer container;

    /**
     * Makes a keystore with keytool, then starts the server with a writable account for USER and
     * one for the system user, both at home in a folder that holds the base directory "repo".
     */
    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("ftp-root").toFile();
        assertTrue(new File(root, "repo").mkdir());
        // The keystore is placed beside the temporary root rather than inside it, so it stays
        // outside the directory the FTP accounts can reach.
        File keystore = new File(root.getParentFile(), root.getName() + ".p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"),
                "bin/keytool").getPath(), "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
                keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        // Waiting for a zero exit code ensures the keystore file is complete before the SSL
        // configuration below reads it.
        assertEquals(0, keytool.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword(PASSWORD);

        FtpServerFactory factory = new FtpServerFactory();
        plain = listener(factory, "plain", null, false);
        implicitTls = listener(factory, "implicit", ssl, true);
        explicitTls = listener(factory, "explicit", ssl, false);
        addUser(factory, USER);
        // A second account named after the JVM's user so that a login with no user name, which
        // falls back to that name, can succeed. See noUserNameLogsInAsTheSystemUser.
        addUser(factory, System.getProperty("user.name"));
        server = factory.createServer();
        server.start();

        // The container is what finds the wagon by protocol hint, the same way Maven does. lookup
        // depends on it being started.
        container = new DefaultPlexusContainer();
        container.initialize();
        container.start();
    }

    private static Listener listener(FtpServerFactory factory, String name,
            SslConfigurationFactory ssl, boolean implicit) {
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the OS choose a free port for each listener, so the three never clash. Tests
        // read the real port back with getPort.
        listenerFactory.setPort(0);
        if (ssl != null) {
            listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
            // With implicit true, TLS starts with the first byte on the socket, which ftps needs.
            // With false, the connection starts plain and the client upgrades it, which ftpes
            // needs.
            listenerFactory.setImplicitSsl(implicit);
        }
        Listener listener = listenerFactory.createListener();
        factory.addListener(name, listener);
        return listener;
    }

    private static void addUser(FtpServerFactory factory, String name) throws Exception {
        UserFactory user = new UserFactory();
        user.setName(name);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getPath());
        List authorities = new ArrayList();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        // Every account gets write permission and the same home directory. So whichever account
        // logs in, the path "repo" resolves to the same folder.
        factory.getUserManager().save(user.createUser());
    }

    @AfterClass
    public static void stopServer() {
        // The container is disposed before the server stops, so any wagon components it still
        // holds are released while the server is still running.
        container.dispose();
        server.stop();
    }

    private static Wagon lookup(String protocol) throws Exception {
        return (Wagon) container.lookup(Wagon.ROLE, protocol);
    }

    /**
     * Looks the wagon up for the protocol and connects it to the listener, at base directory
     * basedir, as the given account.
     */
    private static Wagon connect(String protocol, Listener listener, String basedir,
            AuthenticationInfo auth) throws Exception {
        Wagon wagon = lookup(protocol);
        wagon.connect(new Repository("test", new StringBuffer(protocol)
                .append("://127.0.0.1:").append(listener.getPort()).append('/').append(basedir)
                .toString()), auth);
        return wagon;
    }

    private static AuthenticationInfo auth(String user, String password) {
        AuthenticationInfo auth = new AuthenticationInfo();
        auth.setUserName(user);
        auth.setPassword(password);
        return auth;
    }

    private static Wagon connect(Listener listener) throws Exception {
        // Shorthand used by tests that only need the plain listener, the "repo" base directory and
        // the main account.
        return connect("ftp", listener, "repo", auth(USER, PASSWORD));
    }

    /**
     * Fills a temp file of the given length with a fixed pattern based on the name's length. For
     * "close" (5 characters), the bytes start 5, 36, 67, 98, then -127, because (byte) keeps only
     * the low 8 bits of 129.
     */
    private static File file(String name, int length) throws IOException {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 31 + name.length());
        }
        File file = File.createTempFile("src-" + name, ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    @Test
    public void lookupGivesTheWagonForEachProtocol() throws Exception {
        // All three protocol hints must resolve to the same wagon class. That class is what tells
        // plain, implicit-TLS and explicit-TLS apart.
        String[] protocols = {"ftp", "ftps", "ftpes"};
        for (int i = 0; i < protocols.length; i++) {
            assertTrue(protocols[i], lookup(protocols[i]) instanceof Ftp4CheWagon);
        }
    }

    /**
     * Puts two files under a nested path that does not exist yet, then gets them back.
     */
    private void roundTrip(String protocol, Listener listener) throws Exception {
        // Each protocol gets its own directory, for example org/ftps/1.0/, so the three round
        // trips do not overwrite one another in the shared root. None of these directories exists
        // beforehand, so the put must create them.
        String dir = "org/" + protocol + "/1.0/";
        Wagon wagon = connect(protocol, listener, "repo", auth(USER, PASSWORD));
        File jar = file("foo-1.0.jar", 3000);
        File pom = file("foo-1.0.pom", 700);
        wagon.put(jar, dir + "foo-1.0.jar");
        wagon.put(pom, dir + "foo-1.0.pom");
        // The size is checked on disk under root, which confirms the bytes reached the server's
        // file system and not just a buffer.
        assertEquals(3000, new File(root, "repo/" + dir + "foo-1.0.jar").length());

        // A one-element array lets the anonymous listener record the resource from
        // transferStarted. The listener is added only after the puts, so it sees the get.
        final Resource[] started = new Resource[1];
        wagon.addTransferListener(new AbstractTransferListener() {
            public void transferStarted(TransferEvent event) {
                started[0] = event.getResource();
            }
        });
        File back = File.createTempFile("back", ".jar");
        wagon.get(dir + "foo-1.0.jar", back);
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(back.toPath()));
        // The resource must already carry the server's size and modification time when the
        // transfer starts. That means the wagon asks for these before it downloads.
        assertEquals(3000, started[0].getContentLength());
        assertTrue(started[0].getLastModified() > 0);
        // The same target file is reused. The assertion that follows proves the second get
        // replaced the jar's bytes with the pom's.
        wagon.get(dir + "foo-1.0.pom", back);
        assertArrayEquals(Files.readAllBytes(pom.toPath()), Files.readAllBytes(back.toPath()));
        wagon.disconnect();
    }

    @Test
    public void putAndGetOverFtp() throws Exception {
        roundTrip("ftp", plain);
    }

    @Test
    public void putAndGetOverImplicitTls() throws Exception {
        roundTrip("ftps", implicitTls);
    }

    @Test
    public void putAndGetOverExplicitTls() throws Exception {
        roundTrip("ftpes", explicitTls);
    }

    @Test
    public void disconnectClosesTheSessionAfterTransfers() throws Exception {
        // A baseline is used instead of zero because other tests on this shared listener may still
        // have sessions open or closing.
        int before = plain.getActiveSessions().size();
        Wagon wagon = connect(plain);
        wagon.put(file("close", 1000), "close/close.txt");
        wagon.get("close/close.txt", File.createTempFile("close", ".txt"));
        wagon.disconnect();
        // The server closes sessions asynchronously, so this polls every 100 ms for up to 50 tries
        // (about 5 seconds) until the count drops back.
        for (int i = 0; i < 50 && plain.getActiveSessions().size() > before; i++) {
            Thread.sleep(100);
        }
        assertTrue(plain.getActiveSessions().size() <= before);
    }

    @Test
    public void uploadProgressCountsTheBytesSent() throws Exception {
        Wagon wagon = connect(plain);
        // Sums the length of every progress event. A total of exactly 1000, the file's length,
        // means each chunk was reported once, with none lost or repeated.
        final long[] progress = new long[1];
        wagon.addTransferListener(new AbstractTransferListener() {
            public void transferProgress(TransferEvent event, byte[] buffer, int length) {
                progress[0] += length;
            }
        });
        wagon.put(file("progress", 1000), "progress/progress.txt");
        wagon.disconnect();
        assertEquals(1000, progress[0]);
    }

    @Test
    public void failedConnectionGivesConnectionExceptionWithoutThePassword() throws Exception {
        // Binding port 0 and closing at once gives a port number that no one is listening on now,
        // for the connection-refused case.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // a rejected login, then a server that is not there
        int[] ports = {plain.getPort(), closed.getLocalPort()};
        for (int i = 0; i < ports.length; i++) {
            Wagon wagon = lookup("ftp");
            final StringBuffer debug = new StringBuffer();
            // Overriding debug collects the session log as text, so the test can check what the
            // wagon would log on failure.
            wagon.addSessionListener(new Debug() {
                public void debug(String message) {
                    debug.append(message);
                }
            });
            try {
                wagon.connect(new Repository("test", "ftp://127.0.0.1:" + ports[i] + "/repo"),
                        auth(USER, "wrong-secret"));
                fail("connected to port " + ports[i]);
            } catch (ConnectionException expected) {
                // The exception message must not contain the password that was supplied, whether
                // the login was rejected or the connection was refused.
                assertEquals(-1, expected.getMessage().indexOf("wrong-secret"));
            }
            // Calling disconnect after a failed connect must not throw. The debug log must still
            // name the host it tried.
            wagon.disconnect();
            assertTrue(debug.indexOf("127.0.0.1") >= 0);
            assertEquals(-1, debug.indexOf("wrong-secret"));
        }
    }

    @Test
    public void noUserNameLogsInAsTheSystemUser() throws Exception {
        // The user name is null. The assertion below shows that connect writes the system user's
        // name back into this same AuthenticationInfo object.
        AuthenticationInfo auth = auth(null, PASSWORD);
        Wagon wagon = connect("ftp", plain, "repo", auth);
        assertEquals(System.getProperty("user.name"), auth.getUserName());
        wagon.put(file("sys", 10), "sys/sys.txt");
        // The file lands under repo because the system-user account shares the main account's home
        // directory.
        assertTrue(new File(root, "repo/sys/sys.txt").isFile());
        wagon.disconnect();
    }

    @Test
    public void missingBaseDirectoryOnPutGivesTransferFailed() throws Exception {
        // The base directory "norepo" is never created, yet connect still succeeds. The failure
        // only shows up on the put, and as a TransferFailedException.
        Wagon wagon = connect("ftp", plain, "norepo", auth(USER, PASSWORD));
        try {
            wagon.put(file("x", 10), "org/x/1.0/x.jar");
            fail("put into a missing base directory");
        } catch (TransferFailedException expected) {
        }
        wagon.disconnect();
    }

    @Test
    public void getOfMissingFileOrDirectoryGivesResourceDoesNotExist() throws Exception {
        Wagon wagon = connect(plain);
        wagon.put(file("there", 10), "org/there/1.0/there.jar");
        // Two cases: a missing file in a directory that exists, and a path whose directory does
        // not exist. Both must give ResourceDoesNotExistException.
        String[] missing = {"org/there/1.0/nope.jar", "org/nowhere/1.0/nope.jar"};
        for (int i = 0; i < missing.length; i++) {
            try {
                wagon.get(missing[i], File.createTempFile("nope", ".jar"));
                fail("got " + missing[i]);
            } catch (ResourceDoesNotExistException expected) {
            }
        }
        wagon.disconnect();
    }

    @Test
    public void resourceExistsOnlyForStoredFiles() throws Exception {
        Wagon wagon = connect(plain);
        wagon.put(file("exists", 10), "org/exists/1.0/exists.jar");
        assertTrue(wagon.resourceExists("org/exists/1.0/exists.jar"));
        // A missing file and a missing directory must both give false, not an exception.
        assertFalse(wagon.resourceExists("org/exists/1.0/nope.jar"));
        assertFalse(wagon.resourceExists("org/nowhere/1.0/nope.jar"));
        wagon.disconnect();
    }

    @Test
    public void uploadThroughAStreamIsRefused() throws Exception {
        try {
            ((Ftp4CheWagon) lookup("ftp")).fillOutputData(new OutputData());
            fail("stream upload accepted");
        } catch (TransferFailedException expected) {
            assertTrue(expected.getCause() instanceof UnsupportedOperationException);
        }
    }
}
