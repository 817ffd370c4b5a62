/*
 * Tests console alerts end to end on the registered server: the first test saves an e-mail and an
 * SNMP destination and notifications for them, then fires a server-down health event. It reads the
 * resulting message from a local SMTP listener and the trap from a local SNMP receiver, then
 * checks the raised-alerts list, the user's summary and the Atom feed. The second test waits for
 * an exception alert from the running example, widens its targets, disables it and checks that the
 * count stops growing. Both listeners are opened before any destination is saved, so their
 * ephemeral ports can go into the destinations' properties.
 */
package com.garletia.mmc.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.mule.galaxy.event.EventManager;
import org.mule.launcher.example.ExampleApplication;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.garletia.console.alert.AlertDefinition;
import com.garletia.console.alert.AlertDefinitionType;
import com.garletia.console.alert.AlertDestination;
import com.garletia.console.alert.AlertDestinationType;
import com.garletia.console.alert.AlertManager;
import com.garletia.console.alert.AlertNotification;
import com.garletia.console.alert.AlertService;
import com.garletia.console.alert.AlertSeverity;
import com.garletia.console.alert.RaisedAlert;
import com.garletia.common.agent.sla.SLAService;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.server.ServerHealthEvent;
import org.mule.galaxy.ee.common.dto.ServerTypeDestination;

/**
 * Alerts, as the web client's alert screens use them (the console's AlertService): e-mail and SNMP destinations,
 * a notification for each alert type, a "server down" alert definition raised by the heartbeat's health event,
 * delivered by e-mail to an SMTP listener and as an SNMP trap to a receiver on 127.0.0.1; the alerts feed; an
 * exception alert of the agent, which stops when disabled.
 */
public class AlertsTest extends RegisteredServerTestBase {

    @Test
    public void raisedAlertsReachTheirDestinations() throws Exception {
        signIn();
        // Both services come from the running console's context; signIn() runs first in each test.
        AlertService alerts = bean("consoleAlertService", AlertService.class);
        AlertManager alertManager = bean("alertManager", AlertManager.class);

        // Capacity 10; add() on a full ArrayBlockingQueue throws IllegalStateException, and the
        // listener thread swallows that.
        BlockingQueue<String> mails = new ArrayBlockingQueue<String>(10);
        ServerSocket smtp = smtpListener(mails);
        BlockingQueue<PDU> traps = new ArrayBlockingQueue<PDU>(10);
        DefaultUdpTransportMapping trapTransport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        Snmp trapReceiver = new Snmp(trapTransport);
        trapReceiver.addCommandResponder(new CommandResponder() {
            public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
                // Runs on the SNMP4J listener thread; the test thread later takes the PDU with
                // poll.
                traps.add(event.getPDU());
            }
        });
        // Listening starts before any alert is raised, so a trap sent early is not lost.
        trapReceiver.listen();
        try {
            AlertDestination mail = new AlertDestination();
            mail.setName("mail");
            mail.setType(AlertDestinationType.Email);
            mail.addProperty("server", "127.0.0.1");
            // The listener bound to port 0, so the real port is read from the socket.
            mail.addProperty("port", String.valueOf(smtp.getLocalPort()));
            alerts.saveAlertDestination(mail);
            AlertDestination snmp = new AlertDestination();
            snmp.setName("snmp");
            snmp.setType(AlertDestinationType.SNMP);
            snmp.addProperty("oid", "1.3.6.1.4.1.99999.1");
            snmp.addProperty("localAddress", "udp:127.0.0.1/0");
            snmp.addProperty("targetAddress", "udp:127.0.0.1/" + trapTransport.getListenAddress().getPort());
            snmp.addProperty("version", "2");
            alerts.saveAlertDestination(snmp);
            // Exactly the two destinations above, so the console must start this test with none
            // saved.
            assertEquals(2, alerts.getAlertDestinations().size());

            // a notification for each alert type; only the "Server Down" ones match the alert raised below
            for (AlertDefinitionType type : alertManager.getAlertDefinitionTypes()) {
                alerts.saveAlertNotification(notification(type, AlertDestinationType.Email));
                alerts.saveAlertNotification(notification(type, AlertDestinationType.SNMP));
            }
            // Two notifications per type, for example 5 types give 10; the any-type notification
            // is saved afterwards and is not counted here.
            assertEquals(2 * alertManager.getAlertDefinitionTypes().size(), alerts.getAlertNotifications().size());
            // and one for any of the alert types
            List<String> typeNames = new ArrayList<String>();
            AlertNotification anyType = null;
            for (AlertDefinitionType type : alertManager.getAlertDefinitionTypes()) {
                typeNames.add(type.getName());
                anyType = notification(type, AlertDestinationType.Email);
            }
            anyType.setName("any type by Email");
            // This widens the notification from its one type to all of them, so it matches the
            // server-down alert as well.
            anyType.setAlertTypes(typeNames);
            anyType.addProperty("subject", "Any type: ${name}");
            alerts.saveAlertNotification(anyType);

            AlertDefinition down = new AlertDefinition();
            down.setName("mule-1 down");
            down.setType("SERVER_DOWN");
            down.setSeverity(AlertSeverity.CRITICAL);
            down.setActive(true);
            // The definition watches only the registered server, which is the server the health
            // event below names.
            down.setServerTypeDestinations(Collections.singletonList(
                    new ServerTypeDestination(serverId, ServerTypeDestination.DestinationType.SERVER)));
            alerts.saveAlertDefinition(down);
            assertEquals(1, alerts.getAlertDefinitions().size());

            // what the heartbeat fires when a server stops answering
            bean("eventManager", EventManager.class).fireEvent(new ServerHealthEvent(serverId, false));

            // Waits up to 20 s; null means no message arrived in time.
            String mailText = mails.poll(20, TimeUnit.SECONDS);
            assertNotNull("no e-mail", mailText);
            // Two messages are expected: one from "any type by Email" and one from the Server Down
            // e-mail notification. If the second times out, "null" is appended and the subject
            // checks below fail.
            mailText += mails.poll(20, TimeUnit.SECONDS);
            assertTrue(mailText, mailText.contains("Subject: Any type: mule-1 down"));
            // The subject template "${type}: ${name}" from notification() expands here to "Server
            // Down: mule-1 down".
            assertTrue(mailText, mailText.contains("Subject: Server Down: mule-1 down"));
            assertTrue(mailText, mailText.contains("went offline"));
            PDU trap = traps.poll(20, TimeUnit.SECONDS);
            assertNotNull("no SNMP trap", trap);
            // The trap carries the alert's name as the value of the sysName variable.
            assertEquals("mule-1 down", trap.getVariable(SnmpConstants.sysName).toString());

            // Takes the first entry of a first page of at most 10 raised alerts for the server;
            // only one alert was raised here.
            RaisedAlert raised = alerts.getRaisedAlerts(serverId, 0, 10).getData().get(0);
            assertEquals("mule-1 down", raised.getName());
            assertEquals(AlertSeverity.CRITICAL, raised.getSeverity());
            // new to the signed-in user, as the client's alert summary shows it
            assertEquals(raised.getId(), alerts.getRaisedAlertSummaryForUser(0, 10).getNewAlertsForUser().getData().get(0).getId());
            // the alerts feed: an Atom entry for each raised alert
            String feed = body(request("GET", "/alerts"), "GET /alerts", 200);
            // The entry id is a fixed tag prefix followed by the raised alert's id.
            assertTrue(feed, feed.contains("<id>tag:console.example,2010:mmc:alerts:" + raised.getId() + "</id>"));
            assertTrue(feed, feed.contains("mule-1 down"));
            alerts.deleteRaisedAlerts(new String[] {raised.getId()});
            // After deletion the server's first page is empty.
            assertEquals(0, alerts.getRaisedAlerts(serverId, 0, 10).getData().size());
        } finally {
            // Closing the server socket makes the listener's accept throw, and its loop then ends
            // because isClosed() is true.
            smtp.close();
            trapReceiver.close();
        }
    }

    @Test
    public void disabledExceptionAlertRaisesNoMore() throws Exception {
        signIn();
        AlertService alerts = bean("consoleAlertService", AlertService.class);
        AlertDefinition stock = new AlertDefinition();
        stock.setName("out of stock");
        stock.setType("EXCEPTION");
        stock.setSeverity(AlertSeverity.WARNING);
        stock.setActive(true);
        stock.setProperty("application.name", ExampleApplication.NAME);
        stock.setProperty("exception.type", IllegalStateException.class.getName());
        stock.setServerTypeDestinations(Collections.singletonList(
                new ServerTypeDestination(serverId, ServerTypeDestination.DestinationType.SERVER)));
        alerts.saveAlertDefinition(stock);
        // the example's inventory flow fails every 6 s; the heartbeat (every 10 s) collects the agent's alerts
        for (int i = 0; i < 30 && raised(alerts, "out of stock") == 0; i++) {
            Thread.sleep(1000);
        }
        assertTrue("no exception alert", raised(alerts, "out of stock") > 0);
        // new targets that keep the server leave the alert's watch on it
        String groupId = call("POST", "/serverGroups", "{\"name\":\"Watched\"}", 201).get("id").getTextValue();
        stock.setServerTypeDestinations(Arrays.asList(new ServerTypeDestination(serverId, ServerTypeDestination.DestinationType.SERVER),
                new ServerTypeDestination(groupId, ServerTypeDestination.DestinationType.GROUP)));
        alerts.saveAlertDefinition(stock);
        // Sets the server that the following agent-side SLA call addresses.
        RemoteContext.setServerId(serverId);
        // After the save with two targets, the agent still holds the watch under the definition's
        // name.
        assertTrue(bean("agentSlaService", SLAService.class).isWatchRegistered("watch(out of stock)"));

        alerts.disableAlerts(Collections.singletonList(stock.getId()));
        // 11 s is longer than one 10 s heartbeat, so alerts the agent collected before the disable
        // have arrived before the baseline is taken.
        Thread.sleep(11000);
        int count = raised(alerts, "out of stock");
        // 13 s more covers another heartbeat and two 6 s failures; an enabled watch would add
        // alerts in that time.
        Thread.sleep(13000);
        assertEquals(count, raised(alerts, "out of stock"));
        // Removes the definition and all raised alerts so later tests start with none.
        alerts.deleteAlertDefinitions(Collections.singletonList(stock.getId()));
        alerts.deleteAllRaisedAlerts();
    }

    /**
     * Counts the server's raised alerts whose name equals name exactly, passing -1 as the page
     * size; returns 0 when none match.
     */
    private static int raised(AlertService alerts, String name) throws Exception {
        int count = 0;
        for (RaisedAlert alert : alerts.getRaisedAlerts(serverId, 0, -1).getData()) {
            count += alert.getName().equals(name) ? 1 : 0;
        }
        return count;
    }

    /**
     * Builds, without saving, a notification for one alert type. It is named "<type> by
     * <destinationType>" and points at the destination saved as "mail" or "snmp", which must exist
     * when the notification is saved. ${name} and ${description} are placeholders the console
     * fills from the raised alert.
     */
    private static AlertNotification notification(AlertDefinitionType type, AlertDestinationType destinationType) {
        AlertNotification n = new AlertNotification();
        n.setName(type.getName() + " by " + destinationType);
        n.setDestinationType(destinationType);
        n.setAlertTypes(Collections.singletonList(type.getName()));
        if (destinationType == AlertDestinationType.Email) {
            n.setDestination("mail");
            n.addProperty("from", "mmc@example.com");
            n.addProperty("to", "ops@example.com");
            n.addProperty("subject", type.getName() + ": ${name}");
            n.addProperty("body", "${description}");
        } else {
            n.setDestination("snmp");
            n.addProperty("value", "${description}");
        }
        return n;
    }

    /** Takes one SMTP session at a time and queues each message's text. */
    private static ServerSocket smtpListener(final BlockingQueue<String> mails) throws Exception {
        // Port 0 with a backlog of 5, bound to the loopback address only; callers read the chosen
        // port with getLocalPort().
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Serves sessions one after another: it greets with 220, answers most commands with 250,
        // switches to collecting after DATA (354), queues the collected text when a lone "."
        // arrives, and closes the session after QUIT.
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    out.print("220 test\r\n");
                    // With autoflush, PrintWriter flushes only on println, printf and format, so
                    // each print is followed by an explicit flush.
                    out.flush();
                    StringBuilder data = null;
                    for (String line; (line = in.readLine()) != null; ) {
                        if (data != null) {
                            if (line.equals(".")) {
                                mails.add(data.toString());
                                data = null;
                                out.print("250 ok\r\n");
                            } else {
                                // Header and body lines are kept together, joined with '\n', so
                                // the test can search the text for the Subject header.
                                data.append(line).append('\n');
                            }
                        } else if (line.startsWith("DATA")) {
                            data = new StringBuilder();
                            out.print("354 go\r\n");
                        } else if (line.startsWith("QUIT")) {
                            out.print("221 bye\r\n");
                            out.flush();
                            break;
                        } else {
                            out.print("250 ok\r\n");
                        }
                        out.flush();
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // As a daemon thread, a listener still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }
}
