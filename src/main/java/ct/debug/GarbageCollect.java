/*
 * Asks the JVM to run garbage collection through System.gc when the action runs; the JVM may treat
 * that call only as a hint.
 */
package ct.debug;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.MainMenu;

import ct.action.ActionBase;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GarbageCollect extends ActionBase<GarbageCollect> {

    private final KafkIoServices stateManager;

    public GarbageCollect(MainMenu mainMenu, KafkIoServices stateManager) {
        super(mainMenu);
        this.stateManager = stateManager;
    }

    @Override
    public void execute() {
        System.gc();
    }
}
