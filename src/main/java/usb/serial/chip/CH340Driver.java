/*
 * Drives a single-port CH340 chip through USB control transfers: it programs the line settings and
 * the baud divisor, sets two modem-control outputs, and turns status packets into listener calls.
 * setChipInformation must run before the other calls, because writing, baud setup and control-flag
 * changes all read chipInfo or usbDevice. The current control flags and the flow-control state are
 * kept in PortStateStore under port 0. As a result, setRts, setDtr and setBaudRate all read and
 * update that shared state rather than a field. Status packets also feed the ack, NAK and timeout
 * counters inherited from BaseSerialPort.
 */
package usb.serial.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteBuffer;

import chip.ChipType;
import chip.PortFactory;
import driver.ChipReader;
import driver.UsbSerialDriver;
import exception.ChipStateException;
import exception.UsbDriverException;
import model.ChipInfo;
import listener.SerialStatusListener;
import log.Logger;
import state.PortStateStore;

public class CH340Driver extends BaseSerialPort implements UsbSerialDriver {

    private ChipInfo chipInfo;
    private SerialStatusListener listener = null;
    /**
     * Holds the last modem status reported to the listener, as one value for the whole chip. It
     * starts at 0, so a first status of 0 is never reported.
     */
    byte lastStatus = 0;
    private UsbDevice usbDevice = null;

    /**
     * Reads the stored control flags for port 0, applies setBits and clearBits, writes the result
     * to the chip and then stores it. Mask bit 4 maps to flag 64 and mask bit 2 maps to flag 32;
     * -65 and -33 clear exactly those flags. For example, stored flags of 32 with setBits 4 give
     * 96. If the register write fails, its negative code is returned and the store keeps the old
     * flags. A failure while storing is only printed, and the method still returns 0.
     */
    private int setControlFlags(UsbDeviceConnection usbDeviceConnection, int setBits, int clearBits) {
        int flags;
        try {
            flags = PortStateStore.getInstance().getModemControl(this.chipInfo.getUsbDevice(), 0);
        } catch (ChipStateException e) {
            Logger.log(e.getMessage());
            // When no stored value can be read, the flags start from 0, so only the bits requested
            // here end up set.
            flags = 0;
        }

        if ((setBits & 4) == 4) {
            flags |= 64;
        }
        if ((setBits & 2) == 2) {
            flags |= 32;
        }
        if ((clearBits & 4) == 4) {
            flags &= -65;
        }

        if ((clearBits & 2) == 2) {
            flags &= -33;
        }
        int result = writeRegister(usbDeviceConnection, flags);
        if (result < 0) {
            return result;
        }
        try {
            PortStateStore.getInstance().setModemControl(this.chipInfo.getUsbDevice(), 0, flags);
        } catch (ChipStateException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds a line-control word and a clock divisor from the requested settings, sends both in
     * one control transfer, and then applies flow control. baudRate must be positive, because
     * clockRate is divided by it.
     */
    private boolean setBaudRate(UsbDeviceConnection usbDeviceConnection, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) {
        int lineControl;
        // Parity values 0 to 4 give 0, 8, 24, 40 or 56; any other value falls back to 0, the same
        // as parity 0.
        if (parity == 0) {
            lineControl = 0;
        } else if (parity == 1) {
            lineControl = 8;
        } else if (parity == 2) {
            lineControl = 24;
        } else if (parity != 3) {
            lineControl = parity != 4 ? 0 : 56;
        } else {
            lineControl = 40;
        }
        // Five data bits add nothing, 6 add 1, 7 add 2, and 8 or any other value add 3. For 8 data
        // bits, no parity and one stop bit, the word is 3.
        if (dataBits != 5) {
            if (dataBits != 6) {
                if (dataBits != 7) {
                    lineControl |= 3;
                }
                lineControl |= 2;
            } else {
                lineControl |= 1;
            }
        }
        if (stopBits == 2) {
            lineControl |= 4;
        }
        // Bits 192 are always added, and 156 forms the low byte. For the 8N1 word 3 this gives a
        // register value of 195 and a request value of 50076.
        char lineControlRegister = (char) (lineControl | 192);
        int lineControlValue = (lineControlRegister << 8) | 156;
        long clockRate;
        int prescaler = 3;
        // The six listed rates use a clock of 12000000 with prescaler 7. Any other rate gets a
        // lower clock the lower it is: 6000000 with prescaler 3 above 23529, then 750000 and
        // 93750, down to 11719 with prescaler 0 at 367 and below.
        switch (baudRate) {
            case 256000:
            case 307200:
            case 921600:
            case 2400000:
            case 4000000:
            case 6000000:
                clockRate = 12000000;
                prescaler = 7;
                break;
            default:
                if (baudRate > 23529) {
                    clockRate = 6000000;
                } else if (baudRate > 2941) {
                    clockRate = 750000;
                    prescaler = 2;
                } else if (baudRate <= 367) {
                    clockRate = 11719;
                    prescaler = 0;
                } else {
                    clockRate = 93750;
                    prescaler = 1;
                }
                break;
        }
        long baud = baudRate;
        // The quotient is cast to a byte, and a quotient of 0 or one whose low byte is 255 rejects
        // the rate. For example, 9600 falls in the 750000 band, which gives a quotient of 78.
        byte divisor = (byte) (clockRate / baud);
        if (divisor == 0 || (divisor & 255) == 255) {
            return false;
        }
        // Use the divisor whose resulting rate lies closer to the requested one.
        byte divisorValue = (byte) ((256 - ((clockRate / divisor) - baud > baud - (clockRate / (divisor + 1)) ? (byte) (divisor + 1) : divisor)) & 255);
        // divisorValue is 256 minus the chosen divisor. For 9600, divisor 78 yields 9615, which is
        // 15 away, while divisor 79 is 107 away, so 78 is kept and divisorValue is 178. The index
        // carries divisorValue in its upper byte and the prescaler, with bit 128 set, in its low
        // byte.
        if (ChipReader.controlOut(usbDeviceConnection, 161, lineControlValue, (divisorValue << 8) | (prescaler | 128)) < 0) {
            return false;
        }
        // The same register write carries 257 when flow control is on and 0 when it is off; if it
        // fails, the method returns before any flag changes.
        int result = flowControl ? ChipReader.controlOut(usbDeviceConnection, 154, 10023, 257) : ChipReader.controlOut(usbDeviceConnection, 154, 10023, 0);
        if (result < 0) {
            return false;
        }
        // Turning flow control on also sets flag 64. Turning it off clears that flag only if the
        // store records flow control as on; otherwise result keeps the value from the earlier
        // transfer.
        if (flowControl) {
            result = setControlFlags(usbDeviceConnection, 4, 0);
        } else if (PortStateStore.getInstance().isFlowControlEnabled(this.usbDevice, 0)) {
            result = setControlFlags(usbDeviceConnection, 0, 4);
        }
        // The stored flow-control state is updated only after every step has succeeded.
        if (result >= 0) {
            PortStateStore.getInstance().setFlowControlEnabled(this.usbDevice, 0, flowControl);
            return true;
        }
        return false;
    }

    /**
     * Sends the bitwise complement of flags as the request value, so a flag value of 64 goes out
     * as -65.
     */
    private static int writeRegister(UsbDeviceConnection usbDeviceConnection, int flags) {
        return ChipReader.controlOut(usbDeviceConnection, 164, flags ^ (-1), 0);
    }

    /**
     * Wraps data without copying it: the buffer shares the array, starting at 0 with a limit of
     * length.
     */
    @Override
    public ByteBuffer wrapData(byte[] data, int length) {
        return ByteBuffer.wrap(data, 0, length);
    }

    @Override
    public int writeData(UsbDeviceConnection usbDeviceConnection, int port, byte[] data, int length, int timeout) throws UsbDriverException {
        if (this.chipInfo != null) {
            return ChipReader.writeData(usbDeviceConnection, this.chipInfo, port, data, length, timeout);
        }
        throw new UsbDriverException("this chip information is null,invoker method getChipInformation firstly?");
    }

    @Override
    public int readData(UsbDeviceConnection usbDeviceConnection, int port, byte[] buffer, int offset, int length) throws UsbDriverException {
        if (this.chipInfo != null) {
            return ChipReader.read(usbDeviceConnection, this.chipInfo, port, buffer, offset, length);
        }
        throw new UsbDriverException("this chip information is null,invoker method getChipInformation firstly?");
    }

    @Override
    public ChipInfo getChipInformation(UsbDevice usbDevice, ChipType chipType) {
        return PortFactory.buildPort(usbDevice, chipType);
    }

    @Override
    public boolean supportsExtendedFeatures() {
        return false;
    }

    /**
     * The port and usbDevice arguments are ignored. Enabling sets flag 64 through setControlFlags
     * and disabling clears it; a negative result becomes false.
     */
    @Override
    public boolean setRts(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean enabled) {
        if (enabled) {
            return !(setControlFlags(usbDeviceConnection, 4, 0) < 0);
        }
        return !(setControlFlags(usbDeviceConnection, 0, 4) < 0);
    }

    /**
     * Works like setRts but toggles flag 32 instead.
     */
    @Override
    public boolean setDtr(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, boolean enabled) {
        if (enabled) {
            return !(setControlFlags(usbDeviceConnection, 2, 0) < 0);
        }
        return !(setControlFlags(usbDeviceConnection, 0, 2) < 0);
    }

    /**
     * chipInfo must be non-null. This call also resets the counters for ports 0 to
     * getPortCount()-1.
     */
    @Override
    public void setChipInformation(ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        this.usbDevice = chipInfo.getUsbDevice();
        initCounters(chipInfo.getPortCount());
    }

    @Override
    public void handleStatusData(UsbDeviceConnection usbDeviceConnection, int port, byte[] data, int length) {
        if (this.listener == null) {
            return;
        }
        // Packets shorter than four bytes are dropped, measured as the smaller of the array length
        // and length.
        if (Math.min(data.length, length) < 4) {
            return;
        }
        byte statusType = data[0];
        if (statusType == 8) {
            // Only the low four bits of the inverted third byte count. For a data[2] of 0xF5 the
            // status is 10, so the first and second flags passed to the listener are true.
            byte modemStatus = (byte) (~data[2] & 15);
            if (modemStatus == this.lastStatus) {
                return;
            }
            this.lastStatus = modemStatus;
            this.listener.onModemStatusChanged(port, (modemStatus & 8) != 0, (modemStatus & 2) != 0, (modemStatus & 1) != 0, (modemStatus & 4) != 0);
        } else if (statusType == 2) {
            // Type 2 counts an ack, type 4 a NAK and type 68 a timeout before the listener is
            // notified. The count is skipped for ports that have no counters.
            incrementAckCount(port);
            this.listener.onAck(port);
        } else if (statusType == 4) {
            incrementNakCount(port);
            this.listener.onNak(port);
        } else if (statusType == 68) {
            incrementTimeoutCount(port);
            this.listener.onTimeout(port);
        } else {
            Logger.log("unknown status");
        }
    }

    @Override
    public boolean setSerialParameters(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice, int port, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) {
        // Only port 0 is accepted; any other port is logged and rejected without sending a
        // transfer.
        if (port == 0) {
            return setBaudRate(usbDeviceConnection, baudRate, dataBits, stopBits, parity, flowControl);
        }
        Logger.log("CH340 series only support one serial!");
        return false;
    }

    @Override
    public void setStatusListener(SerialStatusListener serialStatusListener) {
        this.listener = serialStatusListener;
    }

    @Override
    public boolean initChip(UsbDeviceConnection usbDeviceConnection, UsbDevice usbDevice) {
        byte[] buffer = new byte[8];
        // Runs a fixed chain of control reads and writes and stops at the first negative result.
        // It returns true only when all seven transfers succeed.
        if (ChipReader.controlIn(usbDeviceConnection, 95, 0, 0, buffer, 2) >= 0 && ChipReader.controlOut(usbDeviceConnection, 161, 0, 0) >= 0 && ChipReader.controlOut(usbDeviceConnection, 154, 4882, 55682) >= 0 && ChipReader.controlOut(usbDeviceConnection, 154, 3884, 7) >= 0 && ChipReader.controlIn(usbDeviceConnection, 149, 9496, 0, buffer, 20) >= 0) {
            if (ChipReader.controlOut(usbDeviceConnection, 154, 10023, 0) >= 0) {
                if (ChipReader.controlIn(usbDeviceConnection, 149, 1798, 0, buffer, 20) >= 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
