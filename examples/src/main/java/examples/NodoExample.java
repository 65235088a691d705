package examples;

import org.openhab.binding.nodo.internal.model.NodoEventListener;
import org.openhab.binding.nodo.internal.model.events.BootEvent;
import org.openhab.binding.nodo.internal.model.events.NodoEvent;
import org.openhab.binding.nodo.internal.model.events.VariableEvent;

/**
 * Hands a few events of part 007 to a NodoEventListener, which prints their states. Each argument is
 * an event: {@code boot:<unit>} or {@code var:<id>=<value>}.
 */
public class NodoExample {

    public static void main(String[] args) {
        NodoEventListener listener = event -> System.out.println(event + " -> " + event.getState());
        for (String arg : args) {
            NodoEvent event;
            if (arg.startsWith("boot:")) {
                event = new BootEvent(arg.substring(5));
            } else if (arg.startsWith("var:") && arg.contains("=")) {
                int eq = arg.indexOf('=');
                event = new VariableEvent(arg.substring(4, eq), Double.parseDouble(arg.substring(eq + 1)));
            } else {
                System.err.println("not an event: " + arg + " (boot:<unit> or var:<id>=<value>)");
                continue;
            }
            listener.eventReceived(event);
        }
    }
}
