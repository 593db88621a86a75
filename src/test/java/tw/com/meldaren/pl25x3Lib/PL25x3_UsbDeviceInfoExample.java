/*
 * Builds a fake USB device in Robolectric with one vendor-specific interface holding an interrupt
 * IN, a bulk OUT and a bulk IN endpoint. It opens and claims the device through the shadowed
 * UsbManager, fills a PL25x3_UsbDeviceInfo for port 2 and prints what that object derives. The
 * device, the connection and both bulk endpoints must be set before isConfigured reports true. The
 * reset at the end releases the claimed interface, closes the connection and restores every
 * default.
 */
package tw.com.meldaren.pl25x3Lib;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tw.com.meldaren.pl25x3Lib.PL25x3_UsbDeviceInfo.MODEMCtrlPin;

/**
 * The library's example: a driver's part for one adapter on port 2, on the USB host that
 * Robolectric stands in for. Run it with mvn -q test -Dtest=PL25x3_UsbDeviceInfoExample
 */
@RunWith(RobolectricTestRunner.class)
public class PL25x3_UsbDeviceInfoExample {

  @Test
  public void run() {
    UsbEndpoint interrupt = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1);
    UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbEndpoint in = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    intf.setEndpoints(new UsbEndpoint[] {interrupt, out, in});
    // The interface claimed below exists only inside this single configuration.
    UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
    config.setInterfaces(new UsbInterface[] {intf});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
        null, null, "3.0", new UsbConfiguration[] {config}, null, false, false, false, false, false)
        .build(new IUsbSerialReader.Default());

    UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    // The true grants the added device permission, ahead of the openDevice call.
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    UsbDeviceConnection connection = usbManager.openDevice(device);
    connection.claimInterface(intf, true);

    PL25x3_UsbDeviceInfo info = new PL25x3_UsbDeviceInfo();
    info.setPortNumber(2);
    info.setDeviceAndConnection(device, connection);
    info.setPrimaryInterface(intf);
    // The same interface fills both slots; the tests show that reset then releases it only once.
    info.setSecondaryInterface(intf);
    info.setEndpoint(in, true);
    info.setEndpoint(out, false);
    info.setInterruptEndpoint(interrupt);
    info.setDeviceType("PL25x3", false);
    info.setDevicePath(device.getDeviceName());
    info.setComPortName("COM3");
    info.setBcdDevice(0x0300);
    info.setModemPin(MODEMCtrlPin.MODEM_DTRRTS, 3);
    // The tests show this pin keeps only a signed low byte, so 0x1FF prints as -1, while DTR/RTS
    // prints 3.
    info.setModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI, 0x1FF);

    System.out.println("configured: " + info.isConfigured());
    // Port 2 prints base e005 and period 253, since each port adds 0x1000 to 0xc005 and 64 to 125.
    System.out.println("register base: 0x" + Integer.toHexString(info.getBaseValue())
        + ", poll period: " + info.getPeriod());
    System.out.println("DTR/RTS: " + info.getModemPin(MODEMCtrlPin.MODEM_DTRRTS)
        + ", DSR/CTS/DCD/RI: " + info.getModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI));
    // After reset the output is configured false, status true and open false, the same as a fresh
    // instance.
    info.reset();
    System.out.println("after reset: configured: " + info.isConfigured() + ", status: "
        + info.isStatus() + ", open: " + info.isOpen());
  }
}
