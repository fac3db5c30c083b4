package listener;

/**
 * What a driver reads from a port's status packets.
 */
public interface SerialStatusListener {

    void onModemStatusChanged(int port, boolean dcd, boolean dsr, boolean cts, boolean ring);

    void onAck(int port);

    void onNak(int port);

    void onTimeout(int port);
}
