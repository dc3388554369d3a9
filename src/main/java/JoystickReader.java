/*
 * Reads one Linux joystick device and turns its raw events into numbered axis and button
 * callbacks, with an optional hat switch calibration that maps two axes onto four extra buttons.
 * start launches two threads: one runs the jstest command once to learn the device name, the other
 * loops over 8-byte events from the device file until stop is set or the stream ends. The reader
 * thread and beginHatSwitchCalibration share the HatSwitchInfo fields, and the calibration only
 * advances while events arrive. index scales every reported axis and button number, so each
 * joystick gets its own range.
 */
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JoystickReader {

    /**
     * Receives every axis, button and calibration-state event from the reader thread.
     */
    private Callback callback;
    private final String input;
    /**
     * Volatile because setIndex may change it while the reader thread is numbering events, and
     * later events then use the new offset.
     */
    private volatile int index;
    /**
     * Set by the reader thread when the device file cannot be opened, and read by callers through
     * isNeedsReset.
     */
    private boolean needsReset = false;
    /**
     * Stays null until the name thread matches jstest output, so toJson writes the text null in
     * quotes before then.
     */
    private String joystickName;
    /**
     * Checked only between events, so a reader blocked in read keeps running until one more event
     * arrives.
     */
    private volatile boolean stop = false;
    private final HatSwitchInfo hatSwitchInfo;

    JoystickReader(Callback callback, String input, int index) {
        hatSwitchInfo = new HatSwitchInfo(callback);
        this.callback = callback;
        this.input = input;
        this.index = index;
    }

    /**
     * With a null delimiter, \A makes the whole output one token; with a phrase, the text before
     * its first occurrence is returned. Empty output gives "".
     */
    public static String execCmd(String delimiter, String... cmds) throws IOException {
        if (delimiter == null) {
            delimiter = "\\A";
        }

        Process exec = Runtime.getRuntime().exec(cmds);

        // the command never exits on its own, so kill it after a second
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                System.out.println("destroying...");
                exec.destroyForcibly();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();

        // Once the process is destroyed its output ends, so hasNext returns and the call cannot
        // wait forever.
        Scanner s = new Scanner(exec.getInputStream()).useDelimiter(delimiter);
        return s.hasNext() ? s.next() : "";
    }


    void start() {
        needsReset = false;
        new Thread(() -> {
            try {
                Path dir = Paths.get("/dev/input");

                // Matches the full path string against input, so input must be written in the same
                // form as the listed paths, such as /dev/input/js0.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "js*")) {
                    for (Path file: stream) {
                        if (input.equals(file.toString())) {
                            System.out.println("scanning " + index + ", input " + input);
                            String jsTestResult = execCmd("interrupt to exit", "jstest", file.toString());
                            // Captures the text inside the parentheses after "Joystick "; if it is
                            // absent, the exception ends this thread and joystickName stays null.
                            Matcher m = Pattern.compile("Joystick \\(([^)]+)\\) ").matcher(jsTestResult);
                            if (!m.find()) {
                                throw new IllegalStateException("hm" + jsTestResult);
                            }
                            joystickName = m.group(1);
                            System.out.println("found " + joystickName + " for " + input + " in output " + file.toString() + " for input " + input);
                            break;
                        } else {
                            System.out.println("input " + input + " != " + file.toString());
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();

        new Thread(() -> {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(input))) {

                // Reused for every event; the ByteBuffer below wraps it fresh each time.
                byte[] byteArray = new byte[8];

                while (true) {
                    if (stop) {
                        System.out.println("stopping " + input);
                        return;
                    }

                    // each event: 4-byte time, 2-byte value, 1-byte type, 1-byte number
                    if (in.read(byteArray) == -1) {
                        System.out.println("end of " + input);
                        return;
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN);
                    int time = buffer.getInt();
                    System.out.println(input + " ( joystickReader: " + index +  " )");
                    System.out.println(time);
                    short value = buffer.getShort();
                    System.out.println(value);
                    byte eventType = buffer.get();
                    System.out.println(eventType);
                    byte eventNumber = buffer.get();
                    System.out.println(eventNumber);

                    // Type 2 is an axis event in the Linux joystick event format; the driver's
                    // start-up events also carry the init flag 0x80.
                    if ((eventType & 0x7f) == 2) {
                        // Axes use blocks of 8 per joystick, so index 2 with axis 3 becomes 19.
                        int axis = eventNumber + index * 8;

                        // State 1 waits for the first non-zero axis value, and that axis and value
                        // become the vertical direction; zero values, which a released hat sends,
                        // are skipped.
                        if (hatSwitchInfo.settingState == 1 && hatSwitchInfo.vertAxis == -1) {
                            if (value == 0) continue;

                            // The continue statements below keep calibration events from being
                            // forwarded as axis moves.
                            hatSwitchInfo.vertAxis = axis;
                            hatSwitchInfo.vertId = value;

                            System.out.println("hat switch calibration step 2 for " + input);
                            hatSwitchInfo.setSettingState(2);
                            continue;
                        }

                        // vertAxis is not excluded here, so this matches the next non-zero value
                        // on any axis.
                        if (hatSwitchInfo.settingState == 2 && hatSwitchInfo.horAxis == -1) {
                            if (value == 0) continue;

                            hatSwitchInfo.horAxis = axis;
                            hatSwitchInfo.horId = value;

                            System.out.println("hat switch calibration step 3 for " + input);
                            hatSwitchInfo.setSettingState(3);


                            // State 3 is held for two seconds before returning to 0; cancelling
                            // the timer inside its task ends the timer thread after this single
                            // run.
                            Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    System.out.println("hat switch calibration success for " + input);
                                    hatSwitchInfo.setSettingState(0);
                                    t.cancel();
                                }
                            }, 2000);
                            continue;
                        }

                        System.out.println("hatswitchinfo: " + hatSwitchInfo.toJson() + " input " + input);

                        // hat switch directions are reported as buttons 20-23 of this joystick
                        if (axis == hatSwitchInfo.vertAxis) {

                            // With index 1 and vertId -32767, a value of -32767 presses button 44,
                            // 32767 presses 45, and 0 releases both. Other values send no
                            // callback.
                            if (value == hatSwitchInfo.vertId) {
                                callback.buttonPressed(20 + index * 24, 1);
                            } else if (value == -hatSwitchInfo.vertId) {
                                callback.buttonPressed(21 + index * 24, 1);
                            } else if (value == 0) {
                                callback.buttonPressed(20 + index * 24, 0);
                                callback.buttonPressed(21 + index * 24, 0);
                            }
                        } else if (axis == hatSwitchInfo.horAxis) {

                            if (value == hatSwitchInfo.horId) {
                                callback.buttonPressed(22 + index * 24, 1);
                            } else if (value == -hatSwitchInfo.horId) {
                                callback.buttonPressed(23 + index * 24, 1);
                            } else if (value == 0) {
                                callback.buttonPressed(22 + index * 24, 0);
                                callback.buttonPressed(23 + index * 24, 0);
                            }
                        } else {
                            callback.axisMoved(axis, value);
                        }

                    } else {
                        // Buttons use blocks of 24 per joystick, so index 1 with button 5 becomes
                        // 29. Hat directions fill slots 20-23 of the same block. Every event type
                        // other than an axis is passed on as a button.
                        callback.buttonPressed(eventNumber + index * 24, value);
                    }
                }
            } catch (FileNotFoundException e) {
                System.out.println("First install joystick drivers with:");
                System.out.println("> sudo apt-get install joystick");

                // The loop never started, so the caller can poll isNeedsReset to learn that this
                // reader did nothing.
                needsReset = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "Joystick Reader " + index).start();
    }

    public boolean isNeedsReset() {
        return needsReset;
    }

    /**
     * Builds the JSON by string concatenation, so the name is not escaped; the hat switch state is
     * nested as an object.
     */
    public String toJson() {
        return "{\"joystickName\":\"" + joystickName + "\", \"index\":" + index + ",\"settingHatSwitch\":" + hatSwitchInfo.toJson() + "}";
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Methods may throw IOException; setSettingState catches it for changedHatSwitchState, while
     * an IOException from the other two ends the reader thread through its catch block.
     */
    interface Callback {
        void axisMoved(int axis, int value) throws IOException;

        void buttonPressed(int button, int pressed) throws IOException;

        void changedHatSwitchState(int settingState) throws IOException;
    }

    /**
     * -1 in the axis and id fields means not yet captured. settingState 0 is idle, 1 waits for the
     * vertical axis, 2 for the horizontal, and 3 marks a finished calibration until the timer
     * resets it.
     */
    static class HatSwitchInfo {
        private final Callback callback;
        int horAxis = -1;
        int vertAxis = -1;
        int vertId = -1;
        int horId = -1;
        private int settingState = 0;

        HatSwitchInfo(Callback callback) {
            this.callback = callback;
        }

        /**
         * Stores the state before notifying, so the callback sees the new value if it reads this
         * object.
         */
        public void setSettingState(int settingState) {
            System.out.println("changing hat switch to " + settingState);
            this.settingState = settingState;
            try {
                callback.changedHatSwitchState(settingState);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public String toJson() {
            return "{\"horAxis\":" + horAxis + ",\"vertAxis\":" + vertAxis + ",\"vertId\":" + vertId + ",\"horId\":" + horId + ",\"settingState\":" + settingState + "}";
        }
    }

    /**
     * Clearing all four fields back to -1 is what lets the reader's -1 checks capture new axes,
     * and state 1 starts the capture.
     */
    void beginHatSwitchCalibration() {
        System.out.println("beginning hat switch calibration for " + input);
        hatSwitchInfo.vertAxis = -1;
        hatSwitchInfo.vertId = -1;
        hatSwitchInfo.horAxis = -1;
        hatSwitchInfo.horId = -1;
        hatSwitchInfo.setSettingState(1);
    }
}
