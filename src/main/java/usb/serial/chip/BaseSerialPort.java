/*
 * Keeps ack, NAK and timeout counters per port for serial drivers, keyed by port index.
 * initCounters must run first, because the increment methods only touch ports already in the map
 * and silently skip every other port.
 */
package usb.serial.chip;

import java.util.HashMap;

public abstract class BaseSerialPort {

    public static class PortCounters {
        protected int nakCount;
        protected int timeoutCount;
        protected int ackCount;

        public PortCounters(int ackCount, int nakCount, int timeoutCount) {
            this.ackCount = ackCount;
            this.nakCount = nakCount;
            this.timeoutCount = timeoutCount;
        }
    }

    /**
     * Holds ports 0 to portCount-1 once initCounters has run; each entry is a mutable PortCounters
     * object that is updated in place.
     */
    protected HashMap<Integer, PortCounters> counters = new HashMap<>();

    protected void incrementTimeoutCount(int port) {
        PortCounters portCounters;
        if (this.counters.containsKey(port) && (portCounters = this.counters.get(port)) != null) {
            portCounters.timeoutCount++;
            this.counters.put(port, portCounters);
        }
    }

    protected void incrementAckCount(int port) {
        PortCounters portCounters;
        if (this.counters.containsKey(port) && (portCounters = this.counters.get(port)) != null) {
            portCounters.ackCount++;
            this.counters.put(port, portCounters);
        }
    }

    protected void incrementNakCount(int port) {
        PortCounters portCounters;
        if (this.counters.containsKey(port) && (portCounters = this.counters.get(port)) != null) {
            portCounters.nakCount++;
            this.counters.put(port, portCounters);
        }
    }

    /**
     * Replaces the counters for ports 0 to portCount-1 with zeroed ones, while entries for higher
     * ports left by an earlier call remain. A count of zero or less leaves the map untouched. For
     * example, a portCount of 2 maps ports 0 and 1 to new counters of (0, 0, 0).
     */
    protected void initCounters(int portCount) {
        if (portCount <= 0) {
            return;
        }
        for (int port = 0; port < portCount; port++) {
            this.counters.put(port, new PortCounters(0, 0, 0));
        }
    }
}
