/*
 * Tests how PortFactory.buildPort turns a simulated device's interfaces into a ChipInfo for a
 * given chip type. CH341 maps its single interface to one port, other chip types get one port per
 * control/data interface pair, and incomplete layouts give null.
 */
package chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.ChipInfo;
import usbchip.LoopbackChip;

@RunWith(RobolectricTestRunner.class)
public class PortFactoryTest {

    @Test
    public void ch341LayoutIsOnePortOnOneInterface() {
        UsbDevice device = LoopbackChip.device(6790, 29987, LoopbackChip.singleInterface());
        ChipInfo info = PortFactory.buildPort(device, ChipType.CHIP_CH341);
        assertEquals(1, info.getPortCount());
        assertEquals(device, info.getUsbDevice());
        // The CH341 layout reports a buffer size of 32.
        assertEquals(32, info.getBufferSize());
    }

    @Test
    public void interfacePairsMakeOnePortEach() {
        // Two control/data pairs give two ports, with the pairs in interface order.
        UsbDevice device = LoopbackChip.device(6790, 21978, LoopbackChip.controlInterface(0, 0), LoopbackChip.dataInterface(1, 0),
                LoopbackChip.controlInterface(2, 1), LoopbackChip.dataInterface(3, 1));
        ChipInfo info = PortFactory.buildPort(device, ChipType.CHIP_CH342F);
        assertEquals(2, info.getPortCount());
        // Port index 1 is the second pair, so its interrupt interface is the control interface
        // with id 2.
        assertEquals(4, info.getInterfaceGroup(1).getBulkOutEndpoint().getEndpointNumber());
        assertEquals(2, info.getInterfaceGroup(1).getInterruptInterface().getId());
    }

    @Test
    public void ch347LayoutIsReadInPairs() {
        // The CH347T layout is read in pairs too, so one pair gives one port.
        UsbDevice device = LoopbackChip.device(6790, 21981, LoopbackChip.controlInterface(0, 0), LoopbackChip.dataInterface(1, 0));
        assertEquals(1, PortFactory.buildPort(device, ChipType.CHIP_CH347T).getPortCount());
    }

    @Test
    public void oddInterfaceCountOrMissingEndpointGivesNull() {
        // Three interfaces leave the last control interface without a partner, so no ChipInfo is
        // built.
        UsbDevice odd = LoopbackChip.device(6790, 21972, LoopbackChip.controlInterface(0, 0), LoopbackChip.dataInterface(1, 0),
                LoopbackChip.controlInterface(2, 1));
        assertNull(PortFactory.buildPort(odd, ChipType.CHIP_CH9102F));
        // Two control interfaces provide no bulk endpoints, which also gives null.
        UsbDevice noBulk = LoopbackChip.device(6790, 21972, LoopbackChip.controlInterface(0, 0), LoopbackChip.controlInterface(1, 0));
        assertNull(PortFactory.buildPort(noBulk, ChipType.CHIP_CH9102F));
        // CH341 with only a control interface lacks the data interface it needs.
        UsbDevice noData = LoopbackChip.device(6790, 29987, LoopbackChip.controlInterface(0, 0));
        assertNull(PortFactory.buildPort(noData, ChipType.CHIP_CH341));
    }
}
