/*
 * Shows the JVM's current heap figures in an info dialog and writes the same text to the log.
 */
package ct.debug;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.MainMenu;

import ct.action.ActionBase;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Slf4j
public class HeapStats extends ActionBase<HeapStats> {

    private final KafkIoServices stateManager;

    public HeapStats(MainMenu mainMenu, KafkIoServices stateManager) {
        super(mainMenu);
        this.stateManager = stateManager;
    }

    @Override
    public void execute() {
        Runtime runtime = Runtime.getRuntime();
        // Each figure is bytes divided by FileUtils.ONE_MB using integer division, so it is
        // truncated, e.g. 1572864 bytes shows as 1. Used is total minus free, and max is the limit
        // the heap may grow to.
        String memStats =
                "***** Heap utilization statistics [MB] *****" + "\n\n" +
                        "\tTotal Memory: " + runtime.totalMemory() / FileUtils.ONE_MB + "\n" +
                        "\tFree Memory: " + runtime.freeMemory() / FileUtils.ONE_MB + "\n" +
                        "\tUsed Memory: " + (runtime.totalMemory() - runtime.freeMemory()) / FileUtils.ONE_MB + "\n" +
                        "\tMax Memory: " + runtime.maxMemory() / FileUtils.ONE_MB;

        stateManager.getDialogHost().showInfo(
                getOwnerWindow(),
                "State Manager",
                memStats);
        log.info(memStats);
    }
}
