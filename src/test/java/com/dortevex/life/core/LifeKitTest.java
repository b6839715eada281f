/*
 * Exercises LifeKit against a live XMPP server on loopback port 5222 under the domain localhost.
 * Each test first initializes LifeKit with those settings, and afterwards disconnects and marks it
 * offline, so no session carries into the next test. login wraps the callback sign-in in a wait
 * and returns the bound resource string or the exception. keepAlive starts the service from the
 * intent LifeKit asked to start. The tests cover sign-in with messaging to a second account, a
 * wrong password, recovery after a dropped connection, and logout.
 */
package com.dortevex.life.core;

import android.app.Application;
import android.content.Intent;

import com.dortevex.life.iot.IoTService;
import com.dortevex.xmj.ServerTestBase;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LifeKit against the XMPP server on this machine (prosody, started by .ci/run with the seeded users). */
public class LifeKitTest extends ServerTestBase {

    private Application mApp;

    @Before
    public void initialize() {
        mApp = RuntimeEnvironment.getApplication();
        LifeKit.initialize(mApp, "127.0.0.1", 5222, "localhost", false);
    }

    @After
    public void disconnect() {
        LifeKit.disconnect();
        // Resets the online flag as well, so a test that ended signed in does not leave the next
        // one marked online.
        LifeKit.setOnline(false);
    }

    /** Signs in through LifeKit and answers with the resource, or the failure. */
    private Object login(String user, String password) throws Exception {
        // An AtomicReference because the callbacks may run on another thread; typing it as Object
        // lets one slot hold either the resource or the exception.
        final AtomicReference<Object> result = new AtomicReference<>();
        LifeKit.login(mApp, user, password, new LifeKit.OnLoginListener() {
            @Override
            public void logined(String resource) {
                result.set(resource);
            }

            @Override
            public void failure(Exception e) {
                result.set(e);
            }
        });
        return await(result::get);
    }

    /** The keep-alive service, started as the host would from LifeKit's intent. */
    private LifeService keepAlive() {
        // Robolectric only records start requests, so the test checks that the recorded intent
        // resolves to LifeService and then creates and starts the service itself.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals("com.dortevex.life.intent.KEEP_ALIVE", intent.getAction());
        assertEquals(LifeService.class.getName(), mApp.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        return Robolectric.buildService(LifeService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void signsInKeepsOnlineSendsAnIotElementToAnotherAccountAndLogsOut() throws Exception {
        Object resource = login("13800000001", "123456");
        // The message is the result's text, so a failed sign-in shows its exception in the report.
        assertTrue(String.valueOf(resource), resource instanceof String);
        assertTrue(LifeKit.isOnline());
        assertTrue(LifeKit.getConnection().isAuthenticated());
        assertEquals("13800000001", mUser.getUserId());
        // Robolectric keeps every broadcast sent, so the online announcement only has to appear
        // once among them.
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> LifeService.UPDATA_USER_ONLINE.equals(i.getAction())));
        LifeService service = keepAlive();
        // An identity check: the service must hold LifeKit's own connection object.
        assertTrue(service.mConnection == LifeKit.getConnection());

        // A second account, signed in on its own, receives the element.
        XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHostAddress(InetAddress.getLoopbackAddress()).setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword("13800000002", "123456").build());
        // The second account's listener stores each Message it receives; the filter lets only
        // message stanzas through.
        final AtomicReference<Message> received = new AtomicReference<>();
        other.addAsyncStanzaListener(stanza -> received.set((Message) stanza), stanza -> stanza instanceof Message);
        // Connected and signed in before the send, so the message reaches a live session.
        other.connect().login();
        try {
            IoTService iot = new IoTService("light");
            iot.putBoolean("power", true);
            iot.putInt("level", 3);
            Message message = new Message(JidCreate.entityBareFrom("13800000002@localhost"));
            message.addExtension(iot);
            LifeKit.getConnection().sendStanza(message);

            // The element is read back generically. The name attribute carries the service name,
            // and each typed put becomes a child named after its type, boolean or int, with the
            // value in a value attribute.
            StandardExtensionElement service2 = await(() -> received.get() == null ? null
                    : (StandardExtensionElement) received.get().getExtension("service", "jabber:client"));
            assertEquals("light", service2.getAttributeValue("name"));
            assertEquals("true", service2.getFirstElement("boolean").getAttributeValue("value"));
            assertEquals("3", service2.getFirstElement("int").getAttributeValue("value"));

            // A device's answer, flat in an <iot> element, is read as an IoTService.
            final AtomicReference<IoTService> answer = new AtomicReference<>();
            // Registered before the reply is sent, so the reply cannot arrive before anyone is
            // listening.
            LifeKit.getConnection().addAsyncStanzaListener(
                    stanza -> answer.set(stanza.getExtension(IoTService.ELEMENT_NAME, IoTService.NAMESPACE)),
                    stanza -> stanza instanceof Message);
            Message reply = new Message(LifeKit.getConnection().getUser());
            // The reply is flat: one child per key with a text value. The assertions below show it
            // is read back through getBoolean and getInt, so "4" becomes 4.
            reply.addExtension(StandardExtensionElement.builder(IoTService.ELEMENT_NAME, IoTService.NAMESPACE)
                    .addElement("power", "true").addElement("level", "4").build());
            other.sendStanza(reply);
            IoTService state = await(answer::get);
            assertTrue(state.getBoolean("power"));
            assertEquals(4, state.getInt("level"));
        } finally {
            // In finally, so the second account leaves the server even when an assertion fails.
            other.disconnect();
        }

        LifeKit.logout();
        assertNull(LifeKit.getConnection());
        // Logout must stop the same keep-alive service that login started.
        assertEquals("com.dortevex.life.intent.KEEP_ALIVE", shadowOf(mApp).getNextStoppedService().getAction());
    }

    @Test
    public void anIotElementWritesItsOwnServiceName() {
        IoTService light = new IoTService("light");
        // Creating a second instance must not change the first one's XML.
        new IoTService("fan");
        assertEquals("<service name='light'></service>", light.toXML().toString());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Object result = login("13800000001", "654321");
        // A bad password surfaces as a SASL error, and no connection, online flag or keep-alive
        // start may remain afterwards.
        assertTrue(String.valueOf(result), result instanceof SASLErrorException);
        assertNull(LifeKit.getConnection());
        assertFalse(LifeKit.isOnline());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void theServiceSignsInAgainAfterTheConnectionCloses() throws Exception {
        assertTrue(login("13800000003", "123456") instanceof String);
        keepAlive();
        AbstractXMPPConnection connection = (AbstractXMPPConnection) LifeKit.getConnection();

        // A local disconnect. The keep-alive service must notice it and sign the same connection
        // object in again.
        connection.disconnect();
        assertFalse(connection.isConnected());

        // Waits until the connection is both connected and authenticated again; the next line
        // checks that no new connection object has replaced it.
        assertTrue(await(() -> connection.isConnected() && connection.isAuthenticated()));
        assertTrue(LifeKit.getConnection() == connection);
    }

    @Test
    public void aNewLoginAfterTheConnectionClosesIsBroadcastAsSuccess() throws Exception {
        assertTrue(login("13800000004", "123456") instanceof String);
        keepAlive();
        ((AbstractXMPPConnection) LifeKit.getConnection()).disconnect();

        // Takes the first of the two outcome broadcasts, whichever was sent first, and then
        // requires it to be the success one.
        String action = await(() -> shadowOf(mApp).getBroadcastIntents().stream().map(Intent::getAction)
                .filter(a -> a.equals(IntentConstant.ACTION_NETWORK_CONNECTION_SUCCESSFUL)
                        || a.equals(IntentConstant.ACTION_CONDITION_CONNECTFAIL)).findFirst().orElse(null));
        assertEquals(IntentConstant.ACTION_NETWORK_CONNECTION_SUCCESSFUL, action);
    }

    @Test
    public void logoutClosesTheConnection() throws Exception {
        assertTrue(login("13800000001", "123456") instanceof String);
        // Kept before logout because getConnection returns null afterwards, and the test still
        // needs to check that this connection closed.
        AbstractXMPPConnection connection = (AbstractXMPPConnection) LifeKit.getConnection();
        LifeKit.logout();
        assertNull(LifeKit.getConnection());
        assertFalse(connection.isConnected());
    }
}
