package usb.serial.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import driver.ControlRequests;
import driver.LineCodingHelper;
import driver.ChipReader;
import driver.UsbSerialDriver;
import model.ChipInfo;
import chip.ChipType;
import chip.PortFactory;
import exception.UsbDriverException;
import log.Logger;
import callback.SerialStatusListener;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * CH9143芯片的数据串口实现
 */
public class Ch9143SerialPort extends BaseSerialPort implements UsbSerialDriver {

    private ChipInfo chipInfo;
    private SerialStatusListener listener;
    private HashMap<Integer, Byte> statusCache;

    public Ch9143SerialPort() {
        Logger.log("CH9143 serial port created!");
        statusCache = new HashMap<>();
    }

    @Override
    public ByteBuffer toByteBuffer(byte[] buffer, int receiveSize) {
        // Wraps without copying, with position 0 and limit receiveSize. A receiveSize that is
        // negative or larger than buffer.length throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(buffer, 0, receiveSize);
    }

    @Override
    public int readData(UsbDeviceConnection connection, int interfaceIndex, byte[] buffer, int offset, int length) throws UsbDriverException {
        // getChipInformation does not store its result. Only setChipInformation fills this field.
        if (chipInfo == null) {
            throw new UsbDriverException("this chip information is null,invoker method getChipInformation firstly?");
        }

        return ChipReader.read(connection, chipInfo, interfaceIndex, buffer, offset, length);
    }

    @Override
    public ChipInfo getChipInformation(UsbDevice usbDevice, ChipType chipType) {
        // Returns a new ChipInfo and leaves this port's fields unchanged.
        return PortFactory.buildPort(usbDevice, chipType);
    }

    @Override
    public boolean isDeviceSupported(UsbDeviceConnection connection, UsbDevice usbDevice) {
        return true;
    }

    @Override
    public boolean setDtr(UsbDeviceConnection connection, UsbDevice usbDevice, int interfaceIndex, boolean value) {
        return ControlRequests.sendDtr(connection, usbDevice, interfaceIndex, value);
    }

    @Override
    public boolean setRts(UsbDeviceConnection connection, UsbDevice usbDevice, int interfaceIndex, boolean value) {
        return ControlRequests.sendRts(connection, usbDevice, interfaceIndex, value);
    }

    @Override
    public void setChipInformation(ChipInfo chipInfo) {
        this.chipInfo = chipInfo;
        // A null argument throws here, after the field has already been overwritten with null.
        initPorts(chipInfo.getPortCount());
    }

    @Override
    public boolean usesHighSpeedMode() {
        return false;
    }

    @Override
    public void handleStatus(UsbDeviceConnection connection, int interfaceIndex, byte[] cmd, int receiveSize) {
    }

    @Override
    public boolean setLineParams(UsbDeviceConnection connection, UsbDevice usbDevice, int interfaceIndex, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) {
        // Unlike readData, this logs and returns false instead of throwing.
        if (chipInfo == null) {
            Logger.log("this chip information is null,invoker method getChipInformation firstly?");
            return false;
        }
        return LineCodingHelper.configure(connection, usbDevice, interfaceIndex, baudRate, dataBits, stopBits, parity, flowControl, chipInfo);
    }

    @Override
    public void setListener(SerialStatusListener listener) {
        this.listener = listener;
    }
}
