/*
 * Action that opens the Network Tool dialog through the dialog host. The object factory builds the
 * dialog from the owner node, the services and the hosts to prefill.
 */
package com.brabevex.kafkio.gui.networktool;

import com.brabevex.kafkio.gui.KafkIoServices;

import ct.action.ActionBase;

import java.util.List;

import javafx.scene.Node;

/** Opens the Network Tool on the given hosts (Tools › Network Tool, the Test links of the cluster dialog). */
public class ConnectionTestTask extends ActionBase<ConnectionTestTask> {

    private final KafkIoServices services;
    private final List<String> hosts;

    public ConnectionTestTask(Node owner, KafkIoServices services) {
        this(owner, services, List.of());
    }

    public ConnectionTestTask(Node owner, KafkIoServices services, List<String> hosts) {
        super(owner);
        this.services = services;
        // A null list becomes empty, so the tool opens blank and runs no test on its own.
        this.hosts = hosts == null ? List.of() : hosts;
    }

    @Override
    public void execute() {
        services.getDialogHost().showDialog(services.getObjectFactory().create(getOwner(), NetworkTool.class, services, hosts));
    }
}
