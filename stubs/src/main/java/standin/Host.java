/*
 * Stand-in for the home-automation host (the runtime the bindings plug into): it creates the components and
 * things named in a things file, joins the handlers as the host does, prints one line for each event the handlers
 * report and relays the commands typed on standard input. Run: standin.Host stubs/things/NNN.things
 */
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpConversation;
import org.eclipse.jetty.client.HttpRequest;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.openhab.core.audio.AudioHTTPServer;
import org.openhab.core.audio.AudioSink;
import org.openhab.core.audio.AudioStream;
import org.openhab.core.audio.URLAudioStream;
import org.openhab.core.auth.client.oauth2.OAuthFactory;
import org.openhab.core.automation.annotation.RuleAction;
import org.openhab.core.config.core.ConfigDescription;
import org.openhab.core.config.core.ConfigDescriptionParameter;
import org.openhab.core.config.core.ConfigDescriptionProvider;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.config.core.status.ConfigStatusProvider;
import org.openhab.core.config.discovery.DiscoveryListener;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.config.discovery.DiscoveryService;
import org.openhab.core.config.discovery.mdns.MDNSDiscoveryParticipant;
import org.openhab.core.i18n.LocaleProvider;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.i18n.TranslationProvider;
import org.openhab.core.io.net.http.HttpClientFactory;
import org.openhab.core.io.net.http.WebSocketFactory;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.NextPreviousType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.OpenClosedType;
import org.openhab.core.library.types.PercentType;
import org.openhab.core.library.types.PlayPauseType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.RewindFastforwardType;
import org.openhab.core.library.types.StopMoveType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.library.types.UpDownType;
import org.openhab.core.net.NetworkAddressService;
import org.openhab.core.service.WatchService;
import org.openhab.core.storage.Storage;
import org.openhab.core.storage.StorageService;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.Channel;
import org.openhab.core.thing.ChannelGroupUID;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingRegistry;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.ThingStatusInfo;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.BridgeHandler;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerCallback;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.openhab.core.thing.binding.ThingTypeProvider;
import org.openhab.core.thing.binding.builder.ChannelBuilder;
import org.openhab.core.thing.internal.BridgeImpl;
import org.openhab.core.thing.internal.ThingImpl;
import org.openhab.core.thing.type.ChannelDefinition;
import org.openhab.core.thing.type.ChannelGroupType;
import org.openhab.core.thing.type.ChannelGroupTypeRegistry;
import org.openhab.core.thing.type.ChannelGroupTypeUID;
import org.openhab.core.thing.type.ChannelType;
import org.openhab.core.thing.type.ChannelTypeProvider;
import org.openhab.core.thing.type.DynamicStateDescriptionProvider;
import org.openhab.core.thing.type.ThingType;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.State;
import org.openhab.core.types.StateDescription;
import org.openhab.core.types.TimeSeries;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host: {@link #load} takes things-file lines, {@link #run} one typed command, {@link #close} disposes all.
 * Events go to the PrintStream given to the constructor; host services are handed to constructors by type.
 */
@NonNullByDefault
public class Host implements AutoCloseable {

    private static final Pattern TEXT_KEY = Pattern.compile("@text/(\\S+)\\s*(.*)");
    private static final Pattern TEXT_ARGUMENT = Pattern.compile("\"([^\"]*)\"");

    private final PrintStream out;
    /** Host services by the type a constructor asks for. */
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final List<Object> components = new CopyOnWriteArrayList<>();
    private final Map<ThingUID, Thing> things = new ConcurrentHashMap<>();
    /** Things in the order they were loaded. */
    private final List<ThingUID> loaded = new CopyOnWriteArrayList<>();
    /** Things whose handlers were started, in that order (disposed in reverse). */
    private final List<ThingUID> started = new CopyOnWriteArrayList<>();
    private final Map<ThingUID, List<Object>> handlerServices = new ConcurrentHashMap<>();
    private final List<DiscoveryService> discoveryServices = new CopyOnWriteArrayList<>();
    private final Map<ThingUID, DiscoveryResult> inbox = new ConcurrentHashMap<>();
    /** Last printed properties and configuration of each thing, to print only what changed. */
    private final Map<ThingUID, Map<String, String>> printed = new ConcurrentHashMap<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "host-events");
        thread.setDaemon(true);
        return thread;
    });
    private final Callback callback = new Callback();
    private final DiscoveryListener inboxListener = this::discovered;
    private final BundleContext bundleContext = proxy(BundleContext.class);
    private final ComponentContext componentContext = proxy(ComponentContext.class);
    private final Bundle bundle = proxy(Bundle.class);
    private boolean closed;

    public Host(PrintStream out) {
        this.out = out;
        addService(HttpClientFactory.class, new RedirectingHttpClientFactory(System.getProperty("standin.redirect", "")));
        // Gives the default text formatted with the arguments and ignores bundle and key, so a
        // binding's translated texts never appear; the openHAB translation provider first looks
        // the key up in the bundle's i18n files and falls back to the default text only when it is
        // not found.
        addService(TranslationProvider.class, (bundle, key, defaultText, locale, arguments) -> defaultText == null
                ? null
                : MessageFormat.format(defaultText, arguments == null ? new Object[0] : arguments));
        addService(LocaleProvider.class, Locale::getDefault);
        addService(WebSocketFactory.class, new WebSocketFactory());
        addService(NetworkAddressService.class, new NetworkAddressService());
        addService(AudioHTTPServer.class, new AudioHTTPServer());
        addService(ThingRegistry.class, things::get);
        addService(TimeZoneProvider.class, ZoneId::systemDefault);
        addService(ChannelGroupTypeRegistry.class, new ChannelGroupTypeRegistry());
        addService(WatchService.class, new WatchService());
        addService(StorageService.class, new MemoryStorageService());
        addService(OAuthFactory.class, new OAuthFactory((HttpClientFactory) services.get(HttpClientFactory.class)));
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        host.load(Files.readAllLines(Path.of(args[0])).toArray(String[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.run(line)) {
            // next command
        }
        host.close();
        System.exit(0);
    }

    /** Adds a host service that constructors get by its type. */
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> @Nullable T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public @Nullable Thing getThing(ThingUID uid) {
        return things.get(uid);
    }

    /**
     * Takes things-file lines ({@code component <class> [key=value ...]}, {@code thing <uid> [bridge=<uid>] [key=value ...]},
     * {@code #} comments), then starts the handlers of the new things, bridges first.
     */
    public void load(String... lines) throws Exception {
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "", "#" -> {
                }
                case "component" -> addComponent(Class.forName(words[1]), settings(words));
                case "thing" -> addThing(words);
                default -> {
                    if (!words[0].startsWith("#")) {
                        throw new IllegalArgumentException("Unknown things-file line: " + line);
                    }
                }
            }
        }
        startThings();
    }

    /**
     * Runs one typed command; false once it was {@code quit}.
     */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "quit" -> {
                    close();
                    return false;
                }
                case "scan" -> {
                    discoveryServices.forEach(service -> service.startScan(null));
                    scanMdns();
                }
                case "approve" -> approve(new ThingUID(argument));
                case "remove" -> remove(new ThingUID(argument));
                case "play" -> play(argument);
                case "config" -> configure(argument);
                case "describe" -> describe(new ChannelUID(argument));
                case "action" -> action(argument);
                default -> {
                    if (words[0].startsWith("#")) {
                        break;
                    }
                    ChannelUID channelUID = new ChannelUID(words[0]);
                    handler(channelUID.getThingUID()).handleCommand(channelUID, parseCommand(argument));
                }
            }
        } catch (Exception e) {
            System.err.println("error: " + line + ": " + e);
        }
        return true;
    }

    /** A command from its typed form. */
    public static Command parseCommand(String text) {
        return switch (text) {
            case "REFRESH" -> RefreshType.REFRESH;
            case "ON", "OFF" -> OnOffType.valueOf(text);
            case "OPEN", "CLOSED" -> OpenClosedType.valueOf(text);
            case "UP", "DOWN" -> UpDownType.valueOf(text);
            case "STOP", "MOVE" -> StopMoveType.valueOf(text);
            case "PLAY", "PAUSE" -> PlayPauseType.valueOf(text);
            case "NEXT", "PREVIOUS" -> NextPreviousType.valueOf(text);
            case "REWIND", "FASTFORWARD" -> RewindFastforwardType.valueOf(text);
            default -> {
                if (text.matches("[-+]?[0-9]*\\.?[0-9]+")) {
                    yield new DecimalType(text);
                }
                if (text.matches("[0-9]*\\.?[0-9]+%")) {
                    yield new PercentType(text.substring(0, text.length() - 1));
                }
                if (text.matches("[-+]?[0-9]*\\.?[0-9]+\\s*\\S+")) {
                    try {
                        yield new QuantityType<>(text);
                    } catch (IllegalArgumentException e) {
                        // not a known unit: taken as text
                    }
                }
                yield new StringType(text);
            }
        };
    }

    /** Disposes the handlers (children first) and their services, then stops the host services. */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        List<ThingUID> order = new ArrayList<>(started);
        for (int i = order.size() - 1; i >= 0; i--) {
            disposeThing(order.get(i));
        }
        events.shutdownNow();
        for (Object service : services.values()) {
            if (service instanceof AutoCloseable closeable) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    System.err.println("error: closing " + service + ": " + e);
                }
            }
        }
    }

    private void discovered(@Nullable DiscoveryService source, DiscoveryResult result) {
        inbox.put(result.getThingUID(), result);
        out.println("discovered " + result.getThingUID() + " " + result.getLabel() + " "
                + new TreeMap<>(result.getProperties()));
    }

    /** Asks each state description provider in turn, each given the description so far. */
    private void describe(ChannelUID channelUID) {
        Thing thing = things.get(channelUID.getThingUID());
        Channel own = thing == null ? null : thing.getChannel(channelUID.getId());
        Channel channel = own != null ? own : new Channel(channelUID);
        // The chain starts from null, so the first dynamic provider gets no original description;
        // in openHAB the original handed to these providers is the state description of the
        // channel's type.
        @Nullable
        StateDescription description = null;
        for (Object component : components) {
            if (component instanceof DynamicStateDescriptionProvider provider) {
                StateDescription answer = provider.getStateDescription(channel, description, Locale.getDefault());
                description = answer != null ? answer : description;
            }
        }
        out.println("description " + channelUID + " " + description);
    }

    /** A user's change of a thing's configuration: {@code config <thingUID> key=value ...}. */
    private void configure(String argument) {
        String[] words = ("config " + argument).split("\\s+");
        handler(new ThingUID(words[1])).handleConfigurationUpdate(settings(words));
    }

    private void addComponent(Class<?> type, Map<String, Object> configuration) throws Exception {
        Constructor<?> constructor = constructorOf(type);
        Object component = constructor.newInstance(arguments(constructor, configuration));
        if (component instanceof BaseThingHandlerFactory
                && !List.of(constructor.getParameterTypes()).contains(ComponentContext.class)) {
            Method activate = BaseThingHandlerFactory.class.getDeclaredMethod("activate", ComponentContext.class);
            activate.setAccessible(true);
            activate.invoke(component, componentContext);
        }
        if (component instanceof DiscoveryService discovery) {
            discovery.addDiscoveryListener(inboxListener);
            discoveryServices.add(discovery);
        }
        components.add(component);
    }

    /** Looks up the services of each mDNS participant's type (6 s) and hands them to it. */
    private void scanMdns() throws IOException {
        List<MDNSDiscoveryParticipant> participants = components.stream()
                .filter(MDNSDiscoveryParticipant.class::isInstance).map(MDNSDiscoveryParticipant.class::cast).toList();
        if (participants.isEmpty()) {
            return;
        }
        try (JmDNS jmdns = JmDNS.create(InetAddress.getLocalHost())) {
            for (MDNSDiscoveryParticipant participant : participants) {
                for (ServiceInfo service : jmdns.list(participant.getServiceType(), 6000)) {
                    DiscoveryResult result = participant.createResult(service);
                    if (result != null) {
                        discovered(null, result);
                    }
                }
            }
        }
    }

    /** The audio sink of a thing's handler gets the audio at the URL, or in the file. */
    private void play(String argument) throws Exception {
        String[] words = argument.split("\\s+", 2);
        ThingUID uid = new ThingUID(words[0]);
        AudioSink sink = handlerServices.getOrDefault(uid, List.of()).stream().filter(AudioSink.class::isInstance)
                .map(AudioSink.class::cast).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No audio sink for " + uid));
        String source = words[1];
        sink.process(source.contains("://") ? new URLAudioStream(source) : new FileAudioStream(Path.of(source)));
    }

    /** A file's audio, as the host hands it to a sink. */
    private static class FileAudioStream extends AudioStream {
        private final InputStream in;

        FileAudioStream(Path file) throws IOException {
            in = Files.newInputStream(file);
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return in.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    private void addThing(String[] words) {
        ThingUID uid = new ThingUID(words[1]);
        ThingUID bridgeUID = null;
        Map<String, Object> configuration = new HashMap<>();
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if ("bridge".equals(pair[0])) {
                bridgeUID = new ThingUID(pair[1]);
            } else {
                configuration.put(pair[0], value(pair.length > 1 ? pair[1] : ""));
            }
        }
        addThing(new ThingImpl(uid.getThingTypeUID(), uid, bridgeUID, new Configuration(configuration), Map.of(),
                null));
    }

    /** The key=value pairs after the second word of a line, as a component's or a thing's configuration. */
    private static Map<String, Object> settings(String[] words) {
        Map<String, Object> settings = new HashMap<>();
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            settings.put(pair[0], value(pair.length > 1 ? pair[1] : ""));
        }
        return settings;
    }

    /** A number, true or false, else text; text in double quotes stays text ("7"). */
    private static Object value(String text) {
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("[-+]?[0-9]*\\.?[0-9]+")) {
            return new BigDecimal(text);
        }
        return "true".equals(text) || "false".equals(text) ? Boolean.valueOf(text) : text;
    }

    private void addThing(Thing thing) {
        if (things.putIfAbsent(thing.getUID(), thing) != null) {
            throw new IllegalArgumentException("Thing exists already: " + thing.getUID());
        }
        applyThingType(thing);
        loaded.add(thing.getUID());
        printed.put(thing.getUID(), snapshot(thing));
    }

    /**
     * As the host does with a new thing of a known type: its channels from the thing type, each with the defaults
     * of its channel type's configuration, and the thing type's defaults for the parameters left out.
     */
    private void applyThingType(Thing thing) {
        ThingType type = provided(ThingTypeProvider.class, p -> p.getThingType(thing.getThingTypeUID(), null));
        if (type == null) {
            return;
        }
        URI uri = type.getConfigDescriptionURI();
        if (uri != null) {
            addDefaults(thing.getUID().toString(), thing.getConfiguration(), uri);
        }
        List<Channel> channels = new ArrayList<>();
        for (ChannelDefinition definition : type.getChannelDefinitions()) {
            ChannelUID channelUID = new ChannelUID(thing.getUID(), definition.getId());
            Configuration configuration = new Configuration();
            ChannelType channelType = provided(ChannelTypeProvider.class,
                    p -> p.getChannelType(definition.getChannelTypeUID(), null));
            URI channelURI = channelType == null ? null : channelType.getConfigDescriptionURI();
            if (channelURI != null) {
                addDefaults(channelUID.toString(), configuration, channelURI);
            }
            // Channels here carry only their UID and the defaulted configuration; openHAB's thing
            // factory also gives each one its channel type UID, label, accepted item type and kind
            // from the channel type.
            channels.add(new Channel(channelUID, configuration));
        }
        if (thing instanceof ThingImpl impl) {
            impl.setChannels(channels);
        }
        out.println("channels " + thing.getUID() + " "
                + String.join(",", channels.stream().map(c -> c.getUID().getId()).toList()));
    }

    /** Puts the described defaults of the parameters the configuration leaves out, typed as the host reads them. */
    private void addDefaults(String uid, Configuration configuration, URI uri) {
        ConfigDescription description = provided(ConfigDescriptionProvider.class,
                p -> p.getConfigDescription(uri, null));
        for (ConfigDescriptionParameter parameter : description == null ? List.<ConfigDescriptionParameter> of()
                : description.getParameters()) {
            String value = parameter.getDefault();
            if (value != null && !configuration.containsKey(parameter.getName())) {
                configuration.put(parameter.getName(), switch (parameter.getType()) {
                    case INTEGER, DECIMAL -> new BigDecimal(value);
                    case BOOLEAN -> Boolean.valueOf(value);
                    default -> value;
                });
                out.println("config " + uid + " " + parameter.getName() + "=" + value);
            }
        }
    }

    /** The first answer of the components that provide types or descriptions. */
    private <P, T> @Nullable T provided(Class<P> provider, Function<P, @Nullable T> lookup) {
        return components.stream().filter(provider::isInstance).map(provider::cast).map(lookup)
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Calls a rule action of the thing's actions service: the method by its name, or by the name its scope's
     * prefix leaves (setRGBValues for brickletLEDStripSetRGBValues); the arguments are read by the parameters'
     * types, arrays comma-separated. Prints what the action gives back.
     */
    private void action(String argument) throws Exception {
        String[] words = argument.split("\\s+");
        ThingUID uid = new ThingUID(words[0]);
        String name = words[1];
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Object service : handlerServices.getOrDefault(uid, List.of())) {
            for (Method method : service.getClass().getMethods()) {
                if (method.isAnnotationPresent(RuleAction.class) && !Modifier.isStatic(method.getModifiers())
                        && (method.getName().equals(name) || method.getName().endsWith(suffix))
                        && method.getParameterCount() == words.length - 2) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] arguments = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        arguments[i] = argument(types[i], words[i + 2]);
                    }
                    Object result;
                    try {
                        result = method.invoke(service, arguments);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception cause ? cause : e;
                    }
                    out.println("action " + uid + " " + name + (result == null ? "" : " " + text(result)));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No action " + name + " with " + (words.length - 2) + " arguments for "
                + uid);
    }

    private static Object argument(Class<?> type, String text) {
        if (type.isArray()) {
            String[] parts = text.isEmpty() ? new String[0] : text.split(",");
            Object array = Array.newInstance(type.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) {
                Array.set(array, i, argument(type.getComponentType(), parts[i]));
            }
            return array;
        }
        if (type == String.class) {
            return text;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (type == char.class || type == Character.class) {
            return text.charAt(0);
        }
        BigDecimal number = new BigDecimal(text);
        if (type == int.class || type == Integer.class) {
            return number.intValueExact();
        } else if (type == short.class || type == Short.class) {
            return number.shortValueExact();
        } else if (type == long.class || type == Long.class) {
            return number.longValueExact();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        return number;
    }

    /** A result as text: maps by key, arrays as [a, b, ...]. */
    private static String text(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, String> sorted = new TreeMap<>();
            map.forEach((key, item) -> sorted.put(String.valueOf(key), item == null ? "null" : text(item)));
            return sorted.toString();
        } else if (value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(String.valueOf(Array.get(value, i)));
            }
            return items.toString();
        }
        return value.toString();
    }

    /** The inbox's approval: the result's properties become the thing's configuration and properties. */
    private void approve(ThingUID uid) throws Exception {
        DiscoveryResult result = inbox.get(uid);
        if (result == null) {
            throw new IllegalArgumentException("Not in the inbox: " + uid);
        }
        Map<String, String> properties = new HashMap<>();
        result.getProperties().forEach((key, value) -> properties.put(key, value.toString()));
        // Every result property lands in both the configuration and the properties; the openHAB
        // inbox puts into the configuration only those that its thing type's configuration
        // description names, and the rest into the properties.
        addThing(new ThingImpl(result.getThingTypeUID(), uid, result.getBridgeUID(),
                new Configuration(result.getProperties()), properties, result.getLabel()));
        inbox.remove(uid);
        startThings();
    }

    private synchronized void startThings() {
        for (ThingUID uid : loaded) {
            startThing(uid);
        }
    }

    /**
     * Starts one thing's handler after its bridge's: the first factory that supports its type creates it; a thing
     * becomes a bridge where another names it as one, its factory casts it to one, or its handler is a bridge's.
     */
    private void startThing(ThingUID uid) {
        Thing thing = things.get(uid);
        if (thing == null || started.contains(uid)) {
            return;
        }
        started.add(uid);
        ThingUID bridgeUID = thing.getBridgeUID();
        if (bridgeUID != null) {
            startThing(bridgeUID);
        }
        ThingHandlerFactory factory = components.stream().filter(ThingHandlerFactory.class::isInstance)
                .map(ThingHandlerFactory.class::cast).filter(f -> f.supportsThingType(uid.getThingTypeUID()))
                .findFirst().orElse(null);
        if (factory == null) {
            System.err.println("error: no factory supports " + uid);
            return;
        }
        try {
            if (things.values().stream().anyMatch(t -> uid.equals(t.getBridgeUID()))) {
                thing = asBridge(thing);
            }
            ThingHandler handler;
            try {
                handler = factory.registerHandler(thing);
            } catch (ClassCastException | IllegalStateException e) {
                thing = asBridge(thing);
                handler = factory.registerHandler(thing);
            }
            if (handler instanceof BridgeHandler && !(thing instanceof Bridge)) {
                thing = asBridge(thing);
                handler = factory.registerHandler(thing);
            }
            if (thing instanceof ThingImpl impl && impl.getChannels().isEmpty()) {
                impl.setChannels(channelsOf(uid));
            }
            thing.setHandler(handler);
            handler.setCallback(callback);
            Bridge bridge = bridgeUID == null ? null : callback.getBridge(bridgeUID);
            if (bridge instanceof BridgeImpl bridgeImpl) {
                bridgeImpl.addThing(thing);
            }
            // Initialization runs at once on the calling thread even when required parameters are
            // missing; openHAB's thing manager initializes handlers asynchronously and first keeps
            // a thing lacking required configuration UNINITIALIZED with
            // HANDLER_CONFIGURATION_PENDING.
            handler.initialize();
            if (handler instanceof ConfigStatusProvider provider) {
                out.println("configstatus " + uid + " " + provider.getConfigStatus());
            }
            startServices(uid, handler);
            BridgeHandler bridgeHandler = bridge == null ? null : bridge.getHandler();
            if (bridgeHandler != null) {
                bridgeHandler.childHandlerInitialized(handler, thing);
            }
        } catch (Exception e) {
            System.err.println("error: starting " + uid + ": " + e);
            e.printStackTrace();
        }
    }

    private Thing asBridge(Thing thing) {
        if (thing instanceof Bridge) {
            return thing;
        }
        Thing bridge = new BridgeImpl(thing.getThingTypeUID(), thing.getUID(), thing.getBridgeUID(),
                thing.getConfiguration(), thing.getProperties(), thing.getLabel());
        ((BridgeImpl) bridge).setChannels(thing.getChannels());
        things.put(thing.getUID(), bridge);
        return bridge;
    }

    /** Creates the handler's services, hands them the handler and starts them; discovery services join scans. */
    private void startServices(ThingUID uid, ThingHandler handler) throws Exception {
        List<Object> list = new ArrayList<>();
        for (Class<? extends ThingHandlerService> type : handler.getServices()) {
            // made through its constructor without parameters where it has one
            Constructor<?> constructor = List.of(type.getConstructors()).stream()
                    .filter(c -> c.getParameterCount() == 0).findFirst().orElseGet(() -> constructorOf(type));
            Object service = constructor.newInstance(arguments(constructor));
            if (service instanceof ThingHandlerService handlerService) {
                handlerService.setThingHandler(handler);
                handlerService.activate();
                handlerService.initialize();
            }
            if (service instanceof DiscoveryService discovery) {
                discovery.addDiscoveryListener(inboxListener);
                discoveryServices.add(discovery);
            }
            list.add(service);
        }
        handlerServices.put(uid, list);
    }

    /** The thing's removal: REMOVING, then the handler's handleRemoval; its REMOVED makes the host forget it. */
    private void remove(ThingUID uid) {
        ThingHandler handler = handler(uid);
        callback.statusUpdated(handler.getThing(), new ThingStatusInfo(ThingStatus.REMOVING, ThingStatusDetail.NONE,
                null));
        handler.handleRemoval();
    }

    private synchronized void forget(ThingUID uid) {
        disposeThing(uid);
        things.remove(uid);
        loaded.remove(uid);
        printed.remove(uid);
    }

    private void disposeThing(ThingUID uid) {
        Thing thing = things.get(uid);
        ThingHandler handler = thing == null ? null : thing.getHandler();
        if (thing == null || handler == null) {
            return;
        }
        for (Object service : handlerServices.getOrDefault(uid, List.of())) {
            if (service instanceof DiscoveryService discovery) {
                discovery.removeDiscoveryListener(inboxListener);
                discoveryServices.remove(discovery);
            }
            if (service instanceof ThingHandlerService handlerService) {
                handlerService.dispose();
                handlerService.deactivate();
            }
        }
        handlerServices.remove(uid);
        try {
            handler.dispose();
        } catch (RuntimeException e) {
            System.err.println("error: disposing " + uid + ": " + e);
        }
        ThingUID bridgeUID = thing.getBridgeUID();
        Bridge bridge = bridgeUID == null ? null : callback.getBridge(bridgeUID);
        BridgeHandler bridgeHandler = bridge == null ? null : bridge.getHandler();
        if (bridgeHandler != null) {
            bridgeHandler.childHandlerDisposed(handler, thing);
        }
        handler.setCallback(null);
        thing.setHandler(null);
        started.remove(uid);
    }

    private ThingHandler handler(ThingUID uid) {
        Thing thing = things.get(uid);
        ThingHandler handler = thing == null ? null : thing.getHandler();
        if (handler == null) {
            throw new IllegalArgumentException("No handler for " + uid);
        }
        return handler;
    }

    /** The public constructor with the most parameters, as the component runtime picks it. */
    private static Constructor<?> constructorOf(Class<?> type) {
        // The choice goes by parameter count alone; the OSGi component runtime uses the
        // constructor marked @Activate and otherwise the public one without parameters.
        return List.of(type.getConstructors()).stream().max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalArgumentException("No public constructor: " + type.getName()));
    }

    /** Host services, contexts and earlier components, by parameter type. */
    private Object[] arguments(Constructor<?> constructor) {
        return arguments(constructor, Map.of());
    }

    /** The same, and a component's configuration for a Map parameter. */
    private Object[] arguments(Constructor<?> constructor, Map<String, Object> configuration) {
        Class<?>[] types = constructor.getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            Object argument = type == ComponentContext.class ? componentContext
                    : type == BundleContext.class ? bundleContext
                    : type == Map.class ? configuration : services.get(type);
            if (argument == null) {
                argument = components.stream().filter(type::isInstance).findFirst().orElseGet(
                        () -> services.values().stream().filter(type::isInstance).findFirst().orElse(null));
            }
            if (argument == null) {
                throw new IllegalStateException(
                        "No host service " + type.getName() + " for " + constructor.getDeclaringClass().getName());
            }
            arguments[i] = argument;
        }
        return arguments;
    }

    /** The OSGi contexts: the component context hands out the bundle context; other calls answer nothing. */
    private <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { type },
                (self, method, args) -> switch (method.getName()) {
                    case "getBundleContext" -> bundleContext;
                    case "getBundle" -> bundle;
                    // framework properties: the system's
                    case "getProperty" -> System.getProperty((String) args[0]);
                    // Only the service object is used; its class names and properties are ignored,
                    // and no other part can look the service up, unlike a framework service
                    // registry.
                    case "registerService" -> register(args[1]);
                    // Every getProperties call gets an empty table, whereas a real component
                    // context always holds at least component.name and component.id among its
                    // properties.
                    case "getProperties" -> new java.util.Hashtable<String, Object>();
                    case "toString" -> "standin " + type.getSimpleName();
                    case "hashCode" -> System.identityHashCode(self);
                    case "equals" -> self == args[0];
                    default -> method.getReturnType() == boolean.class ? false : null;
                }));
    }

    /** A service a part registers itself: a discovery service joins the scans until it is unregistered. */
    private ServiceRegistration<?> register(Object service) {
        if (service instanceof DiscoveryService discovery) {
            discovery.addDiscoveryListener(inboxListener);
            discoveryServices.add(discovery);
        }
        return (ServiceRegistration<?>) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { ServiceRegistration.class }, (self, method, args) -> {
                    if ("unregister".equals(method.getName()) && service instanceof DiscoveryService discovery) {
                        discovery.removeDiscoveryListener(inboxListener);
                        discoveryServices.remove(discovery);
                    }
                    return null;
                });
    }

    /**
     * The channels the thing's type gives it in the OH-INF/thing XML files on the class path: the type's own and
     * those of its channel groups (group#channel).
     */
    private static List<Channel> channelsOf(ThingUID uid) throws Exception {
        List<Channel> channels = new ArrayList<>();
        XPath xpath = XPathFactory.newInstance().newXPath();
        String type = "/thing-descriptions[@bindingId='" + uid.getBindingId()
                + "']/*[(self::thing-type or self::bridge-type) and @id='" + uid.getThingTypeId() + "']";
        for (URL folder : Collections.list(Host.class.getClassLoader().getResources("OH-INF/thing"))) {
            try (Stream<Path> files = Files.list(Path.of(folder.toURI()))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".xml")).toList()) {
                    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(file.toFile());
                    NodeList own = (NodeList) xpath.evaluate(type + "/channels/channel", document,
                            XPathConstants.NODESET);
                    for (int i = 0; i < own.getLength(); i++) {
                        channels.add(new Channel(new ChannelUID(uid, ((Element) own.item(i)).getAttribute("id"))));
                    }
                    NodeList groups = (NodeList) xpath.evaluate(type + "/channel-groups/channel-group", document,
                            XPathConstants.NODESET);
                    for (int i = 0; i < groups.getLength(); i++) {
                        Element group = (Element) groups.item(i);
                        NodeList members = (NodeList) xpath.evaluate("/thing-descriptions/channel-group-type[@id='"
                                + group.getAttribute("typeId") + "']/channels/channel", document,
                                XPathConstants.NODESET);
                        for (int j = 0; j < members.getLength(); j++) {
                            channels.add(new Channel(new ChannelUID(uid, group.getAttribute("id"),
                                    ((Element) members.item(j)).getAttribute("id"))));
                        }
                    }
                }
            }
        }
        return channels;
    }

    /** A description {@code @text/<key> ["arg", ...]} as the text of the binding's bundle, the arguments filled in. */
    private static String localized(ThingUID uid, ThingStatusInfo status) {
        Matcher text = TEXT_KEY.matcher(Objects.toString(status.getDescription(), ""));
        if (!text.matches()) {
            return status.toString();
        }
        try {
            String pattern = ResourceBundle.getBundle("OH-INF.i18n." + uid.getBindingId()).getString(text.group(1));
            Object[] arguments = TEXT_ARGUMENT.matcher(text.group(2)).results().map(r -> r.group(1)).toArray();
            return new ThingStatusInfo(status.getStatus(), status.getStatusDetail(),
                    MessageFormat.format(pattern, arguments)).toString();
        } catch (MissingResourceException e) {
            return status.toString();
        }
    }

    private static Map<String, String> snapshot(Thing thing) {
        Map<String, String> values = new TreeMap<>();
        thing.getProperties().forEach((key, value) -> values.put("property " + key, value));
        thing.getConfiguration().getProperties()
                .forEach((key, value) -> values.put("config " + key, value instanceof BigDecimal decimal
                        ? decimal.toPlainString()
                        : value.toString()));
        return values;
    }

    /** What the handlers report, printed one line an event. */
    private class Callback implements ThingHandlerCallback {

        @Override
        public void stateUpdated(ChannelUID channelUID, State state) {
            out.println("state " + channelUID + " " + state);
        }

        @Override
        public void statusUpdated(Thing thing, ThingStatusInfo status) {
            ThingStatusInfo previous = thing.getStatusInfo();
            // Any status is taken as it comes; openHAB's thing manager refuses a handler's
            // UNINITIALIZED, INITIALIZING and REMOVING, and while a thing is REMOVING accepts no
            // status but REMOVED.
            thing.setStatusInfo(status);
            out.println("status " + thing.getUID() + " " + localized(thing.getUID(), status));
            if (status.getStatus() == ThingStatus.REMOVED && previous.getStatus() != ThingStatus.REMOVED) {
                events.execute(() -> forget(thing.getUID()));
            }
            if (thing instanceof Bridge bridge && previous.getStatus() != status.getStatus()) {
                for (Thing child : bridge.getThings()) {
                    events.execute(() -> {
                        ThingHandler handler = child.getHandler();
                        if (handler != null) {
                            handler.bridgeStatusChanged(status);
                        }
                    });
                }
            }
        }

        @Override
        public void thingUpdated(Thing thing) {
            Thing previous = things.put(thing.getUID(), thing);
            if (previous instanceof BridgeImpl before && thing instanceof BridgeImpl after && before != after) {
                before.getThings().forEach(after::addThing);
            }
            Map<String, String> now = snapshot(thing);
            Map<String, String> last = printed.put(thing.getUID(), now);
            List<String> channels = thing.getChannels().stream().map(channel -> channel.getUID().getId()).toList();
            if (previous != null && !channels
                    .equals(previous.getChannels().stream().map(channel -> channel.getUID().getId()).toList())) {
                out.println("channels " + thing.getUID() + " " + String.join(",", channels));
            }
            now.forEach((key, value) -> {
                if (last == null || !Objects.equals(last.get(key), value)) {
                    String[] kind = key.split(" ", 2);
                    out.println(kind[0] + " " + thing.getUID() + " " + kind[1] + "=" + value);
                }
            });
        }

        @Override
        public void channelTriggered(Thing thing, ChannelUID channelUID, String event) {
            out.println("trigger " + channelUID + " " + event);
        }

        @Override
        public List<ChannelBuilder> createChannelBuilders(ChannelGroupUID channelGroupUID,
                ChannelGroupTypeUID channelGroupTypeUID) {
            ChannelGroupTypeRegistry registry = getService(ChannelGroupTypeRegistry.class);
            ChannelGroupType groupType = registry == null ? null : registry.getChannelGroupType(channelGroupTypeUID);
            // The builders carry only the channel UID; openHAB's callback also fills in each
            // channel's type, label, description and item type from the channel types of the
            // group's definitions.
            return groupType == null ? List.of()
                    : groupType.getChannelDefinitions().stream()
                            .map(definition -> ChannelBuilder.create(new ChannelUID(channelGroupUID, definition.getId())))
                            .toList();
        }

        /** Every channel a thing has counts as linked, as if each had its item. */
        @Override
        public boolean isChannelLinked(ChannelUID channelUID) {
            Thing thing = things.get(channelUID.getThingUID());
            return thing != null && thing.getChannels().stream().anyMatch(c -> c.getUID().equals(channelUID));
        }

        @Override
        public void sendTimeSeries(ChannelUID channelUID, TimeSeries timeSeries) {
            StringBuilder line = new StringBuilder("timeseries " + channelUID + " " + timeSeries.getPolicy());
            timeSeries.getStates().forEach(entry -> line.append(' ').append(entry.timestamp()).append('=')
                    .append(entry.state()));
            out.println(line);
        }

        @Override
        public @Nullable Bridge getBridge(ThingUID bridgeUID) {
            return things.get(bridgeUID) instanceof Bridge bridge ? bridge : null;
        }
    }

    /** Storages kept in memory for as long as the host runs. */
    static class MemoryStorageService implements StorageService {

        private final Map<String, Storage<?>> storages = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> Storage<T> getStorage(String name, @Nullable ClassLoader classLoader) {
            return (Storage<T>) storages.computeIfAbsent(name, n -> new MemoryStorage<T>());
        }
    }

    static class MemoryStorage<T> implements Storage<T> {

        private final Map<String, T> values = new ConcurrentHashMap<>();

        @Override
        public @Nullable T put(String key, @Nullable T value) {
            return value == null ? values.remove(key) : values.put(key, value);
        }

        @Override
        public @Nullable T remove(String key) {
            return values.remove(key);
        }

        @Override
        public @Nullable T get(String key) {
            return values.get(key);
        }
    }

    /**
     * Hands out one started Jetty client; requests to an address named in -Dstandin.redirect
     * (from=to, comma separated, e.g. https://api.example.com=http://127.0.0.1:8081) go to its replacement.
     */
    static class RedirectingHttpClientFactory implements HttpClientFactory, AutoCloseable {

        private final Map<URI, URI> redirects = new LinkedHashMap<>();
        private @Nullable HttpClient client;

        RedirectingHttpClientFactory(String setting) {
            for (String entry : setting.split(",")) {
                String[] pair = entry.trim().split("=", 2);
                if (pair.length == 2) {
                    redirects.put(URI.create(pair[0].trim()), URI.create(pair[1].trim()));
                }
            }
        }

        URI redirect(URI uri) {
            for (Map.Entry<URI, URI> entry : redirects.entrySet()) {
                URI from = entry.getKey();
                if (from.getScheme().equalsIgnoreCase(uri.getScheme()) && from.getHost().equalsIgnoreCase(uri.getHost())
                        && port(from) == port(uri)) {
                    URI to = entry.getValue();
                    return URI.create(to.getScheme() + "://" + to.getRawAuthority() + uri.getRawPath()
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                }
            }
            return uri;
        }

        private static int port(URI uri) {
            return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }

        @Override
        public synchronized HttpClient getCommonHttpClient() {
            HttpClient client = this.client;
            if (client == null) {
                client = new HttpClient(new SslContextFactory.Client()) {
                    @Override
                    protected HttpRequest newHttpRequest(HttpConversation conversation, URI uri) {
                        return super.newHttpRequest(conversation, redirect(uri));
                    }
                };
                try {
                    client.start();
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot start the HTTP client", e);
                }
                this.client = client;
            }
            return client;
        }

        @Override
        public synchronized void close() throws Exception {
            HttpClient client = this.client;
            if (client != null) {
                client.stop();
                this.client = null;
            }
        }
    }
}
