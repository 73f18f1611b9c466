/*
 * Builds a dialog with a host:port text area and a result list. The Test button calls test, and so
 * does the constructor when hosts are given. test checks every entry in a background task under
 * the masker service and replaces the results on success. The static helpers need no dialog and
 * turn bootstrap server lists or URL lists into host:port entries.
 */
package com.brabevex.kafkio.gui.networktool;

import com.brabevex.common.javafx.gui.controls.helpers.ControlHelpers;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.BaseDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

/**
 * The Network Tool dialog: tells for each host:port whether a TCP connection can be opened to it.
 */
public class NetworkTool extends BaseDialog<Void> {

    /**
     * Each attempt waits at most five seconds and the entries are checked one after another, so
     * ten unreachable hosts can take fifty seconds.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final KafkIoServices services;
    private final TextArea hostsArea = new TextArea();
    private final ListView<String> results = new ListView<>();
    private final VBox content;

    public NetworkTool(KafkIoServices services, List<String> hosts) {
        this.services = services;
        setTitle(Messages.translate("Network Tool"));
        hostsArea.setId("networkToolHosts");
        hostsArea.setPromptText(Messages.translate("host:port, one per line"));
        hostsArea.setPrefRowCount(4);
        hostsArea.setText(String.join("\n", hosts));
        results.setId("networkToolResults");
        results.setPrefHeight(150);
        content = new VBox(5, new Label(Messages.translate("Hosts")), hostsArea,
                new Label(Messages.translate("Results")), results);
        getDialogPane().setContent(content);

        ButtonType test = new ButtonType(Messages.translate("Test"), ButtonBar.ButtonData.OTHER);
        getDialogPane().getButtonTypes().addAll(test, ButtonType.CLOSE);
        ControlHelpers.addButtonHandler(test, getDialogPane(), e -> test());
        // Opening the tool with hosts tests them at once, without a click on Test.
        if (!hosts.isEmpty()) {
            test();
        }
    }

    private void test() {
        List<String> hosts = parseHosts(hostsArea.getText().replace('\n', ','));
        BackgroundTask<List<String>> task = BackgroundTask
                .of(() -> hosts.stream().map(host -> host + ": " + check(host)).toList())
                .onSuccess(results.getItems()::setAll);
        services.getMaskerService().runTask(content, Messages.translate("Testing connection(s)..."), task);
    }

    /** "open", or "closed" with the reason, after trying a TCP connection to host:port. */
    public static String check(String hostAndPort) {
        // The last colon separates the port, so a bracketed IPv6 address such as [::1]:9092 keeps
        // its own colons and becomes host ::1. A colon <= 0 means there is no colon or nothing
        // before it.
        int colon = hostAndPort.lastIndexOf(':');
        if (colon <= 0) {
            return Messages.translate("no port given");
        }
        String host = hostAndPort.substring(0, colon).replace("[", "").replace("]", "");
        try (Socket socket = new Socket()) {
            // A port that is not a number or is out of range throws IllegalArgumentException,
            // which is reported as closed, the same as a refused connection.
            socket.connect(new InetSocketAddress(host, Integer.parseInt(hostAndPort.substring(colon + 1))), TIMEOUT_MILLIS);
            return Messages.translate("open");
        } catch (IOException | IllegalArgumentException e) {
            return Messages.translate("closed (%0)", e.getMessage());
        }
    }

    /** The host:port entries of a comma or blank separated list, e.g. a bootstrap servers list. */
    public static List<String> parseHosts(String hosts) {
        if (hosts == null) {
            return List.of();
        }
        // Splits on runs of commas and whitespace and drops blank pieces, such as the empty first
        // piece that a leading comma produces.
        return Arrays.stream(hosts.split("[,\\s]+")).filter(h -> !h.isBlank()).toList();
    }

    /** The host:port of each URL in a comma separated list; the port defaults by scheme. */
    public static List<String> parseUrls(String urls) {
        return parseHosts(urls).stream().map(url -> {
            try {
                URI uri = URI.create(url);
                int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
                // An entry with no host is passed on unchanged. A bare broker:9092 is one such
                // entry, because URI reads broker as its scheme.
                return uri.getHost() == null ? url : uri.getHost() + ":" + port;
            } catch (IllegalArgumentException e) {
                return url;
            }
        }).toList();
    }
}
