/*
 * Bridges joystick input and HTTP requests to a remote host on port 10112, and serves that host's
 * values through a Javalin web server on port 7000. The constructor starts the web server and four
 * JoystickReader instances, finds the host with IFDetector, and opens the socket. It then starts a
 * reader thread and a manifest-request thread. Until a manifest is parsed, apiDict is null or
 * empty and joystick events are dropped. IFNetworkCommunicator parses the manifest and fills
 * apiDict and idDict through the Cache methods here, and values read back land in cachedResults
 * for HTTP get requests. Both threads share the disconnected flag to drive reconnection, and every
 * socket write goes through sendCommand under OUT_LOCK.
 */
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsConnectContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class IFJoystickPi implements IFNetworkCommunicator.Cache {
    /**
     * Guards both the socket swap in initSocket and each frame written by sendCommand, so a header
     * and its payload are never interleaved with another write or sent to a half-replaced stream.
     */
    private final Object OUT_LOCK = new Object();
    /**
     * Only the most recently connected browser is kept; a new connection replaces it, and close or
     * error sets it back to null.
     */
    private WsConnectContext webSocketSession = null;

    private volatile BufferedInputStream networkStream;
    private volatile OutputStream outStream;
    private volatile Map<String, APIEntry> apiDict;
    private volatile Map<Integer, APIEntry> idDict;
    private JoystickReader joystickReader1;
    private JoystickReader joystickReader2;
    private JoystickReader joystickReader3;
    private JoystickReader joystickReader4;
    /**
     * True only while sendCommand holds the lock; the joystick callbacks check it and drop the
     * event instead of waiting.
     */
    private volatile boolean sending = false;
    private volatile Socket socket;
    private InetAddress addressOfInfiniteFlight;
    /**
     * Set by either background thread when a read or write fails with the message "closed", and
     * cleared by the reader thread once initSocket succeeds again.
     */
    private volatile boolean disconnected = false;
    /**
     * Written by the reader thread through putCurrentValue and polled by HTTP threads in
     * getApiValue, hence the synchronized map.
     */
    private Map<Integer, Object> cachedResults = Collections.synchronizedMap(new HashMap<>());
    private JoystickReader.Callback callback = new JoystickReader.Callback() {
        @Override
        public void axisMoved(int axis, int value) throws IOException {
            // The event is dropped, not queued, so a move that arrives during another send is lost
            // until the next move on that axis.
            if (sending || apiDict == null) {
                System.out.println("already sending");
            }
            else {
                // Axis keys come from the manifest; an axis with no manifest entry is ignored
                // silently.
                APIEntry entry = apiDict.get("api_joystick/axes/" + axis + "/value");
                if (entry == null) {
                    return;
                }
                int id = entry.id;
                int typeId = entry.dataType;
                if (typeId == 1) {
                    byte[] data = new byte[4];
                    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    // Scales the raw axis value to a ±1000 range, for example 16384 / 32768 * 1000
                    // = 500, and -32768 gives -1000.
                    buffer.putInt((int) ((value / 32768f) * 1000));
                    System.out.println("sending to command " + id + ", with value " + value + " (for axis " + axis + ")");
                    sendCommand(outStream, id, true, buffer.array());
                }
                else {
                    System.out.println("axis had type " + typeId);
                }
            }
        }

        @Override
        public void buttonPressed(int buttonId, int value) throws IOException {
            if (sending || apiDict == null) {
                System.out.println("already sending, ignoring button #" + buttonId);
            }
            else {
                APIEntry entry = apiDict.get("api_joystick/buttons/" + buttonId + "/value");
                if (entry == null) {
                    return;
                }
                int id = entry.id;
                int typeId = entry.dataType;
                if (typeId == 1) {
                    byte[] data = new byte[4];
                    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    buffer.putInt(value);
                    System.out.println("sending to command " + id + ", with value " + value + " (for button " + buttonId + ")");
                    sendCommand(outStream, id, true, buffer.array());
                }
            }
        }

        @Override
        public void changedHatSwitchState(int newState) throws IOException {
            // Reads the field once into a local so a concurrent close that nulls it cannot strike
            // between the check and the send.
            WsConnectContext session = webSocketSession;
            // no browser may be connected
            if (session != null) {
                session.send(getJoystickList());
            }
        }
    };
    /**
     * Built during field initialisation, before the constructor body runs, with this object as its
     * Cache; only the reader thread calls it.
     */
    private IFNetworkCommunicator connection = new IFNetworkCommunicator(this);

    private IFJoystickPi() throws IOException {
        // Static files are served from the classpath folder /public, and replies default to HTML.
        Javalin app = Javalin.create(config -> {
            config.defaultContentType = "text/html";
            config.addStaticFiles("/public");
        }).start(7000);


        // Any exception in fetchViaApi, such as a bad number in the path or an unknown key, is
        // turned into the reply "{}".
        app.get("/api/*", ctx -> {
            try {
                ctx.result(fetchViaApi(ctx));
            } catch (Exception exc) {
                ctx.result("{}");
            }
        });


        app.ws("/websocket", ws -> {
            ws.onConnect(session -> {
                System.out.println("Connected");
                webSocketSession = session;
            });
            ws.onMessage(context -> {
                String message = context.message();
                System.out.println("Received: " + message);
                // Replies to the sender with its text placed in a JSON message field.
                context.send("{\"message\":\"" + message + "\"}");
            });
            ws.onClose(context -> {
                System.out.println("Closed");
                webSocketSession = null;
            });
            ws.onError(context -> {
                System.out.println("Errored");
                webSocketSession = null;
            });
        });

        System.out.println("connecting...");

        setupJoystickReaders(callback);

        addressOfInfiniteFlight = IFDetector.start();
        initSocket(addressOfInfiniteFlight);

        // The reader thread is the only consumer of networkStream. On disconnect it closes the old
        // socket, waits one second and reconnects before reading again.
        new Thread(() -> {
            while (true) {
                try {
                    if (disconnected) {
                        socket.close();
                        Thread.sleep(1000);
                        initSocket(addressOfInfiniteFlight);
                        disconnected = false;
                    }
                    connection.readCommand(networkStream);
                } catch (IOException e) {
                    // Only the "closed" message produced by the stream readers triggers a
                    // reconnect; other IOExceptions are swallowed and the loop reads again.
                    if ("closed".equals(e.getMessage())) {
                        disconnected = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // The manifest-request thread sends id -1 as a get with no payload every 1.5 seconds until
        // apiDict is filled by the reader thread.
        new Thread(() -> {
            while (true) {
                try {
                    if (disconnected) {
                        Thread.sleep(1000);
                        continue;
                    }
                    // Both null (before the first manifest) and empty (just after reset) count as
                    // not yet loaded.
                    if (apiDict == null || apiDict.size() == 0) {
                        sendCommand(outStream, -1, false, new byte[0]);
                        Thread.sleep(1500);
                    }
                } catch (IOException e) {
                    if ("closed".equals(e.getMessage())) {
                        disconnected = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * The constructor does all the work. The threads it starts are non-daemon, so the process
     * keeps running after main returns.
     */
    public static void main(String[] args) throws IOException {
        new IFJoystickPi();
    }

    /**
     * Each reader gets the same callback, a device path and its slot index 0–3.
     */
    private void setupJoystickReaders(JoystickReader.Callback callback) {
        joystickReader1 = new JoystickReader(callback, "/dev/input/js0", 0);
        joystickReader1.start();
        joystickReader2 = new JoystickReader(callback, "/dev/input/js1", 1);
        joystickReader2.start();
        joystickReader3 = new JoystickReader(callback, "/dev/input/js2", 2);
        joystickReader3.start();
        joystickReader4 = new JoystickReader(callback, "/dev/input/js3", 3);
        joystickReader4.start();
    }

    private String fetchViaApi(Context ctx) {
        // Prefixes end with "/" where a key follows, so "/api/getStatusMessage" does not match the
        // "/api/get/" branch.
        if (ctx.req.getPathInfo().startsWith("/api/get/")) {
            String apikey = ctx.req.getPathInfo().substring("/api/get/".length());
            return getApiValue(apikey);
        }
        else if (ctx.req.getPathInfo().startsWith("/api/set/")) {
            // Keys may contain slashes, so the value is taken after the last one. For example,
            // "/api/set/a/b/42" gives key "a/b" and value "42".
            String apikey = ctx.req.getPathInfo().substring("/api/set/".length(), ctx.req.getPathInfo().lastIndexOf('/'));
            return setApiValue(apikey, ctx.req.getPathInfo().substring(ctx.req.getPathInfo().lastIndexOf('/') + 1));
        }
        else if (ctx.req.getPathInfo().startsWith("/api/calibrateHatSwitch")) {
            String indexStr = ctx.req.getPathInfo().substring(ctx.req.getPathInfo().lastIndexOf('/') + 1);
            int index = Integer.valueOf(indexStr);
            System.out.println("beginning hat switch calibration for " + index);
            // Indices 0 to 2 pick their reader; any other number falls through to the fourth.
            switch(index) {
                case 0:
                    joystickReader1.beginHatSwitchCalibration();
                    break;
                case 1:
                    joystickReader2.beginHatSwitchCalibration();
                    break;
                case 2:
                    joystickReader3.beginHatSwitchCalibration();
                    break;
                default:
                    joystickReader4.beginHatSwitchCalibration();
                    break;
            }
            return "{}";
        }
        else if (ctx.req.getPathInfo().startsWith("/api/getStatusMessage")) {
            String statusMessage = buildStatusMessage();
            // Depends on the exact text returned by buildStatusMessage, so changing "Connected!"
            // there would make this always false.
            boolean connected = "Connected!".equals(statusMessage);
            return "{\"statusMessage\":\"" + statusMessage + "\", \"connected\":" + connected + "}";
        }
        else if (ctx.req.getPathInfo().startsWith("/api/pullUpJoystick")) {
            String indexStr = ctx.req.getPathInfo().substring(ctx.req.getPathInfo().lastIndexOf('/') + 1);
            int index = Integer.valueOf(indexStr);
            return pullUpJoystickAtIndex(index);
        }
        else if (ctx.req.getPathInfo().startsWith("/api/retryJoystickList")) {
            // The old readers are told to stop before four new ones are created on the same device
            // paths.
            joystickReader1.setStop(true);
            joystickReader2.setStop(true);
            joystickReader3.setStop(true);
            joystickReader4.setStop(true);
            setupJoystickReaders(callback);
            return "{}";
        }
        else if (ctx.req.getPathInfo().startsWith("/api/getJoystickList")) {
            return getJoystickList();
        }
        else {
            return "404";
        }
    }

    /**
     * Builds a JSON array from the toJson output of each reader whose isNeedsReset is false; with
     * none it returns "[]".
     */
    @NotNull
    private String getJoystickList() {
        List<String> joysticks = new ArrayList<>();
        if (!joystickReader1.isNeedsReset()) {
            joysticks.add(joystickReader1.toJson());
        }
        if (!joystickReader2.isNeedsReset()) {
            joysticks.add(joystickReader2.toJson());
        }
        if (!joystickReader3.isNeedsReset()) {
            joysticks.add(joystickReader3.toJson());
        }
        if (!joystickReader4.isNeedsReset()) {
            joysticks.add(joystickReader4.toJson());
        }
        StringBuilder sb = new StringBuilder("[");
        joysticks.forEach(j -> sb.append(j).append(","));
        // Drops the trailing comma left by the loop, for example "[a,b," becomes "[a,b" before "]"
        // is added.
        if (sb.toString().endsWith(",")) {
            sb.setLength(sb.length() - 1);
        }
        sb.append("]");
        System.out.println(sb);
        return sb.toString();
    }

    /**
     * Swaps the reader at the given slot with the one above it, so index 2 exchanges slots 1 and
     * 2. Index 0 or an unknown index swaps nothing. Every reader is then renumbered to match its
     * slot.
     */
    @NotNull
    private String pullUpJoystickAtIndex(int index) {
        JoystickReader tmp = null;
        switch(index) {
            case 1:
                tmp = joystickReader1;
                joystickReader1 = joystickReader2;
                joystickReader2 = tmp;
                break;
            case 2:
                tmp = joystickReader2;
                joystickReader2 = joystickReader3;
                joystickReader3 = tmp;
                break;
            case 3:
                tmp = joystickReader3;
                joystickReader3 = joystickReader4;
                joystickReader4 = tmp;
                break;
        }
        joystickReader1.setIndex(0);
        joystickReader2.setIndex(1);
        joystickReader3.setIndex(2);
        joystickReader4.setIndex(3);

        return "{}";
    }

    /**
     * The reply is a small HTML page holding either the exception message or "OK!".
     */
    private String setApiValue(String apikey, String value) {
        APIEntry apiEntry = apiDict.get(apikey);
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        try {
            sendCommand(outStream, apiEntry.id, true, asBytes(value, apiEntry.dataType));
        } catch (Exception e) {
            return sb.toString() + e.getMessage() + "</body></html>";
        }
        return sb.toString() + "OK!</body></html>";
    }

    /**
     * Encodes a text value as little-endian bytes for the manifest type code. Parse errors
     * propagate as NumberFormatException, and an unknown code throws IOException.
     */
    private byte[] asBytes(String value, int dataType) throws IOException {
        switch (dataType) {
            case 0: //boolean
                byte[] buf = new byte[1];
                ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
                // Only the exact text "true" gives 1; anything else gives 0.
                b.put((byte) ("true".equals(value) ? 1 : 0));
                return b.array();
            case 1: //int
                buf = new byte[4];
                b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
                b.putInt(Integer.valueOf(value));
                return b.array();
            case 2: //float
                buf = new byte[4];
                b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
                b.putFloat(Float.valueOf(value));
                return b.array();
            case 3: //double
                buf = new byte[8];
                b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
                b.putDouble(Double.valueOf(value));
                return b.array();
            // A 4-byte length is followed by the bytes, so "abc" becomes seven bytes: 3, 0, 0, 0,
            // then the three characters. getBytes uses the platform default charset.
            case 4: //string
                buf = value.getBytes();
                byte[] result = new byte[buf.length + 4];
                b = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
                b.putInt(buf.length);
                b.put(buf);
                return b.array();
            case 5: //long
                buf = new byte[8];
                b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
                b.putLong(Long.valueOf(value));
                return b.array();
            default:
                throw new IOException("unexpected type " + dataType);
        }
    }

    /**
     * Sends a get request and waits for the reader thread to put the reply into cachedResults,
     * returning it in an HTML page or "Timeout...".
     */
    @NotNull
    private String getApiValue(String apikey) {
        APIEntry apiEntry = apiDict.get(apikey);
        try {
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
            // Clears any earlier value first so the loop below only returns a reply to this
            // request.
            cachedResults.remove(apiEntry.id);
            sendCommand(outStream, apiEntry.id, false, new byte[0]);

            long start = System.currentTimeMillis();
            // Checks every 100 ms for up to 3000 ms, about 30 checks, before giving up.
            while ((System.currentTimeMillis() - start) < 3000) {
                Object result = cachedResults.get(apiEntry.id);
                if (result != null) {
                    return sb.toString() + result + "</body></html>";
                }
                Thread.sleep(100);
            }
            return "Timeout...";
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return "Timeout...";
    }

    /**
     * The checks run in connection order, so the first missing step decides the message.
     */
    private String buildStatusMessage() {
        if (addressOfInfiniteFlight == null) {
            return "Scanning for Infinite Flight instance";
        }
        else if (networkStream == null) {
            return "Connecting to IF @ " + addressOfInfiniteFlight.getHostAddress();
        }
        else if (disconnected) {
            return "Reconnecting to IF @ " + addressOfInfiniteFlight.getHostAddress();
        }
        else if (apiDict == null) {
            return "Fetching initial API list";
        }
        else {
            return "Connected!";
        }
    }

    /**
     * Creates a new socket and both streams under OUT_LOCK so no send uses a stream from the old
     * socket while they are replaced. A failed connect throws out to the caller.
     */
    private void initSocket(InetAddress address) throws IOException {
        synchronized (OUT_LOCK) {
            System.out.println("Attempting to connect...");
            socket = new Socket(address, 10112);
            System.out.println("Connected to " + address.getHostAddress());
            networkStream = new BufferedInputStream(socket.getInputStream());
            outStream = socket.getOutputStream();
        }
    }

    /**
     * Writes a 5-byte header, a little-endian int id and a flag byte (1 for set, 0 for get),
     * followed by the payload unchanged.
     */
    private void sendCommand(OutputStream outStream, int id, boolean set, byte[] dataInLittleEndian) throws IOException {
        synchronized (OUT_LOCK) {
            sending = true;
            try {
                ByteBuffer wrap = ByteBuffer.wrap(new byte[5]).order(ByteOrder.LITTLE_ENDIAN);
                wrap.putInt(id);
                wrap.put((byte) (set ? 1 : 0));
                outStream.write(wrap.array());
                outStream.write(dataInLittleEndian);
            } finally {
                // Reset in finally so a failed write does not leave the joystick callbacks
                // dropping every later event.
                sending = false;
            }
        }
    }

    @Override
    public APIEntry getEntry(int id) {
        return idDict.get(id);
    }

    /**
     * Both maps are filled so lookups work by numeric id for incoming frames and by name for
     * joystick and HTTP requests.
     */
    @Override
    public void putEntry(int id, APIEntry entry) {
        idDict.put(id, entry);
        apiDict.put(entry.name, entry);
    }

    @Override
    public void putCurrentValue(int id, Object value) {
        cachedResults.put(id, value);
    }

    /**
     * Fresh maps replace the old ones rather than clearing them; the volatile fields publish the
     * new references to the other threads.
     */
    @Override
    public void reset() {
        idDict = Collections.synchronizedMap(new HashMap<>());
        apiDict = Collections.synchronizedMap(new HashMap<>());
    }
}
