/*
 * Runs the pyatv command-line scripts as child processes from a virtual environment under the
 * openHAB userdata directory and turns their JSON output into Java objects. One-shot calls go
 * through sendCommands, which builds an atvscript argument list from the identifier, stored
 * credentials and command words, holds a one-permit semaphore shared with init, and passes the
 * list to exec. exec runs the process through executeCommandLineAndWaitResponse with a 15-second
 * limit and parses the text with a Gson that carries custom type adapters. The nested Scanner
 * instead keeps a long-running process alive: a reader thread relaunches it and feeds each JSON
 * object it prints to a callback, while a writer thread drains a small command queue into its
 * standard input.
 */
package org.openhab.binding.appletv.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonStreamParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.appletv.internal.model.FeatureState;
import org.openhab.binding.appletv.internal.model.FeatureStateTypeAdapter;
import org.openhab.binding.appletv.internal.model.PairingRequirement;
import org.openhab.binding.appletv.internal.model.PairingRequirementTypeAdapter;
import org.openhab.binding.appletv.internal.model.ScanResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interfaces with PyATV by running its command line scripts as subprocesses.
 */
public class PyATV {

    /**
     * Static so that the static closeStreams helper can log through it as well.
     */
    private final static Logger logger = LoggerFactory.getLogger(PyATV.class);

    /**
     * Runs the output-reading task of executeCommandLineAndWaitResponse; only the one-argument
     * constructor sets it, so instances made with the no-argument constructor must not reach that
     * method.
     */
    private ExecutorService executor;

    // Mutex to wrap PyATV access
    private Semaphore accessMutex = new Semaphore(1);
    private boolean started = false;
    /**
     * Passed to toArray only for its type, so the list is copied into a new String array of the
     * right size.
     */
    private String[] emptyStringArray = new String[0];
    public PyATV() {

    }
    /**
     * A missing os.name or os.arch property ends in the catch block, which only logs, so
     * construction itself does not fail on it.
     */
    public PyATV(ExecutorService executor) {
        this.executor = executor;
        try {

            logger.info("Initialize PyATV");
            String os = System.getProperty("os.name").toLowerCase();
            String architecture = System.getProperty("os.arch").toLowerCase();
            logger.debug("Platform info: '{}', architecture: '{}'", os, architecture);

        } catch (Exception e) {
            logger.error("Unable to start Python (jpy): {} ({})", e.getMessage(), e.getClass());
        }
    }

    /**
     * Initialize a device
     *
     * @param handler Thing handler
     */
    public void init(AppleTVHandler handler) {
        // Waits up to 10 seconds for the access permit and gives it back at once; the handler is
        // not used, so the call only blocks while another call holds the permit.
        boolean locked = false;

        try {
            // Wait to acquire "lock"
           locked =  accessMutex.tryAcquire(10, TimeUnit.SECONDS);
        } catch (RuntimeException | InterruptedException e) {
            logger.error("Unable to init PyATV: {} ({})", e.getMessage(), e.getClass());
        } finally {
            if (locked) {
                accessMutex.release();
            }
        }
    }

    /**
     * Gets the Gson configured with specific TypeAdapter-
     *
     * @return gson
     */
    Gson getGson() {
        // A new Gson is built on each call; the registered adapters replace Gson's default
        // handling for PairingRequirement and FeatureState fields in any parsed result.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(PairingRequirement.class, new PairingRequirementTypeAdapter());
        gsonBuilder.registerTypeAdapter(FeatureState.class, new FeatureStateTypeAdapter());
        return gsonBuilder.create();
    }

    /**
     * Sends commands to PyATV by running atvscript.
     *
     * @param command Space separated commands being sent to PyATV
     * @param identifier Device identifier, empty for none
     * @param thingConfiguration Configuration holding the protocol credentials
     * @param retType Expected return type
     * @return Command response, or null on failure
     */
    public <T> T sendCommands(String command, String identifier, AppleTVThingConfiguration thingConfiguration,  Class<T> retType) {
        // Example: command "set_volume 50", identifier "AA", only mrpCredentials "x" set gives
        // atvscript -i AA --mrp-credentials x set_volume 50. Credential flags are always added in
        // the order companion, airplay, raop, mrp, and null or empty values are skipped. Any
        // exception, including a missed permit or a failed run, is logged and turns into a null
        // return.
        boolean locked = false;
        try {

            logger.info("Sending command {} to deviceId {}, lid {}", command, identifier, thingConfiguration);

            List<String> args = new ArrayList<>();
            args.add("atvscript");
            if (!identifier.isEmpty()) {
                args.add("-i");
                args.add(identifier);
            }
            if (thingConfiguration.companionCredentials != null && !thingConfiguration.companionCredentials.isEmpty()) {
                args.add("--companion-credentials");
                args.add(thingConfiguration.companionCredentials);
            }

            if (thingConfiguration.airplayCredentials != null && !thingConfiguration.airplayCredentials.isEmpty()) {
                args.add("--airplay-credentials");
                args.add(thingConfiguration.airplayCredentials);
            }

            if (thingConfiguration.raopCredentials != null && !thingConfiguration.raopCredentials.isEmpty()) {
                args.add("--raop-credentials");
                args.add(thingConfiguration.raopCredentials);
            }

            if (thingConfiguration.mrpCredentials != null && !thingConfiguration.mrpCredentials.isEmpty()) {
                args.add("--mrp-credentials");
                args.add(thingConfiguration.mrpCredentials);
            }
            // StringTokenizer drops empty tokens, so repeated spaces add no empty arguments, and
            // no quoting exists, so a single argument can never contain a space.
            for (StringTokenizer st = new StringTokenizer(command, " "); st.hasMoreElements(); ) {
                args.add(st.nextToken());
            }
            // Serialize access to PyATV
            locked = accessMutex.tryAcquire(10, TimeUnit.SECONDS);
            // The permit is taken only after the arguments are built, so just the process run is
            // serialized; finally releases it only when this call actually got it.
            if (!locked) {
                throw new RuntimeException("PyATV stayed busy for 10 seconds");
            }

            // The first argument is the bare name atvscript, which
            // executeCommandLineAndWaitResponse rewrites into the virtual environment's bin
            // directory.
            return exec(retType, args.toArray(emptyStringArray));
        } catch (Exception e) {
            logger.error("Exception on PyATV call: {} ({})", e.getMessage(), e.getClass(), e);
            return null;
        } finally {
            if (locked) {
                accessMutex.release();
            }
        }
    }

    <T> T exec(Class<T> retType, String... args) {
        // A null result, meaning timeout, interrupt or launch failure, becomes an exception naming
        // the arguments; otherwise the whole output is parsed as one JSON value of retType, and
        // since standard error is merged in, anything the script writes there is part of that
        // text.
        Gson gson = getGson();
        String res = executeCommandLineAndWaitResponse(Duration.ofSeconds(15), args);
        if (res == null) {
            throw new RuntimeException("Error executing " + Arrays.toString(args));
        }
        return gson.fromJson(res, retType);
    }

    /**
     * Scans for devices.
     *
     * @param atvhf Handler factory
     * @return List of devices.
     */
    public ScanResults scanDevices(AppleTVHandlerFactory atvhf) {
        // Runs the scan command with no identifier and a default-constructed configuration; the
        // factory argument is not used, and null is returned when the scan fails.
        boolean locked = false;
        ScanResults scanResults = null;
        try {
            logger.info("Scan for AppleTV devices");

            scanResults = sendCommands("scan", "", new AppleTVThingConfiguration(), ScanResults.class);
            if (scanResults == null) {
                logger.error("Scanning for Apple-TV devices failed!");
            }
        } catch (Exception e) {
            logger.error("Exception device scan: {} ({})", e.getMessage(), e.getClass());
        } finally {
            if (locked) {
                accessMutex.release();
            }
        }
        return scanResults;
    }


    /**
     * Example: with OPENHAB_USERDATA=/var/lib/openhab, VIRTUAL_ENV becomes
     * /var/lib/openhab/tmp/appletv-binding, that directory's bin is put in front of PATH, and
     * atvscript is run as /var/lib/openhab/tmp/appletv-binding/bin/atvscript. Returns the full
     * output text, or null on timeout, interrupt or error.
     */
    final public @Nullable String executeCommandLineAndWaitResponse(final @Nullable Duration execTimeout,
                final String... commandLine) {
        Process process = null;
        Future<String> futureInputText = null;
        try {
            // Merging standard error into standard output lets the single reader below drain both,
            // so the child cannot block on a full error pipe.
            ProcessBuilder pb = new ProcessBuilder().redirectErrorStream(true);

            Map<String, String> env = pb.environment();

            String openhab_userdata = env.get("OPENHAB_USERDATA");
            if (openhab_userdata == null || openhab_userdata.isEmpty()) {
                logger.warn("OPENHAB_USERDATA environment variable is not set. Will use current directory.");
                openhab_userdata = ".";
            }
            env.put("VIRTUAL_ENV", openhab_userdata + "/tmp/" + "appletv-binding");
            // Map.replace only changes an existing key, so when the parent environment has no PATH
            // none is added.
            env.replace("PATH", openhab_userdata + "/tmp/" + "appletv-binding/bin:" + env.get("PATH"));
            logger.warn("PaTH: " + env.get("PATH"));
            // Relative program names are rewritten in the caller's own array, so a later call with
            // the same array sees an absolute path and leaves it as is.
            if (commandLine[0].startsWith("/") == false) {
                commandLine[0] = openhab_userdata + "/tmp/" + "appletv-binding/bin/" + commandLine[0];
            }
            pb.command(commandLine);
            process = pb.start();
            logger.info("Started process " + process.pid());

            final Process processTemp = process;

            // Output is read on the executor while this thread waits, so a child writing more than
            // a pipe buffer holds is not stalled; transferTo reads until end of stream before the
            // streams are closed.
            futureInputText = executor.submit(() -> {
                logger.info("Running " + Arrays.toString(commandLine));

                StringWriter sw;
                try {
                    InputStream inputStream = processTemp.getInputStream();
                    // No charset is given, so the platform default decodes the output.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    sw = new StringWriter();
                    reader.transferTo(sw);
                } catch (IOException e) {
                    logger.warn("error reading command output", e);
                    closeStreams(processTemp);
                    throw new RuntimeException(e);
                }
                closeStreams(processTemp);
                return sw.toString();
            });

            // A null timeout means waiting without limit for both the process and the reader.
            if (execTimeout == null) {
                process.waitFor();
                return futureInputText.get();
            }

            // After a timely exit, get() still waits for the reader to reach end of stream; on
            // timeout control falls through to the cleanup below.
            if (process.waitFor(execTimeout.toMillis(), TimeUnit.MILLISECONDS)) {
                return futureInputText.get();
            }
            logger.warn("Timeout occurred when executing commandLine '{}', timeout={}", Arrays.toString(commandLine),
                        execTimeout.toMillis());
        } catch (ExecutionException e) {
            // The underlying cause, thrown by the reader task, is attached to the log entry only
            // when debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.warn("Error occurred when executing commandLine '{}'", Arrays.toString(commandLine), e.getCause());
            } else {
                logger.warn("Error occurred when executing commandLine '{}'", Arrays.toString(commandLine));
            }
        } catch (InterruptedException e) {
            // Logged at debug level only; like the other failures it falls through to the kill and
            // cancel steps.
            logger.debug("commandLine '{}' was interrupted", Arrays.toString(commandLine), e);
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.warn("Failed to execute commandLine '{}'", Arrays.toString(commandLine), e);
            } else {
                logger.warn("Failed to execute commandLine '{}'", Arrays.toString(commandLine));
            }
        }

        // kill the process if it is still running
        if (process != null) {
            // Reached only when no result was returned above, so a process still alive here timed
            // out or failed; it is killed and its pipes closed.
            if (process.isAlive()) {
                logger.info("forcibly destroying " + process.pid());
                process.destroyForcibly();
                closeStreams(process);
            }
        }
        // Cancelling with interruption stops the reader task if it is still blocked on the closed
        // or dying stream.
        if (futureInputText != null) {
            futureInputText.cancel(true);
        }

        return null;
    }

    /**
     * Keeps one named subprocess running and relaunches it while keepRunning is true. The reader
     * thread owns the process lifecycle and its output, setting process and os; the writer thread
     * and stop read those same fields to send input or shut it down.
     */
    public static class Scanner {
        private static Logger logger = LoggerFactory.getLogger(Scanner.class);

        String name;
        Process process;
        Thread readThread;
        Thread writeThread;
        /**
         * Called with each JSON object the process prints; its Boolean result is ignored.
         */
        Function<JsonElement, Boolean> func;
        String[] args;

        boolean isStarted = false;

        /**
         * Volatile so that stop's false is seen by both worker threads' loops without further
         * locking.
         */
        private volatile boolean keepRunning = true;
        public Scanner(String name, Function<JsonElement, Boolean> func, String[] args) {
            this.name = name;
            this.args = args;
            this.func = func;
        }

        @Override
        public String toString() {
            return "Scanner{" + "name='" + name + '\'' + ", process=" + process + ", isStarted=" + isStarted
                    + ", expectedCommandLine='" + expectedCommandLine + '\'' + '}';
        }

        /**
         * False between relaunches too, because the reader clears process after each exit.
         */
        public boolean isRunning() {
            if (this.process != null && this.process.isAlive()) {
                return true;
            } else {
                return false;
            }
        }

        public void sendCommand(String s) {
            // Delegates to the two-argument form.
            sendCommand(s, true);
        }
        /**
         * Unbounded deque used as a FIFO; sendCommand keeps its size small.
         */
        BlockingQueue<String> commandQueue = new LinkedBlockingDeque<>();
        /**
         * Standard input of the current process, replaced by the reader thread on each launch.
         */
        OutputStream os;
        /**
         * Example: with 5 commands queued, 5 > 5 is false and the command becomes the sixth; with
         * 6 queued it is logged and dropped, not retried.
         */
        public void sendCommand(String s, boolean retry) {
            s = s.trim();
            if (commandQueue.size() > 5) {
                logger.error("commandQueue is getting too full. dropping this command.");
            } else {
                logger.info("queueing command: " + s);
                commandQueue.add(s);
            }
        }

        /**
         * Space-joined command line of the latest launch, shown by toString and logs.
         */
        String expectedCommandLine;


        /**
         * Threads left from an earlier start are stopped first; stop clears keepRunning, so it is
         * set true again afterwards and before the new threads read it.
         */
        public void start() {
            // Retreived JSON is passed to callback:
            logger.info(name + ": start()");
            if ((this.readThread != null && this.readThread.isAlive())
                    || (this.writeThread != null && this.writeThread.isAlive())) {
                stop();
            }
            logger.info(name + ": starting handler threads");
            this.isStarted = true;
            keepRunning = true;
            readThread = new Thread(this::runReaderThread, name);
            readThread.start();

            writeThread = new Thread(this::runWriterThread, name);
            writeThread.start();

        }

        /**
         * executeCommandLineAndParseJson relaunches the process itself and returns once
         * keepRunning is false, so this loop re-enters it only if something escapes; the 500 ms
         * pause spaces out such restarts.
         */
        void runReaderThread() {

            while (keepRunning) {
                logger.info(name + ": Scanner starting");


                try {
                    executeCommandLineAndParseJson(func, args);
                } catch (Throwable th) {
                    logger.error("Throwable from json response parser.",th);
                } finally {
                    closeStreams(this.process);
                }
                Process exited = this.process;
                logger.info(name + ": Scanner pid=" + (exited != null ? String.valueOf(exited.pid()) : "none")
                        + " exited.");
                try {
                    // An interrupt from stop only cuts the pause short; the loop condition then
                    // ends the thread.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logger.warn(name + ": Error thrown while sleeping", e);
                }
            }
            logger.info(name + ": runReaderThread exiting");
        }

        /**
         * The finally block closes the pipes of whichever process is current when the thread
         * leaves, including after the early return.
         */
        void runWriterThread() {
            try {
                while (keepRunning) {
                    logger.info(name + ": Commander starting");

                    executeCommand();
                    Process exited = this.process;
                    logger.info(name + ": Commander pid=" + (exited != null ? String.valueOf(exited.pid()) : "none")
                            + " exited.");
                    if (!keepRunning) {
                        logger.info(name + ": Commander KeepRunning is false, so returning.");
                        return;  //  the finally block will close the streams.
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        logger.warn(name + ": Commander Error thrown while sleeping", e);
                    }
                }
            } catch ( Throwable th) {
                logger.error(name + ": Exception thrown in runWriterThread", th);
            } finally {
                closeStreams(this.process);
            }

        }


        /**
         * Polls at most 10 seconds at a time, so keepRunning is rechecked at least that often;
         * with no live process it waits 500 ms but still polls. A command taken from the queue is
         * not put back if writing it fails.
         */
        void executeCommand() {

            while (keepRunning) {
                logger.debug(name + " polling for command");
                if (this.process == null || !this.process.isAlive()) {
                    logger.info("aieee");
                    if (this.process == null) {
                        logger.warn(name + " process not running. waiting 500ms. " + this.toString());
                    } else if (!this.process.isAlive()) {
                        logger.warn(name + " process " + this.process.pid() + " not alive. waiting 500ms. " + this.toString());
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        logger.info("Thread interrupted.", e);
                    }
                }
                String s = null;
                logger.debug(name + " polling commandQueue");
                try {
                    // poll returns null on timeout; an interrupt from stop ends the method only
                    // when keepRunning is already false.
                    s = commandQueue.poll(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.info(name + ": Attempt to read command queue was interrupted.");
                    if (!keepRunning) {
                        logger.info(name + ": exiting command poller");
                        closeStreams(this.process);
                        return;
                    }
                }
                logger.debug(name + ": got command value " + s);
                if (s != null) {

                    logger.debug(name + ": Sending command " + s);
                    // Only a null process delays the command; the write is attempted after the
                    // wait either way, and any failure lands in the catch below.
                    if (this.process == null) {
                        logger.info(name + ": Process is not running, waiting before sending.");
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            logger.info("Thread interrupted.", e);
                            if (!keepRunning) {
                                logger.info(name + ": exiting command poller");
                                closeStreams(this.process);
                                return;
                            }
                        }
                    }
                    try {
                        // A newline ends each command, and flush is needed because the buffered
                        // stream would otherwise hold the bytes.
                        os.write((s + "\n").getBytes(StandardCharsets.UTF_8));
                        os.flush();
                        logger.debug("sent " + s);
                        try {
                            // Pauses 600 ms after each sent command, pacing commands to the
                            // process.
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            logger.info("Thread interrupted.", e);
                        }

                    } catch (Exception e) {
                        logger.info(name + ": Got exception sending command", e);
                        // If the process is gone its pipes are closed and polling resumes for the
                        // next launch; if it is alive the loop simply continues with the next
                        // command.
                        if (this.process == null || !this.process.isAlive()) {
                            logger.info(name + ": Process check failed.");
                            closeStreams(this.process);
                            if (!keepRunning) {
                                logger.info(name + ": exiting command poller");
                                return;
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
        }

        /**
         * Launches the process, publishes it and its input stream, and reads its output as a
         * stream of JSON values, passing only objects to the callback; callback exceptions are
         * logged and reading goes on. Unlike executeCommandLineAndWaitResponse it leaves
         * VIRTUAL_ENV and PATH untouched. After each exit it cleans up and relaunches until
         * keepRunning is false.
         */
        public void executeCommandLineAndParseJson(Function<JsonElement, Boolean> callback, final String... commandLine
        ) {

            do {
                Process processTemp = null;

                InputStream inputStream = null;
                try {
                    ProcessBuilder pb = new ProcessBuilder().redirectErrorStream(true);
                    Map<String, String> env = pb.environment();

                    String openhab_userdata = env.get("OPENHAB_USERDATA");
                    if (openhab_userdata == null || openhab_userdata.isEmpty()) {
                        logger.warn("OPENHAB_USERDATA environment variable is not set. Will use current directory.");
                        openhab_userdata = ".";
                    }
                    // commandLine is the Scanner's args array, so the first launch rewrites
                    // args[0] to an absolute path and later relaunches skip this step.
                    if (commandLine[0].startsWith("/") == false) {
                        commandLine[0] = openhab_userdata + "/tmp/" + "appletv-binding/bin/" + commandLine[0];
                    }
                    pb.command(commandLine);

                    this.expectedCommandLine = StringUtils.join(commandLine, " ");

                    this.process = pb.start();
                    processTemp = this.process;

                    logger.warn("PATH: " + env.get("PATH"));
                    logger.info("Started process " + this.process.pid());
                    logger.info("Process " + this.process.pid() + " isRunning=" + this.process.isAlive());
                    logger.info(name + ": Running " + this.expectedCommandLine);
                    // Replacing os here is how the writer thread starts sending to the new
                    // process.
                    os = new BufferedOutputStream(this.process.getOutputStream());
                    inputStream = this.process.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    JsonStreamParser p = new JsonStreamParser(reader);
                    // hasNext blocks until a full value is read; at end of output it returns false
                    // and the loop keeps rechecking until the process is no longer alive or
                    // keepRunning turns false.
                    while (keepRunning && processTemp != null && processTemp.isAlive()) {
                            try {
                                logger.debug(name + " looking for json");
                                if (p.hasNext()) {
                                    JsonElement e = p.next();
                                    logger.debug(name + ": got some json {}", e);
                                    // Arrays and primitive values are read and skipped without
                                    // reaching the callback.
                                    if (e.isJsonObject()) {

                                        try {
                                            callback.apply(e);
                                        } catch (Throwable th) {
                                            logger.info(name + ": Exception occurred while running callback.", th);
                                        }
                                    }
                                }
                            } catch (JsonIOException e) {
                                // Closing the pipes during stop makes the parser throw; continue
                                // rechecks keepRunning, which then ends the loop without a
                                // warning.
                                if (!keepRunning) {
                                    // if keeprunning is false, we're shuting down.  this exception is thrown.
                                    // start over again, and we'll return if not keeprunning.
                                    continue;
                                }
                                logger.warn(name + " received exception from subprocess.", e);
                            }
                    }
                    logger.debug(name + ": No more JSON");

                } catch (Throwable e) {
                    logger.warn(name + ": Error occurred in '{}'", StringUtils.join(commandLine, " "), e);
                }
                Process exited = this.process;
                logger.info(name + ": Command process=" + (exited != null ? String.valueOf(exited.pid()) : "none")
                        + " exited.");
                // A process still alive here left the loop because keepRunning turned false, so it
                // is killed before its streams are closed and process is cleared for isRunning and
                // the writer.
                if (processTemp != null) {
                    logger.info("Process " + processTemp.pid() + " exists.");
                    if (processTemp.isAlive()) {
                        logger.info("destroying process " + processTemp.pid() + " forcibly.");
                        processTemp.destroyForcibly();
                    }
                }
                logger.debug("process clear: " + (exited != null ? exited.info() : "none"));
                closeStreams(this.process);
                this.process = null;
                if (!keepRunning) {
                    logger.info("returning because !keepRunning");
                    return;
                }
            } while (keepRunning);


        }

        /**
         * Clears keepRunning first so both loops end, interrupts the threads to cut short their
         * sleeps and polls, then writes a newline to the child, closes its input and, after 50 ms,
         * kills it. It does not wait for the threads to finish.
         */
        public void stop() {
            logger.info(name + ": stop()");
            keepRunning = false;
            isStarted = false;
            if (this.readThread != null) {
                readThread.interrupt();
            }
            if (this.writeThread != null) {
                writeThread.interrupt();
            }

            if (this.process == null) {
                logger.info(name + ": Scanner not running, will not attempt to stop.");
                return;
            }
            logger.info(name + ": Sending exit command to scanner process.");

            if (os != null) {
                try {
                    // Closing the stream after the newline also gives the child end of input.
                    os.write("\n".getBytes());
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    logger.info(name + ": Got exception ending scanner process", e);
                }
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                if (logger != null) {
                    logger.info(name + ": Got exception waiting for scanner process to end", e);
                }
            }
            if (logger != null && process != null) {
                logger.info("forcibly destroying " + process.pid());
                process.destroyForcibly();

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    if (logger != null) {
                        logger.info(name + ": Got exception waiting for scanner process to end", e);
                    }
                }

                closeStreams(process);
                process = null;
            }
        }
    }

    /**
     * Does nothing for null; the three pipes are closed in one try, so an IOException on one
     * leaves the later ones open and is only logged.
     */
    static void closeStreams(Process p) {
        if (p == null) {
            return;
        }
        try {
            p.getInputStream().close();
            p.getOutputStream().close();
            p.getErrorStream().close();
        } catch (IOException ioException) {
            logger.warn("Error closing streams for process {}.", p.info(), ioException);
        }
    }
}
