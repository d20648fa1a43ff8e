//========================================================================
// QisStandIn: a STAND-IN for the QIS instrument server, with TWO SIMULATED
// modules: a PPM-style power module (3v3, 5v and 12v supplies on fixed loads)
// and a PAM-style power analysis module with one fixture (SimPam below).
// It is not the real Quarch QIS and not a real module: it only lets QPS's own
// code (IO/TCPConnectionNIO, IO/QISIOServer, dataSource/LiveSource and the
// chart window tabs) run without the hardware. Written from QPS's callers.
//
// Start from the project root (it serves DeviceConfig/default.xml from there;
// the PAM does not send its definition, so QPS reads DeviceConfig/QTL2312.xml):
//     java stubs/qis/QisStandIn.java [port]          (default port 9722)
// It listens on the loopback interface only.
//
// Protocol, as QPS reads it: a command ends in \r\n; a reply is its lines
// joined by \r\n, then ">", sent in one write; no greeting. Server commands
// start with "$"; module commands are "<device> <command>". "stream bin all"
// answers with one binary frame and no prompt: a stripe frame (little-endian)
// from the PPM, a group frame (big-endian, two sample-rate groups) from the PAM.
// Every answer is worked out from the command and the module's state; the
// stream's samples are computed from that state as time passes.
// QIS_TRACE=1 in the environment prints each command and its reply's first line.
//========================================================================

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QisStandIn {

	static final int defaultPort = 9722;
	static final String version = "QIS stand-in 1.0 (simulated, not the Quarch QIS)";

	static final boolean trace = System.getenv("QIS_TRACE") != null;	// print every command and its first reply line
	static final SimModule module = new SimModule();
	static final SimPam pam = new SimPam();
	static final List<QisModule> modules = Arrays.asList(module, pam);
	static final List<ServerSocket> listeners = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = defaultPort;
		if (args.length > 0) {
			port = Integer.parseInt(args[0].trim());
		}

		// IPv4 loopback is required (QPS resolves "localhost" to it); IPv6 loopback if the host has one
		listen(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), true);
		listen(new InetSocketAddress(InetAddress.getByName("::1"), port), false);

		System.out.println(version + " listening on localhost:" + port + ", modules " + module.deviceName + ", " + pam.deviceName());
	}

	private static void listen(InetSocketAddress address, boolean required) throws IOException {
		ServerSocket serverSocket = new ServerSocket();
		try {
			serverSocket.bind(address);
		} catch (IOException e) {
			serverSocket.close();
			if (required) {
				throw e;
			}
			return;
		}
		synchronized (listeners) {
			listeners.add(serverSocket);
		}
		Thread acceptThread = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					Thread connectionThread = new Thread(() -> serve(socket), "QisConnection-" + socket.getPort());
					connectionThread.setDaemon(true);
					connectionThread.start();
				} catch (IOException e) {
					// listener closed
				}
			}
		}, "QisAccept-" + address);
		acceptThread.start();
	}

	private static void shutdown() {
		synchronized (listeners) {
			for (ServerSocket serverSocket : listeners) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
		System.out.println("$shutdown received, stopping");
		System.exit(0);
	}

	//========================================================================
	// One client connection: read commands line by line, write one reply each
	private static void serve(Socket socket) {
		System.out.println("connection from " + socket.getRemoteSocketAddress());
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b != '\n') {
					line.write(b);
					continue;
				}
				String command = line.toString(StandardCharsets.UTF_8).replace("\r", "").trim();
				line.reset();
				Reply reply = execute(command);
				if (trace) {
					System.out.println(command + "  ->  " + (reply.text == null ? "(" + reply.binary.length + " bytes)" : reply.text.get(0)));
				}
				out.write(reply.bytes());
				out.flush();
				if (reply.shutdown) {
					shutdown();
				}
			}
		} catch (IOException e) {
			// client went away
		}
		System.out.println("connection closed " + socket.getRemoteSocketAddress());
	}

	//========================================================================
	// Server ($) commands, or a module command "<device> <command>"
	static Reply execute(String command) {
		if (command.isEmpty()) {
			return Reply.fail(SimModule.errBadCommand, "Empty command");
		}
		if (command.startsWith("$")) {
			return serverCommand(command);
		}

		String[] tokens = command.split("\\s+");
		int idx = 0;
		QisModule target = module;
		if (tokens[0].contains("::")) {
			target = null;
			for (QisModule m : modules) {
				if (m.isNamed(tokens[0])) {
					target = m;
				}
			}
			if (target == null) {
				return Reply.fail(SimModule.errNoDevice, "Invalid or No Longer Valid device " + tokens[0]);
			}
			idx = 1;
			// "Port:<n>" and "Stream:<x>" as they appear in the $list line may follow the name
			while (idx < tokens.length && (tokens[idx].startsWith("Port:") || tokens[idx].startsWith("Stream:"))) {
				idx++;
			}
		}
		String moduleCommand = String.join(" ", Arrays.copyOfRange(tokens, idx, tokens.length));
		if (moduleCommand.isEmpty()) {
			return Reply.fail(SimModule.errBadCommand, "No command for " + tokens[0]);
		}
		return target.execute(new Cmd(moduleCommand));
	}

	private static Reply serverCommand(String command) {
		String[] words = command.toLowerCase(Locale.ROOT).split("\\s+");
		switch (words[0]) {
		case "$help":
			return Reply.lines(
					"$help - this list",
					"$list [details] - modules attached to this server",
					"$scan - look for modules",
					"$version - server version",
					"$shutdown - stop the server",
					"<device> <command> - send a command to a module, e.g. " + module.deviceName + " *idn?");
		case "$list":
			if (words.length > 1 && (words[1].equals("details") || words[1].equals("-details"))) {
				return Reply.lines("1) " + module.deviceName + " Port:" + SimModule.modulePort + " Stream:Yes",
						"2) " + pam.deviceName() + " Port:" + SimPam.modulePort + " Stream:Yes");
			}
			return Reply.lines("1) " + module.deviceName, "2) " + pam.deviceName());
		case "$scan":
			return Reply.lines("Scan complete, 2 modules found: " + module.deviceName + ", " + pam.deviceName());
		case "$version":
			return Reply.lines(version);
		case "$shutdown":
			Reply reply = Reply.lines("Shutting down");
			reply.shutdown = true;
			return reply;
		default:
			return Reply.fail(SimModule.errBadCommand, "Unknown server command " + words[0]);
		}
	}
}

//========================================================================
// A reply: text lines (sent with the ">" prompt) or one binary frame
class Reply {
	final List<String> text;
	final byte[] binary;
	boolean shutdown = false;

	private Reply(List<String> text, byte[] binary) {
		this.text = text;
		this.binary = binary;
	}

	static Reply lines(String... lines) {
		return new Reply(Arrays.asList(lines), null);
	}

	static Reply lines(List<String> lines) {
		return new Reply(lines, null);
	}

	static Reply ok() {
		return lines("OK");
	}

	static Reply fail(int code, String description) {
		return lines(String.format("FAIL: 0x%02X %s", code, description));
	}

	static Reply binary(byte[] frame) {
		return new Reply(null, frame);
	}

	byte[] bytes() {
		if (binary != null) {
			return binary;
		}
		StringBuilder sb = new StringBuilder();
		for (String line : text) {
			sb.append(line).append("\r\n");
		}
		sb.append('>');
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}

//========================================================================
// A module command cut into words at ':' and white space, e.g.
// "sig:5v:volt 5000" and "sig 5v volt 5000" both give [sig, 5v, volt, 5000].
// A trailing '?' makes it a query. Keywords match SCPI-style: the upper-case
// part of a keyword ("CONFig" -> "conf") up to the whole word, any case.
class Cmd {
	final String text;
	final List<String> words = new ArrayList<>();
	final boolean query;

	// filled by is()
	int supply = -1;
	int group = -1;
	List<String> args = new ArrayList<>();

	Cmd(String text) {
		this.text = text;
		for (String w : text.trim().split("[\\s:]+")) {
			if (!w.isEmpty()) {
				words.add(w);
			}
		}
		boolean q = false;
		if (!words.isEmpty()) {
			String last = words.get(words.size() - 1);
			if (last.endsWith("?")) {
				q = true;
				last = last.substring(0, last.length() - 1);
				if (last.isEmpty()) {
					words.remove(words.size() - 1);
				} else {
					words.set(words.size() - 1, last);
				}
			}
		}
		query = q;
	}

	// Pattern elements: a keyword, "<ch>" (a supply name) or "<grp>" (Voltage/Current).
	// The words after the pattern become args.
	boolean is(String... pattern) {
		if (words.size() < pattern.length) {
			return false;
		}
		int ch = -1;
		int grp = -1;
		for (int i = 0; i < pattern.length; i++) {
			String word = words.get(i);
			if (pattern[i].equals("<ch>")) {
				ch = SimModule.supplyIndex(word);
				if (ch < 0) {
					return false;
				}
			} else if (pattern[i].equals("<grp>")) {
				grp = SimModule.groupIndex(word);
				if (grp < 0) {
					return false;
				}
			} else if (!keyword(word, pattern[i])) {
				return false;
			}
		}
		supply = ch;
		group = grp;
		args = words.subList(pattern.length, words.size());
		return true;
	}

	static boolean keyword(String word, String spec) {
		int shortLen = 0;
		while (shortLen < spec.length() && !Character.isLowerCase(spec.charAt(shortLen))) {
			shortLen++;
		}
		String w = word.toLowerCase(Locale.ROOT);
		return w.length() >= shortLen && spec.toLowerCase(Locale.ROOT).startsWith(w);
	}

	String arg(int i) {
		return i < args.size() ? args.get(i) : null;
	}
}

//========================================================================
// A simulated module, addressed as "<device> <command>"
interface QisModule {
	String deviceName();

	boolean isNamed(String name);

	Reply execute(Cmd c);
}

//========================================================================
// What the two simulated modules share: the trigger and stream settings,
// the commands on them that both answer alike and the live stream's lifecycle
abstract class StreamingModule<S extends StreamState> implements QisModule {
	// error codes of FAIL replies
	static final int errBadCommand = 0x01;
	static final int errBadParameter = 0x02;
	static final int errOutOfRange = 0x03;
	static final int errNotNow = 0x04;
	static final int errNoDevice = 0x05;
	static final int errNotAvailable = 0x06;

	// sample engine: 250 kHz base rate, averaging 1..32k
	static final int baseRateHz = 250000;
	static final int maxAveraging = 32768;
	static final String[] powerModes = {"disable", "enable", "total"};

	// each module's own lists of choices, handed in by it
	private final String[] recordTriggerModes;
	private final String[] triggerTypes;
	private final String[] triggerOutModes;

	// ----- state kept by the module
	String powerMode;
	boolean streamTrigger;
	String recordTriggerMode;
	String recordTriggerType;
	int recordTriggerPre;
	String triggerOutMode;
	S stream;

	StreamingModule(String[] recordTriggerModes, String[] triggerTypes, String[] triggerOutModes) {
		this.recordTriggerModes = recordTriggerModes;
		this.triggerTypes = triggerTypes;
		this.triggerOutModes = triggerOutModes;
	}

	abstract void stateDefaults();

	// the recording settings kept here, as "state" defaults put them back
	void recordingDefaults() {
		powerMode = "disable";
		streamTrigger = false;
		recordTriggerMode = "OFF";
		recordTriggerType = "RISING";
		recordTriggerPre = 0;
	}

	abstract void factoryDefaults();

	// the stream's channels and rates are fixed at "rec stream"
	abstract Reply startStream(long now);

	abstract byte[] frame(long now);

	public boolean isNamed(String name) {
		// a stream socket sends the name with every 'x' replaced by '?'
		String deviceName = deviceName();
		if (name.length() != deviceName.length()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char a = Character.toLowerCase(name.charAt(i));
			char b = Character.toLowerCase(deviceName.charAt(i));
			if (a != b && a != '?') {
				return false;
			}
		}
		return true;
	}

	//========================================================================
	// The commands both modules answer alike; null for any other
	Reply sharedCommand(Cmd c, long now) {
		if (c.is("*RST")) {
			stopStream(now, "Stopped: Module reset");
			stateDefaults();
			return Reply.ok();
		}
		if (c.is("HELLO")) {
			return Reply.lines(deviceName());
		}
		if (c.is("CLOSE")) {
			return Reply.ok();
		}
		if (c.is("RUN", "INTerrupt")) {
			return queryOnly(c, "NONE");
		}

		// ----- recording settings
		if (c.is("RECord", "TRIGger", "MODE")) {
			return choice(c, recordTriggerModes, () -> recordTriggerMode, v -> recordTriggerMode = v);
		}
		if (c.is("RECord", "TRIGger", "PRE")) {
			return preTrigger(c);
		}
		if (c.is("STReam", "MODE", "HEADer")) {
			return headerMode(c);
		}
		if (c.is("RECord", "TRIGger", "TYPE")) {
			return choice(c, triggerTypes, () -> recordTriggerType, v -> recordTriggerType = v);
		}
		if (c.is("STReam", "MODE", "POWer")) {
			return choice(c, powerModes, () -> powerMode, v -> powerMode = v.toLowerCase(Locale.ROOT));
		}
		if (c.is("STReam", "MODE", "TRIGger")) {
			return onOffValue(c, () -> streamTrigger, v -> streamTrigger = v);
		}

		// ----- live stream
		if (c.is("RECord", "STReam")) {
			if (c.query) {
				return Reply.lines(stream != null && stream.isRunning() ? "Running" : "Stopped");
			}
			return startStream(now);
		}
		if (c.is("RECord", "STOP")) {
			if (stream == null) {
				return Reply.fail(errNotNow, "No stream to stop");
			}
			stopStream(now, "Stopped: User stopped the stream");
			return Reply.ok();
		}
		if (c.is("RECord", "TERMinate")) {
			if (stream != null) {
				stopStream(now, "Stopped: Stream terminated");
				stream.terminated = true;
			}
			return Reply.ok();
		}
		if (c.is("STReam", "TEXT", "HEADer")) {
			if (stream == null || stream.terminated) {
				return Reply.lines("Header Not Available");
			}
			return Reply.lines("<?xml version=\"1.0\"?>", stream.headerXml());
		}
		if (c.is("STReam", "BINary", "ALL")) {
			return Reply.binary(frame(now));
		}
		if (c.is("STReam") && c.args.isEmpty()) {
			return queryOnly(c, stream == null ? "Stopped: Stream not started" : stream.isRunning() ? "Running" : stream.stopReason);
		}

		// ----- trigger out
		if (c.is("TRIGger", "OUT", "MODE")) {
			return choice(c, triggerOutModes, () -> triggerOutMode, v -> triggerOutMode = v);
		}
		return null;
	}

	Reply preTrigger(Cmd c) {
		if (c.query) {
			return Reply.lines(Integer.toString(recordTriggerPre));
		}
		Integer pre = number(c.arg(0));
		if (pre == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected a pre-trigger percentage");
		}
		if (pre < 0 || pre > 100) {
			return Reply.fail(errOutOfRange, "Pre-trigger must be 0 to 100");
		}
		recordTriggerPre = pre;
		return Reply.ok();
	}

	Reply headerMode(Cmd c) {
		if (c.query) {
			return Reply.lines("v3");
		}
		if ("v3".equalsIgnoreCase(c.arg(0)) && c.args.size() == 1) {
			return Reply.ok();
		}
		return Reply.fail(errNotAvailable, "Only stream header v3 is supported");
	}

	// "conf:default state|factory"; a stop reason stops the stream first
	Reply defaults(Cmd c, long now, String stopReason) {
		String which = c.arg(0);
		if (c.query || which == null) {
			return Reply.fail(errBadParameter, "Expected: conf:default state|factory");
		}
		if (stopReason != null) {
			stopStream(now, stopReason);
		}
		if (Cmd.keyword(which, "STATe")) {
			stateDefaults();
		} else if (Cmd.keyword(which, "FACTory")) {
			factoryDefaults();
		} else {
			return Reply.fail(errBadParameter, "Unknown default set " + which);
		}
		return Reply.ok();
	}

	// "record:averaging <count>|?" once any group is taken from args: a power of 2
	// up to 32k, where 0 (or with belowOneIsOne any count below 1) means 1
	static Reply averaging(Cmd c, List<String> args, int count, IntConsumer set, boolean belowOneIsOne) {
		if (c.query) {
			return Reply.lines(averagingCount(count) + ": " + (count * 1_000_000L / baseRateHz) + "uS");
		}
		if (args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected an averaging count, 0 to 32k");
		}
		String a = args.get(0).toLowerCase(Locale.ROOT);
		int n;
		try {
			n = a.endsWith("k") ? Integer.parseInt(a.substring(0, a.length() - 1)) * 1024 : Integer.parseInt(a);
		} catch (NumberFormatException e) {
			return Reply.fail(errBadParameter, "Bad averaging count " + args.get(0));
		}
		if (n == 0 || (n < 0 && belowOneIsOne)) {
			n = 1;
		}
		if (n < 1 || n > maxAveraging || Integer.bitCount(n) != 1) {
			return Reply.fail(errOutOfRange, "Averaging must be a power of 2 up to 32k");
		}
		set.accept(n);
		return Reply.ok();
	}

	static String averagingCount(int n) {
		if (n == 1) {
			return "0";
		}
		return n >= 1024 ? (n / 1024) + "k" : Integer.toString(n);
	}

	void stopStream(long now, String reason) {
		if (stream != null && stream.isRunning()) {
			stream.stopNs = now;
			stream.stopReason = reason;
		}
	}

	//========================================================================
	// Small helpers
	static Reply queryOnly(Cmd c, String value) {
		if (!c.query || !c.args.isEmpty()) {
			return Reply.fail(errBadParameter, "Query only: " + c.text);
		}
		return Reply.lines(value);
	}

	static Reply onOffValue(Cmd c, BooleanSupplier get, Consumer<Boolean> set) {
		if (c.query) {
			return Reply.lines(get.getAsBoolean() ? "ON" : "OFF");
		}
		String arg = c.arg(0);
		if (arg == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected on or off");
		}
		if (arg.equalsIgnoreCase("on")) {
			set.accept(true);
		} else if (arg.equalsIgnoreCase("off")) {
			set.accept(false);
		} else {
			return Reply.fail(errBadParameter, "Expected on or off, not " + arg);
		}
		return Reply.ok();
	}

	static Reply choice(Cmd c, String[] allowed, Supplier<String> get, Consumer<String> set) {
		if (c.query) {
			return Reply.lines(get.get());
		}
		String arg = c.arg(0);
		if (arg == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected one of " + String.join(", ", allowed));
		}
		for (String value : allowed) {
			if (value.equalsIgnoreCase(arg)) {
				set.accept(value);
				return Reply.ok();
			}
		}
		return Reply.fail(errBadParameter, "Expected one of " + String.join(", ", allowed) + ", not " + arg);
	}

	// an integer, optionally with units after it (e.g. "3300mV")
	static Integer number(String s) {
		if (s == null) {
			return null;
		}
		String digits = s.replaceAll("(?i)(mv|ma|mw)$", "");
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

//========================================================================
// The simulated PPM-style power module
class SimModule extends StreamingModule<LiveStream> {
	// identity (matches the Identity of DeviceConfig/default.xml)
	static final String serial = "QTL1999-02-001";
	static final String partNumber = "QTL1999-02-001";
	static final String firmware = "4.000";
	static final int modulePort = 9760;
	final String deviceName = "TCP::" + serial;

	// supplies, their limits (as in DeviceConfig/default.xml) and fixed loads
	static final String[] supplies = {"3v3", "5v", "12v"};
	static final int[] nominalMv = {3300, 5000, 12000};
	static final int[] maxMv = {3600, 5500, 14400};
	static final int[] loadOhm = {10, 10, 12};
	static final String[] groups = {"Voltage", "Current"};
	static final String[] thresholdKinds = {"VOLTage", "CURRent", "POWer"};
	static final String[] thresholdUnits = {"mV", "mA", "mW"};

	// stream frames of up to 64 KiB, header V3 XML
	static final int maxFrameBytes = 64 * 1024;

	// pattern generator (as PatternGenerator in DeviceConfig/default.xml)
	static final int patternPoints = 64;
	static final long patternResolutionUs = 1000;
	static final long patternMaxTimeUs = 60_000_000L;
	static final int patternCycleMax = 65535;

	static final String[] recordTriggerModes = {"OFF", "EXTERNAL", "MANUAL", "THRESHOLD", "POWER", "PATTERN"};
	static final String[] triggerTypes = {"RISING", "FALLING", "EDGE", "LEVEL"};
	static final String[] triggerOutModes = {"OFF", "RECORD", "THRESHOLD", "PATTERN", "MANUAL"};

	static final Path definitionFile = Paths.get("DeviceConfig", "default.xml");

	// ----- state kept by the module
	private boolean power;
	private String outputMode;
	private int[] setMv;
	private int[] limitMv;
	private boolean[] pulldown;
	private boolean[] capacitance;
	private boolean[][] recordEnable;
	private int averaging;
	private long resampleUs;
	private Integer[][] thresholds;
	private List<List<PatternPoint>> patterns;
	private int patternRepeat;
	private boolean patternExternal;
	private String patternExternalType;
	private int patternArmedCycles;
	private PatternRun run;

	// output state over time, so stream samples follow what was set and when
	private final List<Outputs> history = new ArrayList<>();

	SimModule() {
		super(recordTriggerModes, triggerTypes, triggerOutModes);
		factoryDefaults();
	}

	public String deviceName() {
		return deviceName;
	}

	static int supplyIndex(String word) {
		for (int i = 0; i < supplies.length; i++) {
			if (supplies[i].equalsIgnoreCase(word)) {
				return i;
			}
		}
		return -1;
	}

	static int groupIndex(String word) {
		if (Cmd.keyword(word, "VOLTage")) {
			return 0;
		}
		if (Cmd.keyword(word, "CURRent")) {
			return 1;
		}
		return -1;
	}

	//========================================================================
	// Defaults: "state" puts the outputs and recording settings back,
	// "factory" also the output limits, pull-down, capacitance and triggers
	void stateDefaults() {
		power = false;
		outputMode = "5v";
		setMv = nominalMv.clone();
		recordEnable = new boolean[supplies.length][groups.length];
		for (boolean[] enables : recordEnable) {
			Arrays.fill(enables, true);
		}
		averaging = 1024;
		resampleUs = 0;
		recordingDefaults();
		patterns = new ArrayList<>();
		for (int i = 0; i < supplies.length; i++) {
			patterns.add(new ArrayList<>());
		}
		patternRepeat = 1;
		patternExternal = false;
		patternExternalType = "RISING";
		patternArmedCycles = -1;
		run = null;
		if (limitMv != null) {
			for (int i = 0; i < supplies.length; i++) {
				setMv[i] = Math.min(setMv[i], limitMv[i]);
			}
		}
		outputsChanged(System.nanoTime());
	}

	void factoryDefaults() {
		limitMv = maxMv.clone();
		pulldown = new boolean[supplies.length];
		Arrays.fill(pulldown, true);
		capacitance = new boolean[supplies.length];
		Arrays.fill(capacitance, true);
		triggerOutMode = "OFF";
		thresholds = new Integer[supplies.length][thresholdKinds.length];
		stateDefaults();
	}

	//========================================================================
	public synchronized Reply execute(Cmd c) {
		long now = System.nanoTime();
		settlePattern(now);
		if (c.words.isEmpty()) {
			return Reply.fail(errBadCommand, "Empty command");
		}

		// ----- identity and connection
		if (c.is("*IDN")) {
			return Reply.lines(
					"Family: Simulated power module (QIS stand-in)",
					"Name: PPM-style power module, 3v3/5v/12v supplies",
					"Part#: " + partNumber,
					"Processor: SIM-CPU," + firmware,
					"Serial#: " + serial,
					"Fixture: fixed loads " + loadOhm[0] + "R/" + loadOhm[1] + "R/" + loadOhm[2] + "R");
		}
		if (c.is("*TST")) {
			return Reply.lines(selfTest());
		}
		Reply shared = sharedCommand(c, now);
		if (shared != null) {
			return shared;
		}
		if (c.is("CONFig", "SUPPorts")) {
			return definition();
		}
		if (c.is("FIXture", "IDN") || c.is("FIXture", "CHANnels")) {
			return Reply.fail(errNotAvailable, "No fixture attached");
		}
		if (c.is("CONFig", "DEFault")) {
			return defaults(c, now, null);
		}
		if (c.is("CONFig", "FAULt")) {
			if (c.query || !"reset".equalsIgnoreCase(c.arg(0))) {
				return Reply.fail(errBadParameter, "Expected: conf:fault reset");
			}
			setPower(false, now);
			return Reply.ok();
		}

		// ----- outputs
		if (c.is("RUN", "POWer")) {
			return runPower(c, now);
		}
		if (c.is("CONFig", "OUTput", "MODE")) {
			return outputMode(c);
		}
		if (c.is("CONFig", "OUTput", "LIMit", "<ch>", "VOLTage")) {
			return limit(c, now);
		}
		if (c.is("CONFig", "OUTput", "<ch>", "PULLdown")) {
			return onOff(c, pulldown);
		}
		if (c.is("CONFig", "OUTput", "<ch>", "CAPacitance")) {
			return onOff(c, capacitance);
		}
		if (c.is("SIGnal", "<ch>", "VOLTage")) {
			return voltage(c, now);
		}

		// ----- recording settings
		if (c.is("RECord", "<ch>", "<grp>", "ENAble")) {
			return recordEnable(c);
		}
		if (c.is("RECord", "AVEraging")) {
			return averaging(c);
		}
		if (c.is("STReam", "MODE", "RESample")) {
			return resample(c);
		}

		// ----- trigger out
		if (c.is("TRIGger", "OUT", "THReshold", "<ch>")) {
			return threshold(c);
		}

		// ----- patterns
		if (c.is("PATtern", "REPeat")) {
			return patternRepeat(c);
		}
		if (c.is("PATtern", "TRIGger", "EXTernal", "TYPE")) {
			return choice(c, triggerTypes, () -> patternExternalType, v -> patternExternalType = v);
		}
		if (c.is("PATtern", "TRIGger", "EXTernal")) {
			return onOffValue(c, () -> patternExternal, v -> patternExternal = v);
		}
		if (c.is("SIGnal", "<ch>", "PATtern")) {
			return pattern(c);
		}
		if (c.is("RUN", "PATtern")) {
			return runPattern(c, now);
		}

		return Reply.fail(errBadCommand, "Unknown command: " + c.text);
	}

	//========================================================================
	// Identity, definition, defaults
	private String selfTest() {
		for (int i = 0; i < supplies.length; i++) {
			if (setMv[i] > limitMv[i]) {
				return String.format("FAIL: 0x%02X %s set above its limit", errOutOfRange, supplies[i]);
			}
		}
		return "OK";
	}

	// DeviceConfig/default.xml from the working directory, read on every request
	private Reply definition() {
		List<String> fileLines;
		try {
			fileLines = Files.readAllLines(definitionFile, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return Reply.fail(errNotAvailable, "Device definition not available (" + definitionFile + ")");
		}
		List<String> lines = new ArrayList<>();
		for (String line : fileLines) {
			String s = line.replace("\uFEFF", "").strip();
			if (s.isEmpty()) {
				continue;
			}
			// QPS joins the lines without separators and ends the reply at a line starting
			// with '>': a line that does not open a tag keeps one space in front
			lines.add(s.startsWith("<") ? s : " " + s);
		}
		if (lines.isEmpty()) {
			return Reply.fail(errNotAvailable, "Device definition is empty (" + definitionFile + ")");
		}
		return Reply.lines(lines);
	}

	//========================================================================
	// Outputs
	private Reply runPower(Cmd c, long now) {
		if (c.query) {
			if (outputMode.equals("DISABLED")) {
				return Reply.lines("DISABLED");
			}
			return Reply.lines(power ? "ON" : "OFF");
		}
		String arg = c.arg(0);
		if (arg == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected: run:power up|down");
		}
		if (arg.equalsIgnoreCase("up") || arg.equalsIgnoreCase("on")) {
			if (outputMode.equals("DISABLED")) {
				return Reply.fail(errNotNow, "Outputs are disabled (conf:out:mode)");
			}
			setPower(true, now);
		} else if (arg.equalsIgnoreCase("down") || arg.equalsIgnoreCase("off")) {
			setPower(false, now);
		} else {
			return Reply.fail(errBadParameter, "Unknown power state " + arg);
		}
		return Reply.ok();
	}

	private void setPower(boolean on, long now) {
		if (power != on) {
			power = on;
			outputsChanged(now);
		}
	}

	private Reply outputMode(Cmd c) {
		if (c.query) {
			return Reply.lines(outputMode);
		}
		String arg = c.arg(0);
		if (arg == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected: conf:out:mode 3v3|5v|disabled");
		}
		if (arg.equalsIgnoreCase("3v3") || arg.equalsIgnoreCase("5v")) {
			outputMode = arg.toLowerCase(Locale.ROOT);
		} else if (arg.equalsIgnoreCase("disabled")) {
			outputMode = "DISABLED";
			setPower(false, System.nanoTime());
		} else {
			return Reply.fail(errBadParameter, "Unknown output mode " + arg);
		}
		return Reply.ok();
	}

	private Reply limit(Cmd c, long now) {
		int ch = c.supply;
		if (c.query) {
			return Reply.lines(limitMv[ch] + "mV");
		}
		Integer mv = number(c.arg(0));
		if (mv == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected a voltage in mV");
		}
		if (mv < 0 || mv > maxMv[ch]) {
			return Reply.fail(errOutOfRange, supplies[ch] + " limit must be 0 to " + maxMv[ch] + "mV");
		}
		limitMv[ch] = mv;
		if (setMv[ch] > mv) {
			setMv[ch] = mv;
			outputsChanged(now);
		}
		return Reply.ok();
	}

	private Reply voltage(Cmd c, long now) {
		int ch = c.supply;
		if (c.query) {
			return Reply.lines(programmedMv(ch, now) + "mV");
		}
		Integer mv = number(c.arg(0));
		if (mv == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected a voltage in mV");
		}
		if (mv < 0 || mv > limitMv[ch]) {
			return Reply.fail(errOutOfRange, supplies[ch] + " voltage must be 0 to " + limitMv[ch] + "mV");
		}
		if (run != null) {
			return Reply.fail(errNotNow, "A pattern is running");
		}
		setMv[ch] = mv;
		outputsChanged(now);
		return Reply.ok();
	}

	private int programmedMv(int ch, long now) {
		if (run != null) {
			return run.valueAt(ch, now);
		}
		return setMv[ch];
	}

	//========================================================================
	// Recording settings
	private Reply recordEnable(Cmd c) {
		return onOff(c, recordEnable[c.supply], c.group);
	}

	private Reply averaging(Cmd c) {
		List<String> args = withoutGroup(c.args);
		if (args == null) {
			return Reply.fail(errOutOfRange, "This module has one group, 0");
		}
		return averaging(c, args, averaging, n -> averaging = n, false);
	}

	private Reply resample(Cmd c) {
		List<String> args = withoutGroup(c.args);
		if (args == null) {
			return Reply.fail(errOutOfRange, "This module has one group, 0");
		}
		if (c.query) {
			return Reply.lines(resampleUs == 0 ? "off" : resampleUs + "uS");
		}
		if (args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected a time (e.g. 100uS) or off");
		}
		if (args.get(0).equalsIgnoreCase("off")) {
			resampleUs = 0;
			return Reply.ok();
		}
		Long us = timeUs(args.get(0));
		if (us == null) {
			return Reply.fail(errBadParameter, "Bad time " + args.get(0));
		}
		if (us < 1_000_000L / baseRateHz || us > 60_000_000L) {
			return Reply.fail(errOutOfRange, "Resample time must be " + (1_000_000L / baseRateHz) + "uS to 60S");
		}
		resampleUs = us;
		return Reply.ok();
	}

	// the args after an optional "group 0"; null for any other group
	private static List<String> withoutGroup(List<String> args) {
		if (args.isEmpty() || !Cmd.keyword(args.get(0), "GROup")) {
			return args;
		}
		return args.size() >= 2 && args.get(1).equals("0") ? args.subList(2, args.size()) : null;
	}

	//========================================================================
	// Live stream: the channel list and sample period are taken at "rec stream"
	Reply startStream(long now) {
		List<int[]> channels = new ArrayList<>();	// {supply (-1 = total), kind 0 V, 1 I, 2 P}
		for (int s = 0; s < supplies.length; s++) {
			for (int g = 0; g < groups.length; g++) {
				if (recordEnable[s][g]) {
					channels.add(new int[] {s, g});
				}
			}
			if (!powerMode.equals("disable")) {
				channels.add(new int[] {s, 2});
			}
		}
		if (powerMode.equals("total")) {
			channels.add(new int[] {-1, 2});
		}
		if (channels.isEmpty()) {
			return Reply.fail(errNotNow, "No channels are enabled for recording");
		}
		stream = new LiveStream(now, averaging, resampleUs, channels);
		return Reply.ok();
	}

	// One stripe frame: int32 4, channels, stripes, start record, then the values (little-endian)
	byte[] frame(long now) {
		int width = stream == null ? 0 : stream.channels.size();
		long next = stream == null ? 0 : stream.nextRecord;
		int stripes = 0;
		if (width > 0 && !stream.terminated) {
			stripes = (int) Math.min(stream.recordsAvailable(now) - next, (maxFrameBytes - 16) / (4 * width));
		}
		ByteBuffer bb = ByteBuffer.allocate(16 + 4 * width * stripes).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(4);
		bb.putInt(width);
		bb.putInt(stripes);
		bb.putInt((int) next);
		for (int k = 0; k < stripes; k++) {
			// A real module averages all the samples inside each record's window. This stub takes
			// only the single value at the window's middle, so a step inside a window appears
			// fully in the first record whose middle falls after the step.
			long t = stream.sampleTime(next + k);
			Outputs o = outputsAt(t);
			for (int[] channel : stream.channels) {
				if (channel[0] < 0) {
					long totalUw = 0;
					for (int s = 0; s < supplies.length; s++) {
						totalUw += powerUw(o.voltageMv(s, t), s);
					}
					bb.putInt((int) totalUw);
				} else {
					long mv = o.voltageMv(channel[0], t);
					bb.putInt((int) (channel[1] == 0 ? mv : channel[1] == 1 ? currentUa(mv, channel[0]) : powerUw(mv, channel[0])));
				}
			}
		}
		if (stream != null) {
			stream.nextRecord = next + stripes;
			pruneHistory(stream.sampleTime(stream.nextRecord));
		}
		return bb.array();
	}

	// the fixed load of each supply: I = V / R
	private static long currentUa(long mv, int supply) {
		// A real power module measures the current its load draws. This stub derives the current
		// from the voltage over a fixed resistance: 12000 mV on the 12 Ω load of 12v gives 12000 ×
		// 1000 / 12 = 1,000,000 uA. powerUw then gives 12000 × 1,000,000 / 1000 = 12,000,000 uW.
		return mv * 1000 / loadOhm[supply];
	}

	private static long powerUw(long mv, int supply) {
		return mv * currentUa(mv, supply) / 1000;
	}

	//========================================================================
	// Trigger out thresholds: "OFF" or a level in mV, mA or mW
	private Reply threshold(Cmd c) {
		int kind = -1;
		String k = c.arg(0);
		for (int i = 0; k != null && i < thresholdKinds.length; i++) {
			if (Cmd.keyword(k, thresholdKinds[i])) {
				kind = i;
			}
		}
		if (kind < 0) {
			return Reply.fail(errBadParameter, "Expected voltage, current or power");
		}
		Integer[] levels = thresholds[c.supply];
		if (c.query) {
			return Reply.lines(levels[kind] == null ? "OFF" : levels[kind] + thresholdUnits[kind]);
		}
		String v = c.arg(1);
		if (v == null || c.args.size() != 2) {
			return Reply.fail(errBadParameter, "Expected a level or OFF");
		}
		if (v.equalsIgnoreCase("off")) {
			levels[kind] = null;
			return Reply.ok();
		}
		Integer level = number(v);
		if (level == null || level < 0) {
			return Reply.fail(errBadParameter, "Bad level " + v);
		}
		levels[kind] = level;
		return Reply.ok();
	}

	//========================================================================
	// Patterns: per supply a list of points (time, mV, interpolate) in time order
	private Reply patternRepeat(Cmd c) {
		if (c.query) {
			return Reply.lines(Integer.toString(patternRepeat));
		}
		Integer n = number(c.arg(0));
		if (n == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected a repeat count");
		}
		if (n < 1 || n > patternCycleMax) {
			return Reply.fail(errOutOfRange, "Repeat count must be 1 to " + patternCycleMax);
		}
		patternRepeat = n;
		return Reply.ok();
	}

	private Reply pattern(Cmd c) {
		List<PatternPoint> points = patterns.get(c.supply);
		String op = c.arg(0);
		if (op == null) {
			return Reply.fail(errBadParameter, "Expected add, delete, clear or dump");
		}
		if (Cmd.keyword(op, "DUMP")) {
			List<String> lines = new ArrayList<>();
			lines.add("Pattern " + supplies[c.supply] + ": index, time, voltage, interpolate");
			if (points.isEmpty()) {
				lines.add("NO POINTS");
			}
			for (int i = 0; i < points.size(); i++) {
				PatternPoint p = points.get(i);
				lines.add(i + ", " + formatUs(p.timeUs) + ", " + p.mv + "mV, " + p.interpolate);
			}
			return Reply.lines(lines);
		}
		if (run != null || patternArmedCycles >= 0) {
			return Reply.fail(errNotNow, "A pattern is running");
		}
		if (Cmd.keyword(op, "CLEAR")) {
			points.clear();
			return Reply.ok();
		}
		if (Cmd.keyword(op, "DELete")) {
			Integer index = number(c.arg(1));
			if (index == null || index < 0 || index >= points.size()) {
				return Reply.fail(errOutOfRange, "No pattern point " + c.arg(1));
			}
			points.remove((int) index);
			return Reply.ok();
		}
		if (Cmd.keyword(op, "ADD")) {
			Long us = timeUs(c.arg(1));
			Integer mv = c.arg(2) == null ? null : number(c.arg(2).replaceAll("(?i)mv$", ""));
			boolean interpolate = c.args.size() == 4 && c.arg(3).equalsIgnoreCase("i");
			if (us == null || mv == null || c.args.size() > 4 || (c.args.size() == 4 && !interpolate)) {
				return Reply.fail(errBadParameter, "Expected: <time><uS|mS|S> <mV> [i]");
			}
			if (us < 0 || us > patternMaxTimeUs || us % patternResolutionUs != 0) {
				return Reply.fail(errOutOfRange, "Time must be a multiple of 1mS up to 60S");
			}
			if (mv < 0 || mv > limitMv[c.supply]) {
				return Reply.fail(errOutOfRange, supplies[c.supply] + " voltage must be 0 to " + limitMv[c.supply] + "mV");
			}
			int at = 0;
			while (at < points.size() && points.get(at).timeUs < us) {
				at++;
			}
			PatternPoint point = new PatternPoint(us, mv, interpolate);
			if (at < points.size() && points.get(at).timeUs == us) {
				points.set(at, point);
			} else if (points.size() >= patternPoints) {
				return Reply.fail(errOutOfRange, "A pattern holds at most " + patternPoints + " points");
			} else {
				points.add(at, point);
			}
			return Reply.ok();
		}
		return Reply.fail(errBadParameter, "Unknown pattern operation " + op);
	}

	private Reply runPattern(Cmd c, long now) {
		if (c.query) {
			return Reply.lines(run != null ? "RUNNING" : patternArmedCycles >= 0 ? "WAITING" : "STOPPED");
		}
		String arg = c.arg(0);
		if (arg == null || c.args.size() != 1) {
			return Reply.fail(errBadParameter, "Expected: run:pattern <count>|cycle|stop|end");
		}
		if (arg.equalsIgnoreCase("stop")) {
			if (run != null) {
				endRun(now);
			}
			patternArmedCycles = -1;
			return Reply.ok();
		}
		if (arg.equalsIgnoreCase("end")) {
			if (run != null) {
				run = run.endingAfterCycleOf(now);
				outputsChanged(now);
			}
			patternArmedCycles = -1;
			return Reply.ok();
		}
		int cycles;
		if (arg.equalsIgnoreCase("cycle")) {
			cycles = 0;
		} else if (arg.equalsIgnoreCase("start")) {
			cycles = patternRepeat == patternCycleMax ? 0 : patternRepeat;
		} else {
			Integer n = number(arg);
			if (n == null || n < 1 || n > patternCycleMax) {
				return Reply.fail(errOutOfRange, "Count must be 1 to " + patternCycleMax + ", cycle, stop or end");
			}
			cycles = n == patternCycleMax ? 0 : n;
		}
		if (run != null) {
			return Reply.fail(errNotNow, "A pattern is already running");
		}
		long cycleUs = 0;
		for (List<PatternPoint> points : patterns) {
			if (!points.isEmpty()) {
				cycleUs = Math.max(cycleUs, points.get(points.size() - 1).timeUs);
			}
		}
		if (patterns.stream().allMatch(List::isEmpty)) {
			return Reply.fail(errNotNow, "No pattern points are set");
		}
		if (patternExternal) {
			// waits for an external trigger, which this stand-in has no input for
			patternArmedCycles = cycles;
			return Reply.ok();
		}
		run = new PatternRun(now, Math.max(cycleUs, patternResolutionUs), cycles, patterns, setMv);
		outputsChanged(now);
		return Reply.ok();
	}

	// a finished pattern leaves each supply at its last level
	private void settlePattern(long now) {
		if (run != null && !run.isRunningAt(now)) {
			endRun(now);
		}
	}

	// the pattern stops, leaving each supply at its level now
	private void endRun(long now) {
		for (int s = 0; s < supplies.length; s++) {
			setMv[s] = run.valueAt(s, now);
		}
		run = null;
		outputsChanged(now);
	}

	//========================================================================
	// Output history for the stream
	private void outputsChanged(long now) {
		Outputs o = new Outputs(now, power, setMv.clone(), run);
		while (!history.isEmpty() && history.get(history.size() - 1).since >= now) {
			history.remove(history.size() - 1);
		}
		history.add(o);
		// keep what the stream has yet to deliver
		boolean pending = stream != null && !stream.terminated && (stream.isRunning() || stream.nextRecord < stream.recordsAvailable(stream.stopNs));
		pruneHistory(pending ? Math.min(now, stream.sampleTime(stream.nextRecord)) : now);
	}

	private Outputs outputsAt(long t) {
		for (int i = history.size() - 1; i > 0; i--) {
			if (history.get(i).since <= t) {
				return history.get(i);
			}
		}
		return history.get(0);
	}

	private void pruneHistory(long t) {
		while (history.size() > 1 && history.get(1).since <= t) {
			history.remove(0);
		}
	}

	//========================================================================
	// Small helpers
	private Reply onOff(Cmd c, boolean[] values) {
		return onOff(c, values, c.supply);
	}

	private Reply onOff(Cmd c, boolean[] values, int idx) {
		return onOffValue(c, () -> values[idx], v -> values[idx] = v);
	}

	// a time such as 100uS, 2mS, 1S or 1.5mS, in microseconds
	static Long timeUs(String s) {
		if (s == null) {
			return null;
		}
		String lower = s.toLowerCase(Locale.ROOT);
		double scale;
		String num;
		if (lower.endsWith("us")) {
			scale = 1;
			num = lower.substring(0, lower.length() - 2);
		} else if (lower.endsWith("ms")) {
			scale = 1000;
			num = lower.substring(0, lower.length() - 2);
		} else if (lower.endsWith("ns")) {
			scale = 0.001;
			num = lower.substring(0, lower.length() - 2);
		} else if (lower.endsWith("s")) {
			scale = 1_000_000;
			num = lower.substring(0, lower.length() - 1);
		} else {
			return null;
		}
		try {
			return Math.round(Double.parseDouble(num) * scale);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String formatUs(long us) {
		if (us != 0 && us % 1_000_000 == 0) {
			return (us / 1_000_000) + "S";
		}
		if (us % 1000 == 0) {
			return (us / 1000) + "mS";
		}
		return us + "uS";
	}
}

//========================================================================
// The outputs from a moment on: power, set points and any running pattern
class Outputs {
	final long since;
	final boolean power;
	final int[] setMv;
	final PatternRun run;

	Outputs(long since, boolean power, int[] setMv, PatternRun run) {
		this.since = since;
		this.power = power;
		this.setMv = setMv;
		this.run = run;
	}

	/**
	 * A real module's outputs are measured, so they carry noise and take time to settle. Here a
	 * supply reads exactly its set point, or the pattern's value, from the moment it changes. It
	 * reads 0 mV while power is off.
	 */
	long voltageMv(int supply, long t) {
		if (!power) {
			return 0;
		}
		if (run != null) {
			return run.valueAt(supply, t);
		}
		return setMv[supply];
	}
}

class PatternPoint {
	final long timeUs;
	final int mv;
	final boolean interpolate;

	PatternPoint(long timeUs, int mv, boolean interpolate) {
		this.timeUs = timeUs;
		this.mv = mv;
		this.interpolate = interpolate;
	}
}

//========================================================================
// A running pattern: at each point's time within a cycle the supply steps
// (or, for an interpolated point, ramps) to that point's level
class PatternRun {
	final long startNs;
	final long cycleUs;
	final int cycles;	// 0 = until stopped
	final List<PatternPoint[]> points = new ArrayList<>();
	final int[] startMv;

	PatternRun(long startNs, long cycleUs, int cycles, List<List<PatternPoint>> patterns, int[] startMv) {
		this.startNs = startNs;
		this.cycleUs = cycleUs;
		this.cycles = cycles;
		for (List<PatternPoint> p : patterns) {
			points.add(p.toArray(new PatternPoint[0]));
		}
		this.startMv = startMv.clone();
	}

	private PatternRun(PatternRun other, int cycles) {
		this.startNs = other.startNs;
		this.cycleUs = other.cycleUs;
		this.cycles = cycles;
		this.points.addAll(other.points);
		this.startMv = other.startMv;
	}

	PatternRun endingAfterCycleOf(long now) {
		long cycle = Math.max(0, (now - startNs) / 1000) / cycleUs;
		int limit = (int) Math.min(cycle + 1, Integer.MAX_VALUE);
		if (cycles != 0 && cycles < limit) {
			limit = cycles;
		}
		return new PatternRun(this, limit);
	}

	boolean isRunningAt(long t) {
		return cycles == 0 || (t - startNs) / 1000 < cycles * cycleUs;
	}

	int valueAt(int supply, long t) {
		PatternPoint[] p = points.get(supply);
		if (p.length == 0) {
			return startMv[supply];
		}
		int last = p[p.length - 1].mv;
		long elapsedUs = Math.max(0, (t - startNs) / 1000);
		if (!isRunningAt(t)) {
			return last;
		}
		long cycle = elapsedUs / cycleUs;
		long tau = elapsedUs % cycleUs;
		long prevTime = 0;
		int prevMv = cycle == 0 ? startMv[supply] : last;
		for (PatternPoint point : p) {
			if (point.timeUs > tau) {
				if (!point.interpolate) {
					return prevMv;
				}
				return (int) (prevMv + (long) (point.mv - prevMv) * (tau - prevTime) / (point.timeUs - prevTime));
			}
			prevTime = point.timeUs;
			prevMv = point.mv;
		}
		return prevMv;
	}
}

//========================================================================
// A stream's lifecycle, as both modules run it: it runs from its start until
// stopped (with a reason), and once terminated it gives no more data
abstract class StreamState {
	final long startNs;
	long stopNs = Long.MAX_VALUE;
	String stopReason = "Running";
	boolean terminated = false;

	StreamState(long startNs) {
		this.startNs = startNs;
	}

	boolean isRunning() {
		return stopNs == Long.MAX_VALUE;
	}

	// the header's XML, sent after the "<?xml ...?>" line
	abstract String headerXml();
}

//========================================================================
// A live stream: sample period and channels fixed when it starts
class LiveStream extends StreamState {
	final long periodNs;
	final int sampleRateBase;
	final int sampleRateExponent;
	final int averagingRate;
	final long mainPeriodUs;
	final List<int[]> channels;
	long nextRecord = 0;

	LiveStream(long startNs, int averaging, long resampleUs, List<int[]> channels) {
		super(startNs);
		this.channels = channels;
		if (resampleUs == 0) {
			// hardware rate 250 kHz, averaged 2^n
			sampleRateBase = 250;
			sampleRateExponent = 3;
			averagingRate = Integer.numberOfTrailingZeros(averaging);
			mainPeriodUs = 4L * averaging;
		} else if (1_000_000L % resampleUs == 0) {
			sampleRateBase = (int) (1_000_000L / resampleUs);
			sampleRateExponent = 0;
			averagingRate = 0;
			mainPeriodUs = resampleUs;
		} else {
			// rate in mHz, so that any whole number of microseconds can be given
			sampleRateBase = (int) Math.round(1e9 / resampleUs);
			sampleRateExponent = -3;
			averagingRate = 0;
			mainPeriodUs = resampleUs;
		}
		// the period as QPS works it out from the header (StreamHeaderBaseData.postXMLInit)
		double freq = sampleRateBase * Math.pow(10, sampleRateExponent);
		periodNs = (long) (1_000_000_000 / freq) * (long) Math.pow(2, averagingRate);
	}

	// records whose averaging window has ended by now (or by the stop)
	long recordsAvailable(long now) {
		long end = Math.min(now, stopNs);
		return Math.max(0, (end - startNs) / periodNs);
	}

	// a record's value is taken at the middle of its averaging window
	long sampleTime(long record) {
		return startNs + record * periodNs + periodNs / 2;
	}

	String headerXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<header><version>3</version><legacyVersion>3</legacyVersion><mode>Single Rate</mode>");
		sb.append("<mainPeriod>").append(mainPeriodUs).append("us</mainPeriod>");
		sb.append("<groups><group><groupId>0</groupId><channelCount>").append(channels.size()).append("</channelCount>");
		sb.append("<sampleRateBase>").append(sampleRateBase).append("</sampleRateBase>");
		sb.append("<sampleRateExponent>").append(sampleRateExponent).append("</sampleRateExponent>");
		sb.append("<averagingRate>").append(averagingRate).append("</averagingRate></group></groups>");
		sb.append("<channels><groupId>0</groupId>");
		for (int[] channel : channels) {
			String name = channel[0] < 0 ? "Tot" : SimModule.supplies[channel[0]];
			String group = channel[1] == 0 ? "Voltage" : channel[1] == 1 ? "Current" : "Power";
			String units = channel[1] == 0 ? "mV" : channel[1] == 1 ? "uA" : "uW";
			sb.append("<channel><name>").append(name).append("</name><group>").append(group)
					.append("</group><units>").append(units).append("</units><maxTValue>").append(Integer.MAX_VALUE)
					.append("</maxTValue><dataPosition>").append(channels.indexOf(channel)).append("</dataPosition></channel>");
		}
		sb.append("</channels></header>");
		return sb.toString();
	}
}

//========================================================================
// The simulated PAM-style power analysis module with one fixture: a
// PCIe-style fixture with 12v and 3v3 supplies (voltage and current), an
// external shunt measured as a differential voltage (Ext) and a digital
// PERST line. Its channels are in two sample-rate groups, streamed as group
// frames (big-endian): group 0 the supplies, group 1 the shunt and PERST.
// Synthetic channels are created on the module ("stream create channel ...")
// from the functions it lists ("stream created function definitions?") and
// are computed into the stream with the fixture's channels.
class SimPam extends StreamingModule<SimPam.PamStream> {
	static final String serial = "QTL2312-02-001";
	static final String partNumber = "QTL2312-02-001";
	static final String firmware = "1.200";
	static final int modulePort = 9761;
	static final String fixtureName = "PCIe-style fixture (simulated)";

	static final int groupCount = 2;
	static final int maxFrameBytes = 60 * 1024;
	static final String[] shuntUnits = {"MilliOhm", "Ohm"};
	static final int shuntMin = 1;
	static final int shuntMax = 1000;
	static final String defaultSynthetic = "chan(Ext,a) shunt(chan(Ext,dV))";
	static final String[] recordTriggerModes = {"OFF", "EXTERNAL", "THRESHOLD"};
	static final String[] triggerTypes = {"RISING", "FALLING"};
	static final String[] triggerOutModes = {"OFF", "RECORD", "THRESHOLD"};

	// one fixture channel: number, name, group, type (V, A, dV or D), unit as the fixture reports it
	// and the highest value in that unit; the stream sends V in mV, A in uA, dV in uV and D as 0/1
	static class FixChan {
		final int number;
		final String name;
		final int group;
		final String type;
		final String unit;
		final int maxVal;
		boolean enabled = true;
		int threshold = 0;	// 0 = off
		String polarity = "RISING";
		boolean triggerEnabled = false;

		FixChan(int number, String name, int group, String type, String unit, int maxVal) {
			this.number = number;
			this.name = name;
			this.group = group;
			this.type = type;
			this.unit = unit;
			this.maxVal = maxVal;
		}

		String streamUnits() {
			switch (type) {
			case "V":
				return "mV";
			case "A":
				return "uA";
			case "dV":
				return "uV";
			default:
				return "D";
			}
		}

		String displayGroup() {
			return SimPam.displayGroup(type);
		}
	}

	// a synthetic channel created on the module
	static class Synth {
		final String name;
		final String group;
		final String function;
		final List<String> args;

		Synth(String name, String group, String function, List<String> args) {
			this.name = name;
			this.group = group;
			this.function = function;
			this.args = args;
		}

		String definition() {
			return "chan(" + name + "," + group + ") " + function + "(" + String.join(",", args) + ")";
		}
	}

	// one channel of a running stream
	static class StreamChan {
		final String name;
		final String group;
		final String units;
		final FixChan fix;	// a fixture channel, or
		final Synth synth;	// a synthetic channel, or else a power channel (name = supply, or Tot)

		StreamChan(String name, String group, String units, FixChan fix, Synth synth) {
			this.name = name;
			this.group = group;
			this.units = units;
			this.fix = fix;
			this.synth = synth;
		}
	}

	static class PamStream extends StreamState {
		final int[] averaging;
		final List<List<StreamChan>> channels;
		final long[] nextRecord = new long[groupCount];

		PamStream(long startNs, int[] averaging, List<List<StreamChan>> channels) {
			super(startNs);
			this.averaging = averaging.clone();
			this.channels = channels;
		}

		// as QPS works it out from the header: 1e9 / base rate * 2^averagingRate
		long periodNs(int g) {
			return (1_000_000_000L / baseRateHz) * averaging[g];
		}

		long recordsAvailable(int g, long now) {
			return Math.max(0, (Math.min(now, stopNs) - startNs) / periodNs(g));
		}

		long sampleTime(int g, long record) {
			return startNs + record * periodNs(g) + periodNs(g) / 2;
		}

		String headerXml() {
			StringBuilder sb = new StringBuilder();
			sb.append("<header><version>3</version><legacyVersion>3</legacyVersion><mode>Multi Rate</mode>");
			sb.append("<mainPeriod>").append(periodNs(0) / 1000).append("us</mainPeriod><groups>");
			for (int g = 0; g < groupCount; g++) {
				sb.append("<group><groupId>").append(g).append("</groupId><channelCount>").append(channels.get(g).size())
						.append("</channelCount><sampleRateBase>250</sampleRateBase><sampleRateExponent>3</sampleRateExponent><averagingRate>")
						.append(Integer.numberOfTrailingZeros(averaging[g])).append("</averagingRate></group>");
			}
			sb.append("</groups>");
			for (int g = 0; g < groupCount; g++) {
				sb.append("<channels><groupId>").append(g).append("</groupId>");
				for (StreamChan ch : channels.get(g)) {
					sb.append("<channel><name>").append(ch.name).append("</name><group>").append(ch.group)
							.append("</group><units>").append(ch.units).append("</units><maxTValue>").append(ch.units.equals("D") ? 1 : Integer.MAX_VALUE)
							.append("</maxTValue><dataPosition>").append(channels.get(g).indexOf(ch)).append("</dataPosition></channel>");
				}
				sb.append("</channels>");
			}
			sb.append("</header>");
			return sb.toString();
		}
	}

	private final long bootNs = System.nanoTime();
	private final List<FixChan> fixChans = new ArrayList<>();
	private boolean power;
	private int[] averaging;
	private int shuntValue;
	private String shuntUnit;
	private final List<Synth> synths = new ArrayList<>();

	SimPam() {
		super(recordTriggerModes, triggerTypes, triggerOutModes);
		fixChans.add(new FixChan(1, "12v", 0, "V", "mV", 14400));
		fixChans.add(new FixChan(2, "12v", 0, "A", "mA", 5500));
		fixChans.add(new FixChan(3, "3v3", 0, "V", "mV", 3600));
		fixChans.add(new FixChan(4, "3v3", 0, "A", "mA", 3000));
		fixChans.add(new FixChan(5, "Ext", 1, "dV", "uV", 100000));
		fixChans.add(new FixChan(6, "PERST", 1, "D", "D", 1));
		factoryDefaults();
	}

	public String deviceName() {
		return "TCP::" + serial;
	}

	void stateDefaults() {
		power = true;
		averaging = new int[] {256, 4096};
		recordingDefaults();
		for (FixChan f : fixChans) {
			f.enabled = true;
		}
	}

	void factoryDefaults() {
		stateDefaults();
		shuntValue = 10;
		shuntUnit = "MilliOhm";
		triggerOutMode = "OFF";
		synths.clear();
		for (FixChan f : fixChans) {
			f.threshold = 0;
			f.polarity = "RISING";
			f.triggerEnabled = false;
		}
	}

	static String displayGroup(String group) {
		switch (group.trim().toLowerCase(Locale.ROOT)) {
		case "v":
		case "voltage":
			return "Voltage";
		case "a":
		case "current":
			return "Current";
		case "w":
		case "power":
			return "Power";
		case "d":
		case "digital":
			return "Digital";
		case "dv":
			return "dV";
		default:
			return group.trim();
		}
	}

	private FixChan fixChan(String group, String name) {
		for (FixChan f : fixChans) {
			if (f.name.equalsIgnoreCase(name) && f.displayGroup().equals(displayGroup(group))) {
				return f;
			}
		}
		return null;
	}

	private Synth synth(String group, String name) {
		for (Synth s : synths) {
			if (s.name.equalsIgnoreCase(name) && displayGroup(s.group).equalsIgnoreCase(displayGroup(group))) {
				return s;
			}
		}
		return null;
	}

	//========================================================================
	public synchronized Reply execute(Cmd c) {
		long now = System.nanoTime();
		if (c.words.isEmpty()) {
			return Reply.fail(errBadCommand, "Empty command");
		}

		// ----- identity, fixture and connection
		if (c.is("*IDN")) {
			return Reply.lines(
					"Family: Simulated power analysis module (QIS stand-in)",
					"Name: PAM-style power analysis module",
					"Part#: " + partNumber,
					"Processor: SIM-CPU," + firmware,
					"Serial#: " + serial,
					"Fixture: " + fixtureName);
		}
		if (c.is("*TST")) {
			return Reply.ok();
		}
		Reply shared = sharedCommand(c, now);
		if (shared != null) {
			return shared;
		}
		if (c.is("CONFig", "SUPPorts")) {
			// older firmware: QPS reads the definition from DeviceConfig/ by the Part#
			return Reply.fail(errBadCommand, "Unknown command: " + c.text);
		}
		if (c.is("FIXture", "IDN")) {
			return Reply.lines("Name: " + fixtureName, "Serial#: FIX-2312-0001", "Channels: " + fixChans.size());
		}
		if (c.is("FIXture", "CHANnels", "XML")) {
			return c.query ? Reply.lines(fixtureXml()) : Reply.fail(errBadParameter, "Query only: " + c.text);
		}
		if (c.is("FIXture") && c.words.size() >= 3 && Cmd.keyword(c.words.get(2), "SHUnt")) {
			return shunt(c);
		}
		if (c.is("CONFig", "DEFault")) {
			return defaults(c, now, "Stopped: Module defaults");
		}

		// ----- fixture power
		if (c.is("RUN", "POWer")) {
			if (c.query) {
				return Reply.lines(power ? "ON" : "OFF");
			}
			String arg = c.arg(0);
			if ("up".equalsIgnoreCase(arg) || "on".equalsIgnoreCase(arg)) {
				power = true;
			} else if ("down".equalsIgnoreCase(arg) || "off".equalsIgnoreCase(arg)) {
				power = false;
			} else {
				return Reply.fail(errBadParameter, "Expected: run:power up|down");
			}
			return Reply.ok();
		}
		if (c.is("SIGnal") && c.words.size() >= 3 && Cmd.keyword(c.words.get(2), "VOLTage") && c.query) {
			FixChan v = fixChan("V", c.words.get(1));
			if (v == null) {
				return Reply.fail(errBadParameter, "No supply " + c.words.get(1));
			}
			return Reply.lines(Math.round(value(v, now)) + "mV");
		}

		// ----- recording settings
		if (c.is("RECord", "AVEraging")) {
			return averaging(c);
		}
		if (c.is("STReam", "MODE", "RESample")) {
			// the stand-in streams at the averaged hardware rates only
			String last = c.args.isEmpty() ? null : c.args.get(c.args.size() - 1);
			return c.query ? Reply.lines("off") : "off".equalsIgnoreCase(last) ? Reply.ok() : Reply.fail(errNotAvailable, "Resampling is not supported");
		}

		// ----- synthetic channels
		if (c.is("STReam", "CREATED", "FUNCtion", "DEFinitions")) {
			return c.query ? Reply.lines(functionDefinitions()) : Reply.fail(errBadParameter, "Query only: " + c.text);
		}
		if (c.is("STReam", "CREATED", "CHANnel", "DELete")) {
			Matcher m = chanPattern.matcher(c.text);
			if (!m.find()) {
				return Reply.fail(errBadParameter, "Expected: stream created channel delete chan(<name>,<group>)");
			}
			Synth s = synth(m.group(2), m.group(1));
			if (s == null) {
				return Reply.fail(errBadParameter, "No created channel " + m.group());
			}
			synths.remove(s);
			return Reply.ok();
		}
		if (c.is("STReam", "CREATED", "CHANnels")) {
			if (!c.query) {
				return Reply.fail(errBadParameter, "Query only: " + c.text);
			}
			if (synths.isEmpty()) {
				return Reply.lines("No Created Channels");
			}
			List<String> lines = new ArrayList<>();
			for (Synth s : synths) {
				lines.add(s.definition());
			}
			return Reply.lines(lines);
		}
		if (c.is("STReam", "CREate", "CHANnel")) {
			return createChannel(c.text);
		}

		// ----- record enable (group:channel) and triggers (type:channel)
		if (c.is("RECord") && c.words.size() >= 4 && Cmd.keyword(c.words.get(3), "ENAble")) {
			FixChan f = fixChan(c.words.get(1), c.words.get(2));
			if (f == null) {
				f = fixChan(c.words.get(2), c.words.get(1));
			}
			if (f == null) {
				return Reply.fail(errBadParameter, "No fixture channel " + c.words.get(1) + ":" + c.words.get(2));
			}
			FixChan ch = f;
			c.args = c.words.subList(4, c.words.size());
			return onOffValue(c, () -> ch.enabled, v -> ch.enabled = v);
		}
		if (c.is("TRIGger") && c.words.size() >= 4) {
			return trigger(c);
		}

		System.out.println("PAM: unknown command: " + c.text);
		return Reply.fail(errBadCommand, "Unknown command: " + c.text);
	}

	//========================================================================
	// Fixture XML, from the fixture's channels and the module's state
	private List<String> fixtureXml() {
		List<String> l = new ArrayList<>();
		l.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		l.add("<XmlResponse>");
		l.add("<General>" + param("FixtureStatus", "OK") + param("FixtureName", fixtureName) + "</General>");
		l.add("<Features>");
		l.add("<Feature><Name>Power</Name>" + param("PowerControl", "1") + "</Feature>");
		l.add("<Feature><Name>Recording</Name>" + param("ChannelEnable", "1") + param("MultirateGroups", "1") + param("StreamCompression", "0") + "</Feature>");
		l.add("<Feature><Name>Shunt</Name>" + param("ExternalShunt", "1") + param("ShuntMin", Integer.toString(shuntMin))
				+ param("ShuntMax", Integer.toString(shuntMax)) + param("ShuntUnits", String.join(",", shuntUnits)) + "</Feature>");
		l.add("</Features>");
		l.add("<Groups>");
		for (int g = 0; g < groupCount; g++) {
			l.add("<Group>" + param("Number", Integer.toString(g)) + param("SampleBase", "250") + param("SampleExponent", "3")
					+ param("SampleAveraging", Integer.toString(averaging[g])) + "</Group>");
		}
		l.add("</Groups>");
		l.add("<Channels>");
		for (FixChan f : fixChans) {
			l.add("<Channel><Name>" + f.name + "</Name>" + param("Number", Integer.toString(f.number)) + param("Name", f.name)
					+ param("Group", Integer.toString(f.group)) + param("Type", f.type) + param("Unit", f.unit)
					+ param("MaxVal", Integer.toString(f.maxVal)) + param("Enabled", Boolean.toString(f.enabled))
					+ param("VisibleByDefault", "true") + "</Channel>");
		}
		l.add("</Channels>");
		l.add("<SyntheticChannels>");
		l.add("<Channel>" + param("Number", "1") + param("Function", defaultSynthetic) + param("Enable", "true")
				+ param("EnabledByDefault", "true") + param("VisibleByDefault", "true") + "</Channel>");
		l.add("</SyntheticChannels>");
		l.add("</XmlResponse>");
		return l;
	}

	private static String param(String name, String value) {
		return "<Param><Name>" + name + "</Name><Value>" + value + "</Value></Param>";
	}

	// the functions synthetic channels can use
	private static List<String> functionDefinitions() {
		List<String> l = new ArrayList<>();
		l.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		l.add("<functionDefinitions>");
		l.add("<function>");
		l.add("<name>add</name>");
		l.add("<description>The sum of two or more channels, in the units of the first</description>");
		l.add("<returnType>any</returnType>");
		l.add("<parameters><parameter><name>sources</name><type>chanAny</type><description>Channels to add</description></parameter></parameters>");
		l.add("</function>");
		l.add("<function>");
		l.add("<name>power</name>");
		l.add("<description>Power from a voltage channel and a current channel, in uW</description>");
		l.add("<returnType>activepower</returnType>");
		l.add("<parameters><parameter><name>source1</name><type>chanVoltage</type><description>Voltage channel</description></parameter>"
				+ "<parameter><name>source2</name><type>chanCurrent</type><description>Current channel</description></parameter></parameters>");
		l.add("</function>");
		l.add("<function>");
		l.add("<name>scale</name>");
		l.add("<description>A channel multiplied by a factor</description>");
		l.add("<returnType>any</returnType>");
		l.add("<parameters><parameter><name>factor</name><type>decimal</type><description>Factor</description></parameter>"
				+ "<parameter><name>source</name><type>chanAny</type><description>Channel to scale</description></parameter></parameters>");
		l.add("</function>");
		l.add("<function>");
		l.add("<name>shunt</name>");
		l.add("<description>Current through the fixture's external shunt, in uA, from its differential voltage</description>");
		l.add("<returnType>any</returnType>");
		l.add("<parameters><parameter><name>source</name><type>chanDifferential</type><description>Shunt voltage channel</description></parameter></parameters>");
		l.add("</function>");
		l.add("</functionDefinitions>");
		return l;
	}

	//========================================================================
	// Synthetic channels: "stream create channel chan(<name>,<group>) <function>(<args>)"
	static final Pattern chanPattern = Pattern.compile("chan\\(\\s*([^,()]+?)\\s*,\\s*([^,()]+?)\\s*\\)", Pattern.CASE_INSENSITIVE);
	static final Pattern createPattern = Pattern.compile("chan\\(\\s*([^,()]+?)\\s*,\\s*([^,()]+?)\\s*\\)\\s*(\\w+)\\s*\\((.*)\\)\\s*$", Pattern.CASE_INSENSITIVE);

	private Reply createChannel(String text) {
		Matcher m = createPattern.matcher(text);
		if (!m.find()) {
			return Reply.fail(errBadParameter, "Expected: stream create channel chan(<name>,<group>) <function>(<args>)");
		}
		String name = m.group(1);
		String group = m.group(2);
		String function = m.group(3).toLowerCase(Locale.ROOT);
		List<String> args = new ArrayList<>();
		int depth = 0;
		StringBuilder arg = new StringBuilder();
		for (char ch : m.group(4).toCharArray()) {
			if (ch == ',' && depth == 0) {
				args.add(arg.toString().trim());
				arg.setLength(0);
				continue;
			}
			depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
			arg.append(ch);
		}
		if (arg.length() > 0) {
			args.add(arg.toString().trim());
		}
		if (fixChan(group, name) != null || (displayGroup(group).equals("Power") && fixChan("V", name) != null)) {
			return Reply.fail(errBadParameter, "chan(" + name + "," + group + ") is a fixture channel");
		}
		Synth synth = new Synth(name, group, function, args);
		String error = check(synth);
		if (error != null) {
			return Reply.fail(errBadParameter, error);
		}
		Synth old = synth(group, name);
		if (old != null) {
			synths.set(synths.indexOf(old), synth);
		} else {
			synths.add(synth);
		}
		return Reply.ok();
	}

	// null when the channel can be computed
	private String check(Synth s) {
		int channels = 0;
		for (String a : s.args) {
			Matcher m = chanPattern.matcher(a);
			if (m.matches()) {
				channels++;
				if (m.group(1).equalsIgnoreCase(s.name) && displayGroup(m.group(2)).equalsIgnoreCase(displayGroup(s.group))) {
					return "A channel can't be its own source";
				}
				if (units(m.group(2), m.group(1), 0) == null) {
					return "Unknown source channel " + a;
				}
			}
		}
		switch (s.function) {
		case "add":
			return channels >= 2 && channels == s.args.size() ? null : "add needs two or more channels";
		case "power":
			return channels == 2 && s.args.size() == 2 ? null : "power needs a voltage and a current channel";
		case "scale":
			try {
				Double.parseDouble(s.args.get(0));
			} catch (RuntimeException e) {
				return "scale needs a factor and a channel";
			}
			return channels == 1 && s.args.size() == 2 ? null : "scale needs a factor and a channel";
		case "shunt":
			Matcher m = s.args.size() == 1 ? chanPattern.matcher(s.args.get(0)) : null;
			return m != null && m.matches() && fixChan(m.group(2), m.group(1)) != null && fixChan(m.group(2), m.group(1)).type.equals("dV")
					? null : "shunt needs the fixture's shunt channel";
		default:
			return "Unknown function " + s.function;
		}
	}

	// the stream units of a channel, or null if there is no such channel
	private String units(String group, String name, int depth) {
		FixChan f = fixChan(group, name);
		if (f != null) {
			return f.streamUnits();
		}
		if (displayGroup(group).equals("Power") && (fixChan("V", name) != null || name.equalsIgnoreCase("Tot"))) {
			return "uW";
		}
		Synth s = synth(group, name);
		if (s == null || depth > 8) {
			return null;
		}
		switch (s.function) {
		case "power":
			return "uW";
		case "shunt":
			return "uA";
		default:
			for (String a : s.args) {
				Matcher m = chanPattern.matcher(a);
				if (m.matches()) {
					return units(m.group(2), m.group(1), depth + 1);
				}
			}
			return null;
		}
	}

	//========================================================================
	// The simulated loads: values in stream units at time t
	private double value(FixChan f, long t) {
		// A real fixture's channels are measured. In this stub each channel is a function of the
		// time since the module object was made. 12v sits at 12000 mV ±15 mV at 50 Hz and draws
		// 1.5 A ±0.5 A at 0.5 Hz. 3v3 holds 3300 mV and draws 800 mA in the first half of each
		// second, then 300 mA. Ext is a 2000 mA ±100 mA current times the set shunt, e.g. 2000 ×
		// 10 mΩ = 20000 uV.
		if (f.type.equals("dV")) {
			// 2A (+/-5%) through the shunt: uV = mA * mOhm
			return extMa(t) * shuntMilliOhm();
		}
		double s = (t - bootNs) / 1e9;
		if (!power) {
			return 0;
		}
		boolean v = f.type.equals("V");
		switch (f.name) {
		case "12v":
			return v ? 12000 + 15 * Math.sin(2 * Math.PI * 50 * s) : 1000 * (1500 + 500 * Math.sin(2 * Math.PI * 0.5 * s));
		case "3v3":
			return v ? 3300 : 1000 * ((s % 1.0) < 0.5 ? 800 : 300);
		default:
			// PERST: deasserted 200mS into each 2S
			return (s % 2.0) >= 0.2 ? 1 : 0;
		}
	}

	private double extMa(long t) {
		return power ? 2000 + 100 * Math.sin(2 * Math.PI * 2 * (t - bootNs) / 1e9) : 0;
	}

	private double shuntMilliOhm() {
		return shuntUnit.equals("Ohm") ? shuntValue * 1000.0 : shuntValue;
	}

	private double channelValue(String group, String name, long t, int depth) {
		FixChan f = fixChan(group, name);
		if (f != null) {
			return value(f, t);
		}
		if (displayGroup(group).equals("Power")) {
			if (name.equalsIgnoreCase("Tot")) {
				double total = 0;
				for (FixChan v : fixChans) {
					if (v.type.equals("V") && fixChan("A", v.name) != null) {
						total += value(v, t) * value(fixChan("A", v.name), t) / 1000;
					}
				}
				return total;
			}
			if (fixChan("V", name) != null && fixChan("A", name) != null) {
				return value(fixChan("V", name), t) * value(fixChan("A", name), t) / 1000;
			}
		}
		Synth s = synth(group, name);
		if (s == null || depth > 8) {
			return 0;
		}
		List<Double> in = new ArrayList<>();
		for (String a : s.args) {
			Matcher m = chanPattern.matcher(a);
			in.add(m.matches() ? channelValue(m.group(2), m.group(1), t, depth + 1) : Double.parseDouble(a));
		}
		switch (s.function) {
		case "add":
			return in.stream().mapToDouble(Double::doubleValue).sum();
		case "power":
			return in.get(0) * in.get(1) / 1000;
		case "scale":
			return in.get(0) * in.get(1);
		default:
			// shunt: uA = uV * 1000 / mOhm
			return in.get(0) * 1000 / shuntMilliOhm();
		}
	}

	// the sample-rate group a synthetic channel is computed in: that of its first source
	private int groupOf(String group, String name, int depth) {
		FixChan f = fixChan(group, name);
		if (f != null) {
			return f.group;
		}
		Synth s = synth(group, name);
		if (s != null && depth < 8) {
			for (String a : s.args) {
				Matcher m = chanPattern.matcher(a);
				if (m.matches()) {
					return groupOf(m.group(2), m.group(1), depth + 1);
				}
			}
		}
		return 0;
	}

	//========================================================================
	// Shunt of a dV channel: "FIXture:<ch>:SHUnt?" gives "<value> <unit>";
	// "FIXture:<ch>:SHUnt:<value> <unit> [DEFault]" sets it
	private Reply shunt(Cmd c) {
		FixChan f = fixChan("dV", c.words.get(1));
		if (f == null) {
			return Reply.fail(errBadParameter, c.words.get(1) + " is not a shunt channel");
		}
		if (c.query) {
			return Reply.lines(shuntValue + " " + shuntUnit);
		}
		Integer v = c.words.size() > 3 ? number(c.words.get(3)) : null;
		String unit = c.words.size() > 4 ? c.words.get(4) : null;
		String matched = null;
		for (String u : shuntUnits) {
			if (u.equalsIgnoreCase(unit)) {
				matched = u;
			}
		}
		if (v == null || matched == null) {
			return Reply.fail(errBadParameter, "Expected: fix:<ch>:shunt:<value> " + String.join("|", shuntUnits) + " [default]");
		}
		if (v < shuntMin || v > shuntMax) {
			return Reply.fail(errOutOfRange, "Shunt value must be " + shuntMin + " to " + shuntMax);
		}
		shuntValue = v;
		shuntUnit = matched;
		return Reply.ok();
	}

	// "trigger:<type>:<channel>:threshold|polarity|enable [value]"
	private Reply trigger(Cmd c) {
		FixChan f = null;
		for (FixChan x : fixChans) {
			if (x.type.equalsIgnoreCase(c.words.get(1)) && x.name.equalsIgnoreCase(c.words.get(2))) {
				f = x;
			}
		}
		if (f == null) {
			return Reply.fail(errBadParameter, "No fixture channel " + c.words.get(1) + ":" + c.words.get(2));
		}
		FixChan ch = f;
		String what = c.words.get(3);
		c.args = c.words.subList(4, c.words.size());
		if (Cmd.keyword(what, "ENAble")) {
			return onOffValue(c, () -> ch.triggerEnabled, v -> ch.triggerEnabled = v);
		}
		if (Cmd.keyword(what, "POLarity")) {
			return choice(c, triggerTypes, () -> ch.polarity, v -> ch.polarity = v);
		}
		if (Cmd.keyword(what, "THReshold") && !ch.type.equals("D")) {
			if (c.query) {
				return Reply.lines(ch.threshold + ch.unit);
			}
			Double level = null;
			try {
				level = Double.parseDouble(c.arg(0).replaceAll("(?i)(mv|ma|uv)$", ""));
			} catch (RuntimeException e) {
				// not a number
			}
			if (level == null || c.args.size() != 1) {
				return Reply.fail(errBadParameter, "Expected a level in " + ch.unit);
			}
			if (level < 0 || level > ch.maxVal) {
				return Reply.fail(errOutOfRange, ch.name + " level must be 0 to " + ch.maxVal + ch.unit);
			}
			ch.threshold = (int) Math.round(level);
			ch.triggerEnabled = ch.threshold != 0;
			return Reply.ok();
		}
		return Reply.fail(errBadParameter, "Expected threshold, polarity or enable");
	}

	// "record:averaging[:group <n>] <count>|?" with the count a power of 2 up to 32k
	private Reply averaging(Cmd c) {
		List<String> args = new ArrayList<>(c.args);
		int g = 0;
		if (!args.isEmpty() && Cmd.keyword(args.get(0), "GROup")) {
			Integer n = args.size() > 1 ? number(args.get(1)) : null;
			if (n == null || n < 0 || n >= groupCount) {
				return Reply.fail(errOutOfRange, "Groups are 0 to " + (groupCount - 1));
			}
			g = n;
			args = args.subList(2, args.size());
		}
		int group = g;
		return averaging(c, args, averaging[g], n -> averaging[group] = n, true);
	}

	//========================================================================
	// Live stream: channels and rates are fixed at "rec stream"
	Reply startStream(long now) {
		List<List<StreamChan>> channels = new ArrayList<>();
		for (int g = 0; g < groupCount; g++) {
			channels.add(new ArrayList<>());
		}
		for (FixChan f : fixChans) {
			if (f.enabled) {
				channels.get(f.group).add(new StreamChan(f.name, f.displayGroup(), f.streamUnits(), f, null));
			}
		}
		if (!powerMode.equals("disable")) {
			for (FixChan f : fixChans) {
				if (f.type.equals("V") && fixChan("A", f.name) != null) {
					channels.get(f.group).add(new StreamChan(f.name, "Power", "uW", null, null));
				}
			}
			if (powerMode.equals("total")) {
				channels.get(0).add(new StreamChan("Tot", "Power", "uW", null, null));
			}
		}
		for (Synth s : synths) {
			// a channel whose source was deleted can't be computed, so it is left out
			String units = units(s.group, s.name, 0);
			if (units != null && check(s) == null) {
				channels.get(groupOf(s.group, s.name, 0)).add(new StreamChan(s.name, displayGroup(s.group), units, null, s));
			}
		}
		if (channels.get(0).isEmpty()) {
			return Reply.fail(errNotNow, "No channels of group 0 are enabled for recording");
		}
		stream = new PamStream(now, averaging, channels);
		return Reply.ok();
	}

	// One group frame (big-endian): int32 5, int32 total bytes, int32 records per group,
	// then each record as int16 group and its values (int32, or one byte for a digital)
	// in time order across the groups
	byte[] frame(long now) {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		int[] counts = new int[groupCount];
		PamStream st = stream;
		if (st != null && !st.terminated) {
			long[] available = new long[groupCount];
			for (int g = 0; g < groupCount; g++) {
				available[g] = st.channels.get(g).isEmpty() ? st.nextRecord[g] : st.recordsAvailable(g, now);
			}
			int bytes = 12 + 4 * groupCount;
			while (true) {
				int g = -1;
				for (int i = 0; i < groupCount; i++) {
					if (st.nextRecord[i] < available[i] && (g < 0 || st.sampleTime(i, st.nextRecord[i]) < st.sampleTime(g, st.nextRecord[g]))) {
						g = i;
					}
				}
				if (g < 0) {
					break;
				}
				ByteBuffer rec = ByteBuffer.allocate(2 + 4 * st.channels.get(g).size());
				rec.putShort((short) g);
				long t = st.sampleTime(g, st.nextRecord[g]);
				for (StreamChan ch : st.channels.get(g)) {
					double v = ch.fix != null ? value(ch.fix, t)
							: channelValue(ch.synth != null ? ch.synth.group : "Power", ch.name, t, 0);
					if (ch.units.equals("D")) {
						rec.put((byte) Math.round(v));
					} else {
						rec.putInt((int) Math.max(Integer.MIN_VALUE + 1, Math.min(Integer.MAX_VALUE, Math.round(v))));
					}
				}
				if (bytes + rec.position() > maxFrameBytes) {
					break;
				}
				records.write(rec.array(), 0, rec.position());
				bytes += rec.position();
				counts[g]++;
				st.nextRecord[g]++;
			}
		}
		boolean empty = records.size() == 0;
		int total = empty ? 8 : 8 + 4 * groupCount + records.size();
		ByteBuffer bb = ByteBuffer.allocate(total);
		bb.putInt(5);
		bb.putInt(total);
		if (!empty) {
			for (int g = 0; g < groupCount; g++) {
				bb.putInt(counts[g]);
			}
			bb.put(records.toByteArray());
		}
		return bb.array();
	}
}
