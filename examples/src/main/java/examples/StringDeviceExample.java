/*
 * Connects a TCP text device to the string device binding and drives it from the command line.
 * initialize opens the socket, fills the inherited streams and starts a daemon thread. That thread
 * queues each received line as a message and notifies the listener, then closes the device when
 * the stream ends. main registers the item configs and starts the binding. It then turns each
 * input line into a command until quit or end of input.
 */
package examples;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.openhab.binding.stringdevice.InitializationException;
import org.openhab.binding.stringdevice.StringDevice;
import org.openhab.binding.stringdevice.StringDeviceBindingProvider;
import org.openhab.binding.stringdevice.internal.StringDeviceBinding;
import org.openhab.core.items.Item;
import org.openhab.core.library.items.NumberItem;
import org.openhab.core.library.items.StringItem;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.types.Command;
import org.openhab.model.item.binding.BindingConfigParseException;
import org.osgi.service.cm.ConfigurationException;

/**
 * Part 009 as a binding that uses it would: a text device over TCP and its provider. Then the host's part:
 * each argument is an item config {@code <Type>:<item>=<host:port>;REGEXP(<pattern>)[;<param>...]} (Type
 * Number, String or Switch), each update is printed as {@code update <item> <state>}, and each line of
 * standard input {@code <item> <command>} is a command (a number or a text); {@code quit} ends.
 */
public class StringDeviceExample {

    /** A device reached over TCP, its identity host:port; each line it sends is a message, each message sent a line. */
    public static class TcpDevice extends StringDevice {

        private Socket socket;

        public TcpDevice(String identity) {
            super(identity);
        }

        @Override
        public synchronized void initialize() throws InitializationException {
            // The port follows the last colon, so localhost:4000 gives host localhost and port
            // 4000. With no colon, substring throws, and a bad port throws NumberFormatException;
            // both are caught below as RuntimeException.
            int colon = identity.lastIndexOf(':');
            try {
                socket = new Socket(identity.substring(0, colon), Integer.parseInt(identity.substring(colon + 1)));
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            } catch (IOException | RuntimeException e) {
                throw new InitializationException("cannot connect to " + identity + ": " + e.getMessage());
            }
            // The reader keeps the socket it was started for, so after a later initialize it can
            // tell that its connection is no longer the current one.
            Socket connected = socket;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            Thread thread = new Thread(() -> read(connected, reader), "reader " + identity);
            // A daemon thread does not keep the JVM running once main returns.
            thread.setDaemon(true);
            thread.start();
        }

        private void read(Socket connected, BufferedReader reader) {
            try {
                for (String line; (line = reader.readLine()) != null;) {
                    // Locks the inherited messages list while this thread adds to it.
                    synchronized (messages) {
                        messages.add(line);
                    }
                    notifyListener();
                }
                logger.info("Device {} closed the connection", identity);
            } catch (IOException e) {
                logger.info("Connection to device {} lost: {}", identity, e.getMessage());
            }
            // Closes only while the socket is still the one this reader serves, so a stale reader
            // cannot close a newer connection. It takes the same device lock as initialize and
            // close.
            synchronized (this) {
                if (socket == connected) {
                    close();
                }
            }
        }

        @Override
        public boolean writeString(String msg) {
            // Ends each message with a newline, so each message sent is one line.
            return super.writeString(msg + "\n");
        }

        @Override
        public synchronized void close() {
            inputStream = null;
            outputStream = null;
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("Closing device {}: {}", identity, e.getMessage());
            }
        }
    }

    public static class TcpDeviceProvider extends StringDeviceBindingProvider {

        @Override
        public StringDevice createDevice(String identity) {
            return new TcpDevice(identity);
        }
    }

    /** An item type that the binding doesn't take. */
    record SwitchItem(String getName) implements Item {
    }

    public static void main(String[] args) throws IOException, ConfigurationException {
        TcpDeviceProvider provider = new TcpDeviceProvider();
        provider.setEventPublisher((itemName, state) -> System.out.println("update " + itemName + " " + state));
        for (String arg : args) {
            int colon = arg.indexOf(':');
            int eq = arg.indexOf('=');
            // Needs a colon with an equals sign after it; a missing equals sign gives -1, which is
            // below any colon found. String:t=localhost:4000;REGEXP(.*) gives colon 6 and eq 8, so
            // name t and config localhost:4000;REGEXP(.*).
            if (colon < 0 || eq < colon) {
                System.err.println("not an item config: " + arg);
                continue;
            }
            String name = arg.substring(colon + 1, eq);
            String config = arg.substring(eq + 1);
            Item item = switch (arg.substring(0, colon)) {
                case "Number" -> new NumberItem(name);
                case "String" -> new StringItem(name);
                // Any other type name, Switch included, becomes the local SwitchItem record.
                default -> new SwitchItem(name);
            };
            try {
                // The type is checked before the config is processed. A
                // BindingConfigParseException from either step is printed, and the loop goes on to
                // the next argument.
                provider.validateItemType(item, config);
                provider.processBindingConfiguration("example.items", item, config);
                System.out.println("config " + name + " taken, device " + provider.getItemDevice(name));
            } catch (BindingConfigParseException e) {
                System.out.println("config " + name + " refused: " + e.getMessage());
            }
        }

        StringDeviceBinding binding = new StringDeviceBinding();
        binding.addBindingProvider(provider);
        binding.updated(null);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
            int space = line.indexOf(' ');
            if (space < 0) {
                System.err.println("<item> <command>");
                continue;
            }
            String value = line.substring(space + 1);
            // Whole or decimal numbers such as 5 or -2.5 become DecimalType, while anything else,
            // 1e3 or .5 included, is sent as text.
            Command command = value.matches("-?\\d+(\\.\\d+)?") ? new DecimalType(value) : new StringType(value);
            // The item name is the text before the first space, and the rest, spaces and all, is
            // the command.
            binding.receiveCommand(line.substring(0, space), command);
        }
        binding.deactivate();
    }
}
