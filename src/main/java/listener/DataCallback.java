package listener;

/**
 * Receives each chunk that the background reader reads from a port.
 */
public interface DataCallback {

    void onDataReceived(int endPointNumber, byte[] received, int bytesReceived);
}
