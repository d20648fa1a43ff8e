package RenlaTra;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * The lock is a fair single-permit semaphore and is not reentrant. A thread locking twice blocks
 * itself.
 */
public class CmdStruct {
    // This class represents the command and response between the app and the device

    private final Semaphore cmdStrucLock = new Semaphore(1, true);
    // For a handler to receive a live stream of reply strings, set this.liveResponseStrs to a queue
    public BlockingQueue<String> liveResponseStrs = null;
    public CmdStructResponseCodes internalResponseCode; // for internal purposes only, do not use!!
    public String command; // the command string sent to the device
    public List<String> response; // list of strings received in reply from the device
    public byte[] bArray; // the command bytes to send
    public ByteBuffer bBuffer = null; // binary buffer to send
    public int action; // holds the action of the command

    private boolean kill = false;

    public CmdStruct() {
        init("");
    }

    public CmdStruct(String command) {
        init(command);
    }

    /**
     * The given response becomes the first reply line.
     */
    public CmdStruct(String command, String response) {
        init(command);
        this.response.add(response);
    }

    private void init(String command) {
        this.command = command;
        this.response = new ArrayList<String>();
        this.bArray = null;
        this.action = -1;
    }

    /**
     * When a live queue is set, lines go only to the queue and response stays empty. If put is
     * interrupted, the line is dropped and the interrupt status is not restored.
     */
    public void addReplyStr(String s) {
        if (this.liveResponseStrs != null) {
            try {
                this.liveResponseStrs.put(s);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            this.response.add(s);
        }
    }

    public void replaceCommand(String newCmd) {
        this.command = newCmd;
    }

    public void lockCmdStruc() {
        // Waits for the lock even if the thread is interrupted.
        this.cmdStrucLock.acquireUninterruptibly();
    }

    public void unlockCmdStruc() {
        this.cmdStrucLock.release();
    }

    public boolean isKill() {
        return kill;
    }

    public void setKill(boolean kill) {
        this.kill = kill;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CmdStruct\n");
        sb.append("command = ");
        sb.append(this.command);
        sb.append("\n");
        sb.append("response =\n");
        int responseCount = 0;
        for (String responseline : this.response) {
            sb.append(responseline);
            // No newline is added after the last line.
            if (responseCount != response.size() - 1)
                sb.append("\n");

            responseCount++;
        }

        return sb.toString();
    }
}
