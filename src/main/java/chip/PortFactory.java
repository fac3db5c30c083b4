/*
 * Builds a ChipInfo that records which USB interfaces and endpoints a detected chip uses for
 * serial traffic, grouping each port's interrupt endpoint with its bulk in and out endpoints.
 * buildPort dispatches on the ChipType. CH341 gets a single group built from interface 0 alone.
 * CH347T and all other types pair interfaces by id, with the even id supplying the interrupt
 * endpoint and the odd id the bulk endpoints. Each builder returns null as soon as any group
 * reports itself incomplete through isComplete, so callers get either a fully filled ChipInfo or
 * nothing.
 */
package chip;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

import model.ChipInfo;
import log.Logger;

public class PortFactory {

    /**
     * 构建CH341端口
     */
    public static ChipInfo buildCh341Port(UsbDevice device) {

        // Only interface 0 is examined, and both its interrupt and its bulk endpoints go into the
        // single group with index 0; any other interface on the device is ignored.
        int interfaceCount = 1;
        ArrayList<ChipInfo.InterfaceGroup> interfaceGroups = new ArrayList<ChipInfo.InterfaceGroup>();
        interfaceGroups.add(new ChipInfo.InterfaceGroup(0));


        for (int i = 0; i < interfaceCount; ++i) {
            UsbInterface usbIf = device.getInterface(i);
            final int epCount = usbIf.getEndpointCount();

            ChipInfo.InterfaceGroup interfaceGroup = interfaceGroups.get(0);

            // When an interface has several endpoints of the same type and direction, the later
            // one overwrites the earlier one in the group.
            for (int j = 0; j < epCount; ++j) {
                UsbEndpoint ep = usbIf.getEndpoint(j);
                // The interface is recorded for any interrupt endpoint, but only an IN endpoint is
                // stored as the interrupt endpoint; an interrupt OUT endpoint is skipped.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    interfaceGroup.setInterruptInterface(usbIf);
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        interfaceGroup.setInterruptEndpoint(ep);
                    }
                } else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    interfaceGroup.setBulkInterface(usbIf);
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        interfaceGroup.setBulkInEndpoint(ep);
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        interfaceGroup.setBulkOutEndpoint(ep);
                    }
                }
            }
        }

        for (ChipInfo.InterfaceGroup ig : interfaceGroups) {
            if (!ig.isComplete()) {
                return null;
            }
        }
        ChipInfo info = new ChipInfo();
        info.setDevice(device);
        info.setInterfaceGroups(interfaceGroups);

        return info;
    }

    /**
     * 构建端口
     */
    public static ChipInfo buildPort(UsbDevice device, ChipType deviceType) {

        // CH341 and CH347T have their own layouts; every other type goes through the generic
        // pairing below, which requires an even interface count.
        if (deviceType == ChipType.CHIP_CH341) {
            return buildCh341Port(device);
        }
        if (deviceType == ChipType.CHIP_CH347T) {
            return buildCh347Port(device);
        }

        int interfaceCount = 0;
        ArrayList<ChipInfo.InterfaceGroup> interfaceGroups = new ArrayList<>();

        interfaceCount = device.getInterfaceCount();
        // Each port needs one interrupt interface and one bulk interface, so an odd count cannot
        // be split into pairs and the device is rejected.
        if (interfaceCount % 2 != 0) {
            Logger.log("interfaceCount % 2 !=0");
            return null;
        }

        Logger.log("interface count:" + interfaceCount);
        for (int i = 0; i < interfaceCount / 2; i++) {
            interfaceGroups.add(new ChipInfo.InterfaceGroup(i));
        }

        for (int i = 0; i < interfaceCount; ++i) {
            UsbInterface usbIf = device.getInterface(i);
            final int epCount = usbIf.getEndpointCount();

            int interfaceId = usbIf.getId();
            // For example, with four interfaces, ids 0 and 1 form group 0 and ids 2 and 3 form
            // group 1; id 3 gives group 3 / 2 = 1 and subInterface 1, so its bulk endpoints fill
            // group 1. Interface ids must stay below the interface count, otherwise get throws
            // IndexOutOfBoundsException.
            int group = interfaceId / 2;
            int subInterface = interfaceId % 2;
            ChipInfo.InterfaceGroup interfaceGroup = interfaceGroups.get(group);

            // Even ids contribute only interrupt endpoints and odd ids only bulk endpoints; a bulk
            // endpoint on an even id or an interrupt endpoint on an odd id is skipped.
            if (subInterface == 0) {
                for (int j = 0; j < epCount; ++j) {
                    UsbEndpoint ep = usbIf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        interfaceGroup.setInterruptInterface(usbIf);
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            interfaceGroup.setInterruptEndpoint(ep);
                        }
                    }
                }
            } else {
                for (int j = 0; j < epCount; ++j) {
                    UsbEndpoint ep = usbIf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        interfaceGroup.setBulkInterface(usbIf);
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            interfaceGroup.setBulkInEndpoint(ep);
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            interfaceGroup.setBulkOutEndpoint(ep);
                        }
                    }
                }
            }
        }

        for (ChipInfo.InterfaceGroup ig : interfaceGroups) {
            if (!ig.isComplete()) {
                return null;
            }
        }
        ChipInfo info = new ChipInfo();
        info.setDevice(device);
        info.setInterfaceGroups(interfaceGroups);

        return info;
    }

    public static ChipInfo buildCh347Port(UsbDevice device) {
        int interfaceCount = 0;
        ArrayList<ChipInfo.InterfaceGroup> interfaceGroups = new ArrayList<>();
        // Unlike buildPort there is no parity check here: integer division drops an odd last
        // interface, so five interfaces give two groups and only indices 0 to 3 are scanned.
        interfaceCount = device.getInterfaceCount() / 2;
        for (int i = 0; i < interfaceCount; i++) {
            interfaceGroups.add(new ChipInfo.InterfaceGroup(i));
        }

        for (int i = 0; i < interfaceCount * 2; ++i) {
            UsbInterface usbIf = device.getInterface(i);
            final int epCount = usbIf.getEndpointCount();

            int interfaceId = usbIf.getId();
            int group = interfaceId / 2;
            int subInterface = interfaceId % 2;
            ChipInfo.InterfaceGroup interfaceGroup = interfaceGroups.get(group);

            if (subInterface == 0) {
                for (int j = 0; j < epCount; ++j) {
                    UsbEndpoint ep = usbIf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        interfaceGroup.setInterruptInterface(usbIf);
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            interfaceGroup.setInterruptEndpoint(ep);
                        }
                    }
                }
            } else {
                for (int j = 0; j < epCount; ++j) {
                    UsbEndpoint ep = usbIf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        interfaceGroup.setBulkInterface(usbIf);
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            interfaceGroup.setBulkInEndpoint(ep);
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            interfaceGroup.setBulkOutEndpoint(ep);
                        }
                    }
                }
            }
        }

        for (ChipInfo.InterfaceGroup ig : interfaceGroups) {
            if (!ig.isComplete()) {
                return null;
            }
        }
        ChipInfo info = new ChipInfo();
        info.setDevice(device);
        info.setInterfaceGroups(interfaceGroups);

        return info;
    }
}
