/*
 * Polls a battery over one socket session per cycle and turns its identity, status, per-tower and
 * per-module cell data and event logs into channel states, properties, trigger events and time
 * series. initialize validates the configuration and schedules poll on the shared pool with a
 * PollContext tagged by a generation number. dispose bumps that number and closes any open
 * connection, so a queued or running poll sees itself as stale at its next isCurrent check and
 * stops publishing. Every state passes through update, which records it so REFRESH can replay it.
 * Event log positions, recovered history and a pinned clock offset go through EventLogStore and
 * are written only when they change.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.measure.Unit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.bydbatterybox.internal.BydBatteryBoxBindingConstants;
import org.openhab.binding.bydbatterybox.internal.BydBatteryBoxConfiguration;
import org.openhab.binding.bydbatterybox.internal.dto.BatteryType;
import org.openhab.binding.bydbatterybox.internal.dto.CellStatistics;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;
import org.openhab.binding.bydbatterybox.internal.dto.SystemInfo;
import org.openhab.binding.bydbatterybox.internal.dto.SystemStatus;
import org.openhab.binding.bydbatterybox.internal.dto.TowerData;
import org.openhab.binding.bydbatterybox.internal.protocol.BydClient;
import org.openhab.binding.bydbatterybox.internal.protocol.BydCommunicationException;
import org.openhab.binding.bydbatterybox.internal.protocol.BydCommunicationException.Reason;
import org.openhab.binding.bydbatterybox.internal.protocol.BydConnection;
import org.openhab.core.common.ThreadPoolManager;
import org.openhab.core.i18n.LocaleProvider;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.i18n.TranslationProvider;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.library.unit.MetricPrefix;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.storage.Storage;
import org.openhab.core.thing.Channel;
import org.openhab.core.thing.ChannelGroupUID;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.thing.binding.ThingHandlerCallback;
import org.openhab.core.thing.binding.builder.ChannelBuilder;
import org.openhab.core.thing.binding.builder.ThingBuilder;
import org.openhab.core.thing.type.ChannelDefinition;
import org.openhab.core.thing.type.ChannelGroupType;
import org.openhab.core.thing.type.ChannelGroupTypeRegistry;
import org.openhab.core.thing.type.ChannelGroupTypeUID;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.State;
import org.openhab.core.types.TimeSeries;
import org.openhab.core.types.UnDefType;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls a BYD Battery-Box and publishes its state, the cell details of its
 * towers and modules and its event log.
 * <p>
 * All socket work runs on the shared scheduled pool: {@code initialize}
 * schedules the polling job and returns. A transient failure after a
 * successful cycle is retried once after 20 s; further failures skip an
 * increasing number of cycles, bounded by 15 minutes, until a poll succeeds.
 */
@NonNullByDefault
public class BydBatteryBoxHandler extends BaseThingHandler {

    /**
     * Cell voltages in TowerData are integers published in this unit, and so are the cell
     * statistics derived from them.
     */
    private static final Unit<?> MILLIVOLT = MetricPrefix.MILLI(Units.VOLT);

    // Upper bound of the gap between polls of a failing battery.
    private static final long MAX_BACKOFF_SECONDS = 900;

    /**
     * Delay before the first poll after initialize; later polls follow refreshInterval.
     */
    private static final long INITIAL_DELAY_SECONDS = 2;

    // Delay between a failed poll and its single retry.
    static final long RETRY_DELAY_MILLIS = 20_000;

    // Minimum distance between two event log requests.
    static final Duration MIN_EVENT_LOG_SPACING = Duration.ofSeconds(150);

    // Clock deviations beyond this are warned about.
    private static final Duration MAX_CLOCK_DEVIATION = Duration.ofMinutes(1);

    /**
     * Orders by timestamp, then by unit number, so entries of different units stamped with the
     * same second keep a fixed order when fresh and history entries are sorted before publishing.
     */
    private static final Comparator<EventRecord> BY_TIME = Comparator.comparing(EventRecord::getTimestamp)
            .thenComparingInt(EventRecord::getUnit);

    /**
     * Indexed by the inverter type code the battery reports; inverter() uses a name only for
     * battery types with cell details and codes inside this array, otherwise the bare number.
     */
    private static final String[] HV_INVERTERS = { "Fronius HV", "Goodwe HV/Viessmann HV", "Goodwe LV/Viessmann LV",
            "KOSTAL HV", "Selectronic LV", "SMA SBS3.7/5.0/6.0 HV", "SMA LV", "Victron LV", "SUNTECH LV",
            "Sungrow HV", "KACO HV", "Studer LV", "SolarEdge LV", "Ingeteam HV", "Sungrow LV", "Schneider LV",
            "SMA SBS2.5 HV", "Solis LV", "Solis HV", "SMA STP 5.0-10.0 SE HV", "Deye LV", "Phocos LV", "GE HV",
            "Deye HV", "Raion LV", "KACO NH", "Solplanet", "Western HV", "SOSEN", "Hoymiles LV", "Hoymiles HV",
            "SAJ HV" };

    /**
     * Indexed by the reported application and phase codes through named(); a code past the end is
     * shown as its number only.
     */
    private static final String[] APPLICATIONS = { "Off Grid", "On Grid", "Backup" };
    private static final String[] PHASES = { "Single-phase", "Three-phase" };

    private final Logger logger = LoggerFactory.getLogger(BydBatteryBoxHandler.class);

    /**
     * A pool shared with other handlers; this handler only cancels its own job and never shuts the
     * pool down.
     */
    private final ScheduledExecutorService executor = ThreadPoolManager.getScheduledPool("bydbatterybox");

    private final TranslationProvider i18nProvider;
    private final LocaleProvider localeProvider;
    private final TimeZoneProvider timeZoneProvider;
    private final ChannelGroupTypeRegistry channelGroupTypeRegistry;
    private final Bundle bundle;
    /**
     * Created for this thing's UID; handleRemoval deletes what it holds.
     */
    private final EventLogStore eventLogStore;
    /**
     * Used for the retry delay and handed to every BydClient; the public constructor passes
     * Thread::sleep, the package-private one lets a caller substitute another sleeper.
     */
    private final BydClient.Sleeper sleeper;
    /**
     * Turns codes and bit masks into texts, resolved through text() with the current locale.
     */
    private final BydTexts texts;

    // Invalidates every poll scheduled or running under a different value.
    private final AtomicInteger generation = new AtomicInteger();

    /**
     * Set by initialize, cleared and cancelled by dispose.
     */
    private @Nullable ScheduledFuture<?> pollJob;

    // Last published states, re-sent on REFRESH.
    private final Map<ChannelUID, State> lastStates = new ConcurrentHashMap<>();

    // The session currently open on the poll worker, kept so dispose can
    // abort it instead of waiting for the reply timeout.
    private final AtomicReference<@Nullable BydConnection> activeConnection = new AtomicReference<>();

    /**
     * Uses Thread::sleep as the sleeper.
     */
    public BydBatteryBoxHandler(Thing thing, TranslationProvider i18nProvider, LocaleProvider localeProvider,
            TimeZoneProvider timeZoneProvider, ChannelGroupTypeRegistry channelGroupTypeRegistry, Bundle bundle,
            Storage<String> stateStorage) {
        this(thing, i18nProvider, localeProvider, timeZoneProvider, channelGroupTypeRegistry, bundle, stateStorage,
                Thread::sleep);
    }

    /**
     * Package-private so a different sleeper can be injected.
     */
    BydBatteryBoxHandler(Thing thing, TranslationProvider i18nProvider, LocaleProvider localeProvider,
            TimeZoneProvider timeZoneProvider, ChannelGroupTypeRegistry channelGroupTypeRegistry, Bundle bundle,
            Storage<String> stateStorage, BydClient.Sleeper sleeper) {
        super(thing);
        this.i18nProvider = i18nProvider;
        this.localeProvider = localeProvider;
        this.timeZoneProvider = timeZoneProvider;
        this.channelGroupTypeRegistry = channelGroupTypeRegistry;
        this.bundle = bundle;
        this.eventLogStore = new EventLogStore(stateStorage, thing.getUID());
        this.sleeper = sleeper;
        // The lambda defers to text(), so each text is looked up in the locale current at the time
        // of the call, not at construction.
        this.texts = new BydTexts((key, defaultText, arguments) -> text(key, defaultText, arguments));
    }

    /**
     * Reports each invalid setting as CONFIGURATION_ERROR and returns without scheduling anything;
     * only a valid configuration sets UNKNOWN and starts polling.
     */
    @Override
    public void initialize() {
        BydBatteryBoxConfiguration config = getConfigAs(BydBatteryBoxConfiguration.class);

        if (config.hostname.isBlank()) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR, "@text/offline.no-hostname");
            return;
        }
        // A detail or event log interval of 0 is accepted and switches that read off, because
        // isDue returns false for any interval of 0 or less.
        if (config.refreshInterval < BydBatteryBoxConfiguration.MIN_REFRESH_INTERVAL || config.detailInterval < 0
                || config.eventLogInterval < 0 || config.connectionTimeout < 1) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR, "@text/offline.invalid-interval");
            return;
        }
        if (config.eventLogPages < BydBatteryBoxConfiguration.MIN_EVENT_LOG_PAGES) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/offline.invalid-event-log-pages");
            return;
        }
        // Validated here so that a malformed bound is reported as a
        // configuration error.
        final Instant eventLogFrom;
        try {
            eventLogFrom = eventLogFrom(config);
        } catch (DateTimeParseException e) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/offline.invalid-event-log-from");
            return;
        }

        updateStatus(ThingStatus.UNKNOWN);
        // Dropped so REFRESH does not replay states of an earlier configuration before the first
        // poll of this one publishes.
        lastStates.clear();
        // The new generation makes every poll of an earlier initialisation stale. startedAt
        // becomes lastEventLogRequest, so the first event log read waits at least 150 s after
        // initialize, for example until the third poll with a 60 s refresh.
        PollContext context = new PollContext(generation.incrementAndGet(), config, Instant.now());
        context.eventLogFrom = eventLogFrom;
        // With a fixed delay the next poll starts refreshInterval after the previous one ends, so
        // a 20 s retry sleep or a slow reply pushes later polls back instead of overlapping them.
        // All runs share this single context.
        pollJob = executor.scheduleWithFixedDelay(() -> poll(context), INITIAL_DELAY_SECONDS,
                config.refreshInterval, TimeUnit.SECONDS);
    }

    @Override
    public void handleRemoval() {
        // Removes the stored event log positions before the base class completes the removal.
        eventLogStore.remove();
        super.handleRemoval();
    }

    @Override
    public void dispose() {
        // Bumped before anything else, so a poll that is already past its last check finds itself
        // stale at the next one and publishes nothing more.
        generation.incrementAndGet();
        ScheduledFuture<?> job = pollJob;
        pollJob = null;
        if (job != null) {
            // Interrupting the worker ends a poll sleeping in the retry delay; poll catches the
            // InterruptedException and records no failure.
            job.cancel(true);
        }
        // Aborts the session blocked on the poll worker, so that it finishes
        // immediately instead of waiting for the reply timeout.
        BydConnection connection = activeConnection.get();
        // A connection set after this read is caught by the isCurrent check that follows opening
        // it in readBattery.
        if (connection != null) {
            connection.close();
        }
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // Every other command is ignored.
        if (command instanceof RefreshType) {
            // Only REFRESH is handled, with the last published state.
            State state = lastStates.get(channelUID);
            // Nothing is sent for a channel not published since the last initialize.
            if (state != null) {
                updateState(channelUID, state);
            }
        }
    }

    /**
     * True only while no dispose or new initialize has happened since the context was created;
     * checked after every blocking step.
     */
    private boolean isCurrent(PollContext context) {
        return context.generation == generation.get();
    }

    /**
     * One poll cycle: skip while backing off, read the battery and, after a
     * transient failure following a successful cycle, retry once before
     * recording the failure.
     */
    private void poll(PollContext context) {
        // Each scheduled run decrements the count; with skipCycles 3 the next three runs return at
        // once and the fourth polls again.
        if (context.skipCycles > 0) {
            context.skipCycles--;
            logger.debug("Poll of {} skipped (backoff after {} failed cycle(s), {} more to skip)", getThing().getUID(),
                    context.failures, context.skipCycles);
            return;
        }
        try {
            try {
                attempt(context, "cycle");
            } catch (BydCommunicationException e) {
                // A retry is made only on the first failure in a row and only for UNREACHABLE or
                // TIMEOUT. Once a cycle has failed, later failures go straight to handleFailure,
                // so the backoff grows instead of each cycle costing two attempts.
                if (context.failures > 0 || !isTransient(e)) {
                    throw e;
                }
                logger.debug("Retrying the poll of {} in {} s", getThing().getUID(), RETRY_DELAY_MILLIS / 1000);
                // Sleeps on the poll worker; an interrupt from dispose leaves through the
                // InterruptedException branch.
                sleeper.sleep(RETRY_DELAY_MILLIS);
                // If dispose or a new initialize happened during the sleep, neither the retry nor
                // a failure is recorded.
                if (isCurrent(context)) {
                    attempt(context, "retry");
                }
            }
        } catch (BydCommunicationException e) {
            // Both a failure that is not retried and a failed retry land here, and each counts as
            // one failed cycle.
            handleFailure(context, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool sees the cancellation.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Keep the poll job alive whatever fails.
            logger.warn("Unexpected error while polling {}", getThing().getUID(), e);
        }
    }

    /**
     * One read of the battery; its result and duration are logged.
     */
    private void attempt(PollContext context, String kind)
            throws BydCommunicationException, InterruptedException {
        // nanoTime, so the logged duration is not disturbed by changes of the wall clock.
        long start = System.nanoTime();
        try {
            readBattery(context);
            logger.debug("Poll attempt ({}) of {}: OK in {} ms", kind, getThing().getUID(), elapsedMillis(start));
        } catch (BydCommunicationException e) {
            // The exception is logged with its reason and rethrown unchanged, so poll alone
            // decides about retry and backoff.
            logger.debug("Poll attempt ({}) of {}: {} after {} ms: {}", kind, getThing().getUID(), e.getReason(),
                    elapsedMillis(start), e.getMessage());
            throw e;
        }
    }

    /**
     * Converts a nanoTime difference to whole milliseconds, truncating.
     */
    private static long elapsedMillis(long startNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    // Only an unreachable or slow battery is retried at once.
    private static boolean isTransient(BydCommunicationException e) {
        return e.getReason() == Reason.UNREACHABLE || e.getReason() == Reason.TIMEOUT;
    }

    /**
     * Due times are decided before connecting, against the same now that is stored in lastDetail
     * and lastEventLog when those reads succeed.
     */
    private void readBattery(PollContext context) throws BydCommunicationException, InterruptedException {
        Instant now = Instant.now();
        BydBatteryBoxConfiguration config = context.config;
        boolean detailDue = isDue(context.lastDetail, config.detailInterval, config.refreshInterval, now);
        boolean eventsDue = isEventLogDue(context.lastEventLog, context.lastEventLogRequest,
                config.eventLogInterval, config.refreshInterval, now);

        // The configured timeout is scaled by 1000, so 5 becomes 5000.
        BydConnection connection = BydConnection.open(config.hostname, config.port,
                config.connectionTimeout * 1000);
        // Published before any read so dispose can close the socket while a read blocks.
        activeConnection.set(connection);
        // Closes the connection on every path, including the early stale returns and thrown
        // exceptions.
        try (connection) {
            // Stops if dispose ran while the connection was opening; such a dispose could not have
            // seen the connection to close it.
            if (!isCurrent(context)) {
                return;
            }
            BydClient client = new BydClient(connection, sleeper);

            // Identity, status, cell details and event logs are all read in
            // this one session.
            SystemInfo info = client.readIdentity();
            // Identity and status are read together before any publishing; a failure in either
            // leaves every channel unchanged.
            SystemStatus status = client.readStatus();

            // The reads may have blocked for a long time, so staleness is checked again before
            // anything is published.
            if (!isCurrent(context)) {
                return;
            }
            // Runs first because it rebuilds channels for a new topology and sets the measured
            // clock offset that eventOffset reads later in this session.
            applyIdentity(context, info);
            publishStatus(status, info);
            // Resets the backoff; if a later detail or event read fails with anything other than
            // NOT_READY, handleFailure sets OFFLINE again and counts one failure.
            context.failures = 0;
            updateStatus(ThingStatus.ONLINE);

            // Types without a cell layout never read details, so lastDetail stays null for them.
            if (detailDue && info.batteryType().hasCellDetails()) {
                // A tower that is not ready or a stale poll leaves lastDetail unchanged, so
                // details are due again on the next poll instead of a full interval later.
                if (readDetails(context, client, info)) {
                    context.lastDetail = now;
                }
            }
            // Same rule for the event logs: lastEventLog moves only after a complete round.
            if (eventsDue && readEventLogs(context, client, info)) {
                context.lastEventLog = now;
            }
        } finally {
            // compareAndSet clears only this poll's connection and never one set by a later poll.
            activeConnection.compareAndSet(connection, null);
        }
    }

    /**
     * With an interval of 600 s and refresh of 60 s the event log is due once the last successful
     * read is at least 570 s old and the last request at least 150 s old.
     */
    static boolean isEventLogDue(@Nullable Instant lastRead, @Nullable Instant lastRequest, int intervalSeconds,
            int refreshSeconds, Instant now) {
        // lastRequest is set on every attempt and counts towards the spacing,
        // so the event log is never requested more often than every 150 s.
        return isDue(lastRead, intervalSeconds, refreshSeconds, now)
                && (lastRequest == null
                        || Duration.between(lastRequest, now).compareTo(MIN_EVENT_LOG_SPACING) >= 0);
    }

    /**
     * Allows half a refresh period of slack: with interval 300 s and refresh 60 s a read is due
     * after 270000 ms, so a poll landing just short of the interval still reads instead of waiting
     * one more cycle.
     */
    private static boolean isDue(@Nullable Instant last, int intervalSeconds, int refreshSeconds, Instant now) {
        // A non-positive interval disables the read.
        if (intervalSeconds <= 0) {
            return false;
        }
        // Never read in this context means due at once.
        return last == null
                || Duration.between(last, now).toMillis() >= intervalSeconds * 1000L - refreshSeconds * 500L;
    }

    private void handleFailure(PollContext context, BydCommunicationException e) {
        // A failure of a stale poll must not set a disposed or reinitialised thing offline or
        // touch its backoff.
        if (!isCurrent(context)) {
            return;
        }
        context.failures++;
        // Caps the gap at 900 s: refresh 60 gives at most 14 skipped cycles, so polls are at most
        // 15 cycles apart; refresh 30 gives 29; refresh 900 or more gives 0.
        long maxSkip = Math.max(0, MAX_BACKOFF_SECONDS / context.config.refreshInterval - 1);
        // Skips 2^(failures-1)-1 cycles: failures 1, 2, 3, 4, 5 give 0, 1, 3, 7, 15, capped by
        // maxSkip, so with refresh 60 the sequence is 0, 1, 3, 7, 14, 14. The exponent is capped
        // at 16 to keep the shift in range after many failures.
        context.skipCycles = Math.min(maxSkip, (1L << Math.min(context.failures - 1, 16)) - 1);
        logger.debug("Polling {} failed {} time(s) in a row; next attempt in {} cycle(s)", getThing().getUID(),
                context.failures, context.skipCycles + 1);

        // A switch expression over the enum without default, so adding a Reason constant fails
        // compilation until it gets a text key here.
        String key = switch (e.getReason()) {
            case UNREACHABLE -> "offline.unreachable";
            case BUSY -> "offline.busy";
            case TIMEOUT -> "offline.timeout";
            case NOT_READY -> "offline.not-ready";
            case PROTOCOL -> "offline.protocol";
        };
        updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, "@text/" + key);
    }

    /**
     * @return {@code false} if a tower measurement was not ready yet or the
     *         poll became stale
     */
    private boolean readDetails(PollContext context, BydClient client, SystemInfo info)
            throws BydCommunicationException, InterruptedException {
        // Towers are numbered from 1; a tower that is not ready ends the loop, and towers already
        // published keep their new values.
        for (int tower = 1; tower <= info.towers(); tower++) {
            final TowerData data;
            try {
                data = client.readTower(tower, info, context.config.readExtendedCells);
            } catch (BydCommunicationException e) {
                // Any other reason fails the whole poll through handleFailure.
                if (e.getReason() != Reason.NOT_READY) {
                    throw e;
                }
                logger.debug("Cell measurement of tower {} not ready: {}", tower, e.getMessage());
                return false;
            }
            if (!isCurrent(context)) {
                return false;
            }
            publishTower(data, info);
        }
        // Stamped only once every tower has been published.
        update("diagnostics", "last-detail-update", new DateTimeType(Instant.now()));
        return true;
    }

    private void publishTower(TowerData data, SystemInfo info) {
        // Tower channels live in the group ChannelLayout names for this tower number.
        String group = ChannelLayout.towerGroup(data.tower());

        update(group, "state-of-charge", new QuantityType<>(data.stateOfCharge(), Units.PERCENT));
        update(group, "state-of-health", new QuantityType<>(data.stateOfHealth(), Units.PERCENT));
        update(group, "voltage", new QuantityType<>(data.voltage(), Units.VOLT));
        update(group, "output-voltage", new QuantityType<>(data.outputVoltage(), Units.VOLT));
        update(group, "current", new QuantityType<>(data.current(), Units.AMPERE));
        // Current times output voltage, rounded half up to whole watts: 12.5 A at 400.2 V gives
        // 5002.50, published as 5003 W.
        update(group, "power",
                new QuantityType<>(data.current().multiply(data.outputVoltage()).setScale(0, RoundingMode.HALF_UP),
                        Units.WATT));
        // The counters are in Wh and become kWh by a scale of 3: 123456 Wh is published as 123.456
        // kWh.
        update(group, "charged-energy",
                new QuantityType<>(BigDecimal.valueOf(data.chargedEnergyWh(), 3), Units.KILOWATT_HOUR));
        update(group, "discharged-energy",
                new QuantityType<>(BigDecimal.valueOf(data.dischargedEnergyWh(), 3), Units.KILOWATT_HOUR));
        // The battery does not report capacity in energy terms; it is derived
        // from the per-module capacity of the battery type.
        update(group, "usable-capacity", energy(towerCapacityWh(info), data.stateOfHealth()));
        // Capacity times state of health times state of charge: 10240 Wh at 98 % and 50 % gives
        // 5017.6 Wh, published as 5.02 kWh.
        update(group, "stored-energy",
                energy(towerCapacityWh(info), BigDecimal.valueOf(data.stateOfHealth()), data.stateOfCharge()));
        // A ratio of the BMU's energy counters, not a per-session figure.
        update(group, "efficiency",
                data.chargedEnergyWh() > 0
                        ? new QuantityType<>(BigDecimal.valueOf(data.dischargedEnergyWh() * 100)
                                .divide(BigDecimal.valueOf(data.chargedEnergyWh()), 1, RoundingMode.HALF_UP),
                                Units.PERCENT)
                        : UnDefType.UNDEF);
        // The tower's own count, published as reported.
        update(group, "balancing-cells", new DecimalType(data.balancingCells()));

        // The warning switch is on when any bit of any of the three words is set; the text lists
        // them.
        int warningBits = data.warningBits1() | data.warningBits2() | data.warningBits3();
        update(group, "warning", OnOffType.from(warningBits != 0));
        update(group, "warnings",
                new StringType(texts.towerWarnings(data.warningBits1(), data.warningBits2(), data.warningBits3())));
        update(group, "error", OnOffType.from(data.errorBits() != 0));
        update(group, "errors", new StringType(texts.towerErrors(data.errorBits())));

        // Statistics over the whole tower; a null result, which every statistic below handles,
        // publishes UNDEF. Positions are published as CellStatistics returns them.
        List<Integer> cells = data.cellVoltages();
        CellStatistics cellStats = CellStatistics.of(cells, 0, cells.size());
        publishCellStatistics(group, cellStats);
        update(group, "max-cell-voltage-cell",
                cellStats == null ? UnDefType.UNDEF : new DecimalType(cellStats.maxPosition()));
        update(group, "min-cell-voltage-cell",
                cellStats == null ? UnDefType.UNDEF : new DecimalType(cellStats.minPosition()));

        List<Integer> temperatures = data.temperatures();
        CellStatistics tempStats = CellStatistics.of(temperatures, 0, temperatures.size());
        update(group, "max-cell-temperature",
                tempStats == null ? UnDefType.UNDEF : new QuantityType<>(tempStats.max(), SIUnits.CELSIUS));
        update(group, "max-cell-temperature-sensor",
                tempStats == null ? UnDefType.UNDEF : new DecimalType(tempStats.maxPosition()));
        update(group, "min-cell-temperature",
                tempStats == null ? UnDefType.UNDEF : new QuantityType<>(tempStats.min(), SIUnits.CELSIUS));
        update(group, "min-cell-temperature-sensor",
                tempStats == null ? UnDefType.UNDEF : new DecimalType(tempStats.minPosition()));
        update(group, "average-cell-temperature",
                tempStats == null ? UnDefType.UNDEF : new QuantityType<>(tempStats.average(), SIUnits.CELSIUS));

        // The battery type fixes how cells and sensors are split: module m covers the cells from
        // (m-1) times cellsPerModule up to, not including, m times cellsPerModule; with, say, 16
        // cells per module, module 3 covers 32 to 47.
        int cellsPerModule = info.batteryType().getCellsPerModule();
        int sensorsPerModule = info.batteryType().getTemperatureSensorsPerModule();
        for (int module = 1; module <= info.modulesPerTower(); module++) {
            String moduleGroup = ChannelLayout.moduleGroup(data.tower(), module);
            int firstCell = (module - 1) * cellsPerModule;

            // Module statistics use the tower-wide positions minus firstCell, so with 16 cells per
            // module position 20 in module 2 is published as 4.
            CellStatistics moduleStats = CellStatistics.of(cells, firstCell, firstCell + cellsPerModule);
            publishCellStatistics(moduleGroup, moduleStats);
            update(moduleGroup, "voltage", moduleStats == null ? UnDefType.UNDEF
                    : new QuantityType<>(BigDecimal.valueOf(moduleStats.sum(), 3), Units.VOLT));
            update(moduleGroup, "max-cell-voltage-cell",
                    moduleStats == null ? UnDefType.UNDEF : new DecimalType(moduleStats.maxPosition() - firstCell));
            update(moduleGroup, "min-cell-voltage-cell",
                    moduleStats == null ? UnDefType.UNDEF : new DecimalType(moduleStats.minPosition() - firstCell));

            int lastCell = firstCell + cellsPerModule;
            // A report that ends before the module's last cell gives UNDEF rather than a partial
            // count.
            if (lastCell <= cells.size()) {
                // Keeps the numbers inside the module and makes them module-relative: with 16
                // cells per module, tower cell numbers 17 to 32 become 1 to 16 for module 2.
                List<Integer> balancing = data.balancingCellNumbers().stream()
                        .filter(number -> number > firstCell && number <= lastCell)
                        .map(number -> number - firstCell).toList();
                update(moduleGroup, "balancing-cells", new DecimalType(balancing.size()));
                update(moduleGroup, "balancing-cell-numbers", new StringType(texts.cellNumbers(balancing)));
            } else {
                // A report too short to cover this module carries no balancing
                // data for it.
                update(moduleGroup, "balancing-cells", UnDefType.UNDEF);
                update(moduleGroup, "balancing-cell-numbers", UnDefType.UNDEF);
            }
            // Channel ids carry a two-digit number from 01; a cell past the end of the report
            // publishes UNDEF.
            for (int i = 0; i < cellsPerModule; i++) {
                int index = firstCell + i;
                update(moduleGroup, "cell-voltage-" + twoDigits(i + 1),
                        index < cells.size() ? new QuantityType<>(cells.get(index), MILLIVOLT) : UnDefType.UNDEF);
            }

            // Temperature sensors are split by module exactly as the cells are.
            int firstSensor = (module - 1) * sensorsPerModule;
            CellStatistics moduleTemps = CellStatistics.of(temperatures, firstSensor, firstSensor + sensorsPerModule);
            update(moduleGroup, "max-cell-temperature",
                    moduleTemps == null ? UnDefType.UNDEF : new QuantityType<>(moduleTemps.max(), SIUnits.CELSIUS));
            update(moduleGroup, "max-cell-temperature-sensor",
                    moduleTemps == null ? UnDefType.UNDEF
                            : new DecimalType(moduleTemps.maxPosition() - firstSensor));
            update(moduleGroup, "min-cell-temperature",
                    moduleTemps == null ? UnDefType.UNDEF : new QuantityType<>(moduleTemps.min(), SIUnits.CELSIUS));
            update(moduleGroup, "min-cell-temperature-sensor",
                    moduleTemps == null ? UnDefType.UNDEF
                            : new DecimalType(moduleTemps.minPosition() - firstSensor));
            update(moduleGroup, "average-cell-temperature",
                    moduleTemps == null ? UnDefType.UNDEF : new QuantityType<>(moduleTemps.average(), SIUnits.CELSIUS));
            for (int i = 0; i < sensorsPerModule; i++) {
                int index = firstSensor + i;
                update(moduleGroup, "cell-temperature-" + twoDigits(i + 1),
                        index < temperatures.size() ? new QuantityType<>(temperatures.get(index), SIUnits.CELSIUS)
                                : UnDefType.UNDEF);
            }
        }

        // One property pair per tower, such as tower1SerialNumber, and its firmware as "A / B".
        updateProperty(String.format("tower%dSerialNumber", data.tower()), data.serialNumber());
        updateProperty(String.format("tower%dFirmware", data.tower()),
                data.bmsFirmwareA() + " / " + data.bmsFirmwareB());
    }

    /**
     * A null result sets all four channels to UNDEF so no earlier value stays visible.
     */
    private void publishCellStatistics(String group, @Nullable CellStatistics stats) {
        if (stats == null) {
            update(group, "max-cell-voltage", UnDefType.UNDEF);
            update(group, "min-cell-voltage", UnDefType.UNDEF);
            update(group, "average-cell-voltage", UnDefType.UNDEF);
            update(group, "cell-voltage-spread", UnDefType.UNDEF);
            return;
        }
        update(group, "max-cell-voltage", new QuantityType<>(stats.max(), MILLIVOLT));
        update(group, "min-cell-voltage", new QuantityType<>(stats.min(), MILLIVOLT));
        update(group, "average-cell-voltage", new QuantityType<>(stats.average(), MILLIVOLT));
        update(group, "cell-voltage-spread", new QuantityType<>(stats.spread(), MILLIVOLT));
    }

    /**
     * @return {@code false} if an event log was not ready yet or the poll
     *         became stale
     */
    private boolean readEventLogs(PollContext context, BydClient client, SystemInfo info)
            throws BydCommunicationException, InterruptedException {
        // Loaded on the first event log read of a context because the serial number is known only
        // after the identity read.
        if (!context.positionsLoaded) {
            EventLogStore.Stored stored = eventLogStore.load(info.serialNumber());
            // The tracker and the saved copies start from the same values, so the first save
            // happens only on an actual change.
            context.eventTracker.restore(stored.positions(), stored.recovered());
            context.savedPositions = stored.positions();
            context.savedRecovered = stored.recovered();
            context.savedClockOffset = stored.clockOffset();
            // A stored offset becomes the pinned one, so eventOffset keeps it and does not pin a
            // new measurement.
            context.pinnedOffset = stored.clockOffset();
            context.positionsLoaded = true;
        }
        Map<Integer, EventTracker.Reading> logs = new LinkedHashMap<>();
        int pages = context.config.eventLogPages;
        Instant from = context.eventLogFrom;
        // Computed once per round and used both for the configured lower bound and for every
        // published time.
        Duration offset = eventOffset(context);
        // A bound is passed only when eventLogFrom is configured.
        EventTracker.Limit limit = from == null ? null : new EventTracker.Limit(from, offset);
        // At most one unit per session is read back further to recover the
        // history of its linked channels.
        int historyUnit = context.eventTracker.nextHistoryUnit(info.towers(), this::linkedHistoryChannels, pages,
                from);
        // A negative unit means no history recovery in this session.
        if (historyUnit >= 0) {
            logger.debug("Reading up to {} page(s) of the event log of unit {} of {} back to {} to recover {}", pages,
                    historyUnit, getThing().getUID(), from == null ? "its end" : from,
                    linkedHistoryChannels(historyUnit));
        }
        try {
            // Unit 0 feeds the bmu-event and system-state channels, units 1 to towers the event
            // channel of their tower group.
            for (int unit = 0; unit <= info.towers(); unit++) {
                // A final copy for the reader lambda.
                final int logUnit = unit;
                try {
                    EventTracker.Reading reading = context.eventTracker.collect(unit, pages, unit == historyUnit,
                            limit, () -> client.readEventLog(logUnit));
                    // An unusable reading is kept too; EventTracker.update decides what it yields.
                    if (reading.usable()) {
                        logger.debug("Event log of unit {} of {} returned {} entry(s)", unit, getThing().getUID(),
                                reading.entries().size());
                    } else {
                        logger.debug("Event log of unit {} of {} did not start at its newest page, reading it again",
                                unit, getThing().getUID());
                    }
                    logs.put(unit, reading);
                } catch (BydCommunicationException e) {
                    if (e.getReason() != Reason.NOT_READY) {
                        throw e;
                    }
                    logger.debug("Event log of unit {} not ready: {}", unit, e.getMessage());
                    // NOT_READY abandons the round: nothing is published, lastEventLog stays
                    // unchanged and the finally block still stamps the request, so the next
                    // attempt waits 150 s.
                    return false;
                }
                if (!isCurrent(context)) {
                    return false;
                }
            }
        } finally {
            // Stamped on every exit, including thrown exceptions, so failed requests count towards
            // the spacing.
            context.lastEventLogRequest = Instant.now();
        }
        // The recovery description goes only to the unit chosen for history.
        EventTracker.Recovery recovery = historyUnit < 0 ? null
                : new EventTracker.Recovery(linkedHistoryChannels(historyUnit), pages, from);
        List<EventRecord> fresh = new ArrayList<>();
        List<EventRecord> history = new ArrayList<>();
        EventRecord newest = null;
        // The LinkedHashMap keeps unit order, so each unit's update runs in ascending order.
        for (Map.Entry<Integer, EventTracker.Reading> log : logs.entrySet()) {
            List<EventRecord> records = log.getValue().entries();
            EventTracker.Update update = context.eventTracker.update(log.getKey(), log.getValue(),
                    log.getKey() == historyUnit ? recovery : null);
            fresh.addAll(update.fresh());
            history.addAll(update.history());
            // The first entry of each unit's list is taken as its newest; a tie keeps the lower
            // unit because the comparison is strict.
            if (!records.isEmpty() && (newest == null
                    || records.getFirst().getTimestamp().isAfter(newest.getTimestamp()))) {
                newest = records.getFirst();
            }
        }
        // Merges the units into one chronological order before publishing.
        fresh.sort(BY_TIME);
        history.sort(BY_TIME);
        publishEvents(fresh, history, newest, offset);

        // Stored only when something changed.
        Map<Integer, EventRecord> positions = context.eventTracker.newestSeen();
        Map<Integer, EventTracker.Recovery> recovered = context.eventTracker.recoveredUnits();
        Duration pinned = context.pinnedOffset;
        // The pinned offset is compared too, so a newly pinned offset is stored even when no
        // events changed.
        if (!positions.equals(context.savedPositions) || !recovered.equals(context.savedRecovered)
                || !Objects.equals(pinned, context.savedClockOffset)) {
            eventLogStore.save(info.serialNumber(), pinned, positions, recovered);
            context.savedPositions = positions;
            context.savedRecovered = recovered;
            context.savedClockOffset = pinned;
        }
        return true;
    }

    void publishEvents(List<EventRecord> fresh, List<EventRecord> history, @Nullable EventRecord newest,
            Duration clockOffset) {
        // last-event changes only when some unit returned entries.
        if (newest != null) {
            update("events", "last-event", new StringType(texts.event(newest)));
            update("events", "last-event-time", new DateTimeType(eventTime(newest, clockOffset)));
        }
        // History goes first, so its current states are set before the fresh entries fire their
        // triggers.
        publishHistory(history, clockOffset);
        for (EventRecord record : fresh) {
            // Each fresh entry fires event with its id and event-details with its corrected time
            // in openHAB's time zone.
            triggerChannel(new ChannelUID(thing.getUID(), "events", "event"), texts.eventId(record));
            triggerChannel(new ChannelUID(thing.getUID(), "events", "event-details"),
                    texts.eventDetails(record, eventTime(record, clockOffset).atZone(timeZoneProvider.getTimeZone())));
        }
    }

    /**
     * Ids of the linked channels that a history recovery of the given unit
     * would fill.
     */
    private Set<String> linkedHistoryChannels(int unit) {
        // Insertion order keeps the log output stable.
        Set<String> linked = new LinkedHashSet<>();
        addIfLinked(linked, new ChannelUID(thing.getUID(), "events", "last-event"));
        // Unit 0 stands for the BMU and has two channels of its own; towers have only their
        // group's event channel.
        if (unit == EventRecord.UNIT_BMU) {
            addIfLinked(linked, new ChannelUID(thing.getUID(), "events", "bmu-event"));
            addIfLinked(linked, new ChannelUID(thing.getUID(), "events", "system-state"));
        } else {
            addIfLinked(linked, new ChannelUID(thing.getUID(), ChannelLayout.towerGroup(unit), "event"));
        }
        return linked;
    }

    /**
     * Only linked channels are collected, so an unlinked channel never makes a unit a history
     * candidate.
     */
    private void addIfLinked(Set<String> linked, ChannelUID channelUID) {
        if (isLinked(channelUID)) {
            linked.add(channelUID.getId());
        }
    }

    /**
     * Publishes recovered event log entries as time series stamped with their
     * own times, and sets each channel with a current value to the newest
     * recovered state.
     */
    private void publishHistory(List<EventRecord> history, Duration clockOffset) {
        // Nothing to send for an empty list.
        if (history.isEmpty()) {
            return;
        }
        Map<ChannelUID, TimeSeries> series = new LinkedHashMap<>();
        Map<ChannelUID, State> current = new LinkedHashMap<>();
        // The last stamp given to each channel, read by add to keep the stamps increasing.
        Map<ChannelUID, Instant> published = new HashMap<>();
        ChannelUID lastEvent = new ChannelUID(thing.getUID(), "events", "last-event");
        ChannelUID systemState = new ChannelUID(thing.getUID(), "events", "system-state");
        for (EventRecord record : history) {
            Instant time = eventTime(record, clockOffset);
            // BMU entries go to bmu-event, others to the event channel of their own tower.
            ChannelUID code = record.isBmu() ? new ChannelUID(thing.getUID(), "events", "bmu-event")
                    : new ChannelUID(thing.getUID(), ChannelLayout.towerGroup(record.getUnit()), "event");
            add(series, published, current, code, time, new DecimalType(record.getCode()));
            // last-event is passed no current map: it gets only the series, and its current value
            // comes from publishEvents.
            add(series, published, null, lastEvent, time, new StringType(texts.event(record)));
            // Only entries that texts maps to a system state feed that channel.
            texts.recordedSystemState(record)
                    .ifPresent(state -> add(series, published, current, systemState, time, new DecimalType(state)));
        }
        // History is sorted, so each channel's current state is its newest recovered entry; states
        // are set before the series are sent.
        current.forEach(this::update);
        series.forEach(this::sendTimeSeries);

        if (logger.isDebugEnabled()) {
            logger.debug("Published {} event log entries of {} from {} to {} as a time series on {}", history.size(),
                    getThing().getUID(), eventTime(history.getFirst(), clockOffset),
                    eventTime(history.getLast(), clockOffset),
                    series.keySet().stream().map(ChannelUID::getId).toList());
        }
    }

    /**
     * An entry of a channel at the same or an earlier time than its previous
     * one is moved 1 ms after it, so that no entry replaces another in the
     * time series.
     */
    private static void add(Map<ChannelUID, TimeSeries> series, Map<ChannelUID, Instant> published,
            @Nullable Map<ChannelUID, State> current, ChannelUID channel, Instant time, State state) {
        // Three entries of one channel stamped with the same second go to that second, plus 1 ms
        // and plus 2 ms.
        Instant previous = published.get(channel);
        Instant at = previous == null || time.isAfter(previous) ? time : previous.plusMillis(1);
        published.put(channel, at);
        TimeSeries channelSeries = series.get(channel);
        if (channelSeries == null) {
            // Policy.ADD adds the entries to those already stored instead of replacing a range.
            channelSeries = new TimeSeries(TimeSeries.Policy.ADD);
            series.put(channel, channelSeries);
        }
        channelSeries.add(at, state);
        if (current != null) {
            current.put(channel, state);
        }
    }

    /**
     * The battery's local time is read as UTC and shifted back by the offset, which was measured
     * the same way, so a battery 90 s ahead stamping 12:01:30 yields 12:00:00 UTC; a battery kept
     * in another time zone is absorbed into the offset too.
     */
    private static Instant eventTime(EventRecord record, Duration offset) {
        return record.getTimestamp().toInstant(ZoneOffset.UTC).minusSeconds(offset.toSeconds());
    }

    /**
     * @return the configured lower bound of the event log, or {@code null} if
     *         none is set
     * @throws DateTimeParseException if the bound cannot be parsed
     */
    private @Nullable Instant eventLogFrom(BydBatteryBoxConfiguration config) {
        // A blank setting means no lower bound.
        String text = config.eventLogFrom.trim();
        if (text.isEmpty()) {
            return null;
        }
        // A bound without offset or zone is taken in openHAB's time zone.
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, ZonedDateTime::from,
                LocalDateTime::from);
        // parseBest yields a ZonedDateTime when the text carries an offset or zone and a
        // LocalDateTime otherwise.
        return parsed instanceof ZonedDateTime zoned ? zoned.toInstant()
                : ((LocalDateTime) parsed).atZone(timeZoneProvider.getTimeZone()).toInstant();
    }

    /**
     * The correction of the battery's event times: pinned from the first
     * measured clock offset and kept afterwards, so that stored entries and
     * later ones stay consistent. A later deviation from the pinned value is
     * warned about once.
     */
    Duration eventOffset(PollContext context) {
        Duration measured = context.measuredOffset;
        Duration pinned = context.pinnedOffset;
        // Once pinned, the offset never changes within the context.
        if (pinned != null) {
            // Warned at most once per context, when the measurement differs from the pinned value
            // by more than one minute.
            if (measured != null && !context.offsetDeviationLogged
                    && measured.minus(pinned).abs().compareTo(MAX_CLOCK_DEVIATION) > 0) {
                context.offsetDeviationLogged = true;
                logger.warn("The clock of {} deviates by {} s from openHAB, but its event times are corrected by the"
                        + " {} s pinned earlier. Synchronise the battery clock and create the Thing again to pin the"
                        + " new value; the entries already stored keep their times.", getThing().getUID(),
                        measured.toSeconds(), pinned.toSeconds());
            }
            return pinned;
        }
        // Without a clock reading nothing is pinned, so a later poll that reads the clock can
        // still pin one.
        if (measured == null) {
            return Duration.ZERO;
        }
        // Rounded to whole seconds.
        pinned = Duration.ofSeconds(Math.round(measured.toMillis() / 1000.0));
        // Differs from savedClockOffset now, so readEventLogs stores it at the end of this round.
        context.pinnedOffset = pinned;
        if (pinned.abs().compareTo(MAX_CLOCK_DEVIATION) > 0) {
            logger.warn("The clock of {} deviates by {} s from openHAB. Its event log is filed with that correction"
                    + " for as long as this Thing exists, and the entries already stored cannot be corrected"
                    + " afterwards. Synchronise the battery clock and create the Thing again to pin a new"
                    + " correction.", getThing().getUID(), pinned.toSeconds());
        } else {
            logger.debug("Event times of {} are corrected by {} s from here on", getThing().getUID(),
                    pinned.toSeconds());
        }
        return pinned;
    }

    private void applyIdentity(PollContext context, SystemInfo info) {
        // Built on a copy and compared with the current properties, so updateProperties runs only
        // when something changed.
        Map<String, String> properties = new HashMap<>(editProperties());
        properties.put("serialNumber", info.serialNumber());
        // An unsupported type shows its numeric code instead of an enum name.
        properties.put(Thing.PROPERTY_MODEL_ID,
                info.batteryType() == BatteryType.UNSUPPORTED ? "unknown (" + info.batteryTypeCode() + ")"
                        : info.batteryType().name());
        properties.put(Thing.PROPERTY_FIRMWARE_VERSION, info.activeBmuFirmware());
        properties.put("bmuFirmwareA", info.bmuFirmwareA());
        properties.put("bmuFirmwareB", info.bmuFirmwareB());
        // BMS firmware joined with its active section by a hyphen.
        properties.put("bmsFirmware", info.bmsFirmware() + "-" + info.activeBmsSection());
        properties.put("towers", String.valueOf(info.towers()));
        properties.put("modulesPerTower", String.valueOf(info.modulesPerTower()));
        properties.put("cellsPerModule", String.valueOf(info.batteryType().getCellsPerModule()));
        properties.put("temperatureSensorsPerModule",
                String.valueOf(info.batteryType().getTemperatureSensorsPerModule()));
        properties.put("inverterType", inverter(info));
        properties.put("application", named(APPLICATIONS, info.application()));
        properties.put("phase", named(PHASES, info.phase()));
        // Towers times modules per tower times the type's per-module Wh: 2 towers of 4 modules at
        // 2560 Wh each give 20480 Wh, shown as "20.48 kWh" after trailing zeros are stripped.
        int nominalCapacityWh = info.towers() * towerCapacityWh(info);
        if (nominalCapacityWh > 0) {
            properties.put("nominalCapacity", BigDecimal.valueOf(nominalCapacityWh, 3).stripTrailingZeros()
                    .toPlainString() + " kWh");
        } else {
            // A product of 0 removes the property rather than showing 0 kWh.
            properties.remove("nominalCapacity");
        }
        if (!properties.equals(editProperties())) {
            updateProperties(properties);
        }

        // Logged only once per context.
        if (!info.batteryType().hasCellDetails() && !context.unsupportedTypeLogged) {
            context.unsupportedTypeLogged = true;
            logger.info("Battery type code {} of {} has no known cell layout; cell details are not available",
                    info.batteryTypeCode(), getThing().getUID());
        }

        // A changed topology changes which tower and module channels exist,
        // so the channels are rebuilt.
        String topology = info.batteryType() + "/" + info.towers() + "/" + info.modulesPerTower();
        // Rebuilt only when type, tower count or module count differs from what the channels were
        // last built for.
        if (!topology.equals(context.topology) && reconcileChannels(info)) {
            // Remembered only once all channels could be built, so that an
            // incomplete rebuild is tried again on the next poll.
            context.topology = topology;
        }

        LocalDateTime clock = info.clock();
        if (clock != null) {
            // Battery clock, read as UTC, minus now: positive when the battery is ahead.
            Duration measured = Duration.between(Instant.now(), clock.toInstant(ZoneOffset.UTC));
            context.measuredOffset = measured;
            update("diagnostics", "bmu-clock-offset", new QuantityType<>(measured.toSeconds(), Units.SECOND));
        } else {
            // No clock means no measurement, so eventOffset has nothing new to pin or compare.
            context.measuredOffset = null;
            update("diagnostics", "bmu-clock-offset", UnDefType.UNDEF);
        }
    }

    /**
     * Adds the missing channels of the reported towers and modules and removes
     * those that cannot exist or are no longer defined by their group type.
     *
     * @return whether every group type was found and all its channels built
     */
    private boolean reconcileChannels(SystemInfo info) {
        // Without a callback nothing is built and the topology is not remembered, so the next poll
        // tries again.
        ThingHandlerCallback callback = getCallback();
        if (callback == null) {
            // No channels can be built without a callback; tried again on the
            // next poll.
            return false;
        }
        // Becomes false when a group type is missing or yields a different number of builders than
        // definitions.
        boolean complete = true;
        Set<ChannelUID> present = new HashSet<>();
        thing.getChannels().forEach(channel -> present.add(channel.getUID()));
        List<Channel> missing = new ArrayList<>();
        Set<ChannelUID> defined = new HashSet<>();
        Set<String> knownGroups = new HashSet<>();
        // The three fixed groups come first, then the tower and module groups of the layout.
        Map<String, ChannelGroupTypeUID> groups = new LinkedHashMap<>();
        groups.put("status", BydBatteryBoxBindingConstants.GROUP_TYPE_STATUS);
        groups.put("events", BydBatteryBoxBindingConstants.GROUP_TYPE_EVENTS);
        groups.put("diagnostics", BydBatteryBoxBindingConstants.GROUP_TYPE_DIAGNOSTICS);
        for (String group : ChannelLayout.groups(info)) {
            // Group names containing "-module-" take the module group type, all others the tower
            // type.
            groups.put(group, group.contains("-module-") ? BydBatteryBoxBindingConstants.GROUP_TYPE_MODULE
                    : BydBatteryBoxBindingConstants.GROUP_TYPE_TOWER);
        }
        for (Map.Entry<String, ChannelGroupTypeUID> entry : groups.entrySet()) {
            String group = entry.getKey();
            ChannelGroupUID groupUID = new ChannelGroupUID(thing.getUID(), group);
            ChannelGroupType groupType = channelGroupTypeRegistry.getChannelGroupType(entry.getValue());
            if (groupType == null) {
                complete = false;
                continue;
            }
            knownGroups.add(group);
            List<ChannelDefinition> definitions = groupType.getChannelDefinitions();
            // Channels each known group type defines; anything outside this set in a known group
            // is removed below.
            definitions.forEach(definition -> defined.add(new ChannelUID(groupUID, definition.getId())));
            List<ChannelBuilder> builders = callback.createChannelBuilders(groupUID, entry.getValue());
            complete &= builders.size() == definitions.size();
            for (ChannelBuilder builder : builders) {
                Channel channel = builder.build();
                // Only channels absent from the thing and allowed by ChannelLayout for this
                // topology are added.
                if (!present.contains(channel.getUID()) && exists(channel.getUID(), info)) {
                    missing.add(channel);
                }
            }
        }
        // A group whose type was not found keeps its channels unless ChannelLayout rules them out.
        List<Channel> obsolete = thing.getChannels().stream()
                // Channels of towers or modules that do not exist are removed
                // regardless of the definitions.
                .filter(channel -> !exists(channel.getUID(), info)
                        // Others are removed only when their group type is
                        // known and no longer defines them.
                        || knownGroups.contains(channel.getUID().getGroupId())
                                && !defined.contains(channel.getUID()))
                .toList();
        if (!obsolete.isEmpty() || !missing.isEmpty()) {
            logger.debug("Adapting channels of {} to {} tower(s) with {} {} module(s): removing {}, adding {}",
                    thing.getUID(), info.towers(), info.modulesPerTower(), info.batteryType(), obsolete.size(),
                    missing.size());
            // Removals and additions go out in a single updateThing.
            ThingBuilder builder = editThing().withoutChannels(obsolete);
            missing.forEach(builder::withChannel);
            updateThing(builder.build());
        }
        return complete;
    }

    /**
     * Channels without a group are always kept.
     */
    private static boolean exists(ChannelUID uid, SystemInfo info) {
        String group = uid.getGroupId();
        return group == null || ChannelLayout.exists(group, uid.getIdWithoutGroup(), info);
    }

    /**
     * Pads to two digits: 1 gives "01", 12 gives "12".
     */
    private static String twoDigits(int number) {
        return String.format("%02d", number);
    }

    /**
     * Shows a name with its code, as "name (3)", when one applies, else the bare code.
     */
    private static String inverter(SystemInfo info) {
        int type = info.inverterType();
        return !info.batteryType().hasCellDetails() || type >= HV_INVERTERS.length ? String.valueOf(type)
                : HV_INVERTERS[type] + " (" + type + ")";
    }

    /**
     * As "name (1)" for a known index, else the bare number.
     */
    private static String named(String[] names, int value) {
        return value < names.length ? names[value] + " (" + value + ")" : String.valueOf(value);
    }

    /**
     * 0 whenever the type's per-module capacity or the module count is 0, which makes energy
     * return UNDEF.
     */
    private static int towerCapacityWh(SystemInfo info) {
        return info.modulesPerTower() * info.batteryType().getModuleCapacityWh();
    }

    /**
     * Converts the integer percents and delegates.
     */
    private static State energy(int capacityWh, int... percents) {
        return energy(capacityWh, Arrays.stream(percents).mapToObj(BigDecimal::valueOf).toArray(BigDecimal[]::new));
    }

    /**
     * Each percent is applied as times p over 100, and the result is converted to kWh with two
     * decimals: 10240 Wh at 98 % gives 10035.2 Wh, published as 10.04 kWh. A capacity of 0 or less
     * gives UNDEF.
     */
    private static State energy(int capacityWh, BigDecimal... percents) {
        if (capacityWh <= 0) {
            return UnDefType.UNDEF;
        }
        BigDecimal wh = BigDecimal.valueOf(capacityWh);
        for (BigDecimal percent : percents) {
            wh = wh.multiply(percent).movePointLeft(2);
        }
        return new QuantityType<>(wh.movePointLeft(3).setScale(2, RoundingMode.HALF_UP), Units.KILOWATT_HOUR);
    }

    private void publishStatus(SystemStatus status, SystemInfo info) {
        update("status", "state-of-charge", new QuantityType<>(status.stateOfCharge(), Units.PERCENT));
        update("status", "state-of-health", new QuantityType<>(status.stateOfHealth(), Units.PERCENT));
        update("status", "voltage", new QuantityType<>(status.voltage(), Units.VOLT));
        update("status", "output-voltage", new QuantityType<>(status.outputVoltage(), Units.VOLT));
        update("status", "current", new QuantityType<>(status.current(), Units.AMPERE));
        update("status", "power",
                new QuantityType<>(status.current().multiply(status.outputVoltage()).setScale(0, RoundingMode.HALF_UP),
                        Units.WATT));
        // Here the cell voltages arrive in volts, unlike the millivolt integers of the tower
        // reports.
        update("status", "max-cell-voltage", new QuantityType<>(status.maxCellVoltage(), Units.VOLT));
        update("status", "min-cell-voltage", new QuantityType<>(status.minCellVoltage(), Units.VOLT));
        // Converted to whole millivolts: 3.345 V minus 3.312 V gives 33 mV.
        update("status", "cell-voltage-spread",
                new QuantityType<>(status.maxCellVoltage().subtract(status.minCellVoltage()).movePointRight(3)
                        .setScale(0, RoundingMode.HALF_UP), MILLIVOLT));
        update("status", "max-cell-temperature",
                new QuantityType<>(status.maxCellTemperature(), SIUnits.CELSIUS));
        update("status", "min-cell-temperature",
                new QuantityType<>(status.minCellTemperature(), SIUnits.CELSIUS));
        update("status", "bmu-temperature",
                new QuantityType<>(status.bmuTemperature(), SIUnits.CELSIUS));
        update("status", "charged-energy",
                new QuantityType<>(status.chargedEnergy(), Units.KILOWATT_HOUR));
        update("status", "discharged-energy",
                new QuantityType<>(status.dischargedEnergy(), Units.KILOWATT_HOUR));
        // Discharged over charged energy as a percentage with one decimal, 9000 over 10000 giving
        // 90.0; no charged energy gives UNDEF instead of a division by zero.
        update("status", "efficiency",
                status.chargedEnergy().signum() > 0
                        ? new QuantityType<>(status.dischargedEnergy().multiply(BigDecimal.valueOf(100))
                                .divide(status.chargedEnergy(), 1, RoundingMode.HALF_UP), Units.PERCENT)
                        : UnDefType.UNDEF);
        // The battery does not report capacity in energy terms; it is derived
        // from the per-module capacity of the battery type.
        int nominalCapacityWh = info.towers() * towerCapacityWh(info);
        // The whole system's capacity, all towers together.
        update("status", "usable-capacity", energy(nominalCapacityWh, status.stateOfHealth()));
        update("status", "stored-energy",
                energy(nominalCapacityWh, status.stateOfHealth(), status.stateOfCharge()));
        update("status", "error", OnOffType.from(status.errorBits() != 0));
        update("status", "errors", new StringType(texts.systemErrors(status.errorBits())));
        // Published as a thing property, not a channel.
        updateProperty("parameterTable", status.parameterTable());
    }

    private void update(String group, String channel, State state) {
        update(new ChannelUID(thing.getUID(), group, channel), state);
    }

    /**
     * Every published state passes here, which is what lets REFRESH replay it.
     */
    private void update(ChannelUID channelUID, State state) {
        lastStates.put(channelUID, state);
        updateState(channelUID, state);
    }

    /**
     * Falls back to the default text formatted with MessageFormat when the bundle has no
     * translation; "{0} cells" with 3 gives "3 cells".
     */
    private String text(String key, String defaultText, Object... arguments) {
        String text = i18nProvider.getText(bundle, key, null, localeProvider.getLocale(), arguments);
        return text != null ? text : MessageFormat.format(defaultText, arguments);
    }

    /**
     * State of the polling of one initialisation: the last reads, the clock
     * offsets, the event-log positions and the backoff. Not guarded - it is
     * only touched by the poll worker once the job runs.
     */
    static final class PollContext {
        final int generation;
        final BydBatteryBoxConfiguration config;
        /**
         * One tracker per context, so a new initialize starts empty and reloads its positions from
         * the store.
         */
        final EventTracker eventTracker = new EventTracker();
        /**
         * Set only after every tower was read, and compared against now in isDue.
         */
        @Nullable
        Instant lastDetail;
        /**
         * Time of the last complete event log round.
         */
        @Nullable
        Instant lastEventLog;
        // Time of the last event log request, successful or not.
        @Nullable
        Instant lastEventLogRequest;
        // The topology the channels were built for; resets on restart.
        @Nullable
        String topology;
        // Whether the stored event log positions have been loaded.
        boolean positionsLoaded;
        // What was stored last, to skip writes without change, and the clock
        // offsets used to correct the battery's event times.
        Map<Integer, EventRecord> savedPositions = Map.of();
        Map<Integer, EventTracker.Recovery> savedRecovered = Map.of();
        @Nullable
        Duration savedClockOffset;
        /**
         * Set on each identity read, null when the battery reports no clock.
         */
        @Nullable
        Duration measuredOffset;
        /**
         * Taken from the store or pinned by eventOffset, and kept for the whole context.
         */
        @Nullable
        Duration pinnedOffset;
        /**
         * The parsed eventLogFrom setting, set by initialize before the job starts.
         */
        @Nullable
        Instant eventLogFrom;
        /**
         * Limits the deviation warning to once per context.
         */
        boolean offsetDeviationLogged;
        // Failure state for the backoff.
        int failures;
        /**
         * Cycles still to skip before the next attempt, set by handleFailure and counted down by
         * poll.
         */
        long skipCycles;
        /**
         * Limits the unsupported-type notice to once per context.
         */
        boolean unsupportedTypeLogged;

        PollContext(int generation, BydBatteryBoxConfiguration config, Instant startedAt) {
            this.generation = generation;
            this.config = config;
            // Starting the request time here makes the 150 s spacing apply from initialisation
            // too.
            this.lastEventLogRequest = startedAt;
        }
    }
}
