/*
 * Checks PL25x3_UsbDeviceInfo against Robolectric USB objects: its defaults, when it counts as
 * configured, how reset tears down a bound port, the per-port base and period, and how modem pins
 * store values. A RecordingConnection stands in for the connection and logs each release and the
 * close, so the tests can assert their exact order. Each test uses a fresh info field, so state
 * never carries over between tests.
 */
package tw.com.meldaren.pl25x3Lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tw.com.meldaren.pl25x3Lib.PL25x3_UsbDeviceInfo.MODEMCtrlPin;

@RunWith(RobolectricTestRunner.class)
public class PL25x3_UsbDeviceInfoTest {

  /**
   * Records each released interface and the close, in order.
   */
  private static class RecordingConnection extends UsbDeviceConnection {
    /**
     * Entries look like "release 0" or "close", appended in call order.
     */
    final List<String> calls = new ArrayList<>();

    RecordingConnection(UsbDevice device) {
      super(device);
    }

    @Override
    public boolean releaseInterface(UsbInterface intf) {
      calls.add("release " + intf.getId());
      return true;
    }

    @Override
    public void close() {
      calls.add("close");
    }
  }

  /**
   * No configurations are needed, because interfaces are handed to info directly in bind.
   */
  private final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
      0, 0, 0, null, null, "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
      .build(new IUsbSerialReader.Default());
  private final UsbEndpoint in = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
  private final UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
  private final UsbEndpoint interrupt = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1);
  private final PL25x3_UsbDeviceInfo info = new PL25x3_UsbDeviceInfo();

  /**
   * Status is the one flag that defaults to true. The strings default to empty, not null.
   */
  private static void assertDefaults(PL25x3_UsbDeviceInfo info) {
    assertTrue(info.isStatus());
    assertFalse(info.isPretend() || info.isRs485() || info.isEeprom() || info.isXonXoffMode()
        || info.isOpen());
    assertEquals(0, info.getType());
    assertEquals(0, info.getPortNumber());
    assertEquals(0, info.getModemPin(MODEMCtrlPin.MODEM_DTRRTS));
    assertEquals(0, info.getModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI));
    assertEquals("", info.getDeviceType());
    assertEquals("", info.getDevicePath());
    assertEquals("", info.getComPortName());
  }

  /**
   * Sets everything isConfigured looks at, plus the interrupt endpoint and both interface slots
   * that reset must release.
   */
  private void bind(UsbDeviceConnection connection, UsbInterface primary, UsbInterface secondary) {
    info.setDeviceAndConnection(device, connection);
    info.setPrimaryInterface(primary);
    info.setSecondaryInterface(secondary);
    info.setEndpoint(in, true);
    info.setEndpoint(out, false);
    info.setInterruptEndpoint(interrupt);
  }

  /**
   * Moves every field away from its default, including status to false, so that assertDefaults
   * after reset proves each field was cleared.
   */
  private void setAll() {
    // The true sets the pretend flag, as the next test confirms.
    info.setDeviceType("PL25x3", true);
    info.setType(2);
    info.setRs485(true);
    info.setEeprom(true);
    info.setStatus(false);
    info.setXonXoffMode(true);
    info.setPortNumber(3);
    info.setModemPin(MODEMCtrlPin.MODEM_DTRRTS, 3);
    info.setModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI, 0x30);
    info.setDevicePath("/dev/bus/usb/001/002");
    info.setComPortName("COM3");
    info.setOpen(true);
  }

  @Test
  public void newPortHasDefaults() {
    assertDefaults(new PL25x3_UsbDeviceInfo());
  }

  @Test
  public void resetWithoutConnectionRestoresDefaultsAndDeviceTypeFlagIsPretend() {
    setAll();
    assertEquals("PL25x3", info.getDeviceType());
    assertTrue(info.isPretend());
    info.setDeviceType("PL25x3", false);
    assertFalse(info.isPretend());
    info.reset();
    assertDefaults(info);
  }

  @Test
  public void boundPortIsConfiguredAndGivesItsEndpoints() {
    UsbInterface intf = new UsbInterface(0, 0, null, 0xff, 0, 0);
    bind(new RecordingConnection(device), intf, intf);
    assertTrue(info.isConfigured());
    assertSame(in, info.getEndpoint(true));
    assertSame(out, info.getEndpoint(false));
  }

  /**
   * Configured needs a device and both bulk endpoints. A null connection and a missing interrupt
   * endpoint still count.
   */
  @Test
  public void configuredNeedsDeviceInAndOutButNotInterrupt() {
    info.setEndpoint(in, true);
    info.setEndpoint(out, false);
    assertFalse(info.isConfigured());
    // Once the device is set, the two endpoints from above are enough.
    info.setDeviceAndConnection(device, null);
    assertTrue(info.isConfigured());
    info.setEndpoint(null, true);
    assertFalse(info.isConfigured());
    info.setEndpoint(in, true);
    info.setEndpoint(null, false);
    assertFalse(info.isConfigured());
  }

  @Test
  public void resetReleasesEachInterfaceOnceThenClosesAndDropsAll() {
    RecordingConnection connection = new RecordingConnection(device);
    bind(connection, new UsbInterface(0, 0, null, 0xff, 0, 0),
        new UsbInterface(1, 0, null, 0xff, 0, 0));
    setAll();
    info.reset();
    // Both distinct interfaces are released, primary first, and the close comes last.
    assertEquals(Arrays.asList("release 0", "release 1", "close"), connection.calls);
    assertNull(info.getDevice());
    assertNull(info.getConnection());
    assertNull(info.getPrimaryInterface());
    assertNull(info.getSecondaryInterface());
    assertNull(info.getEndpoint(true));
    assertNull(info.getEndpoint(false));
    assertNull(info.getInterruptEndpoint());
    assertDefaults(info);
  }

  @Test
  public void resetReleasesAnInterfaceInBothSlotsOnce() {
    RecordingConnection connection = new RecordingConnection(device);
    UsbInterface intf = new UsbInterface(0, 0, null, 0xff, 0, 0);
    bind(connection, intf, intf);
    info.reset();
    assertEquals(Arrays.asList("release 0", "close"), connection.calls);
    assertNull(info.getSecondaryInterface());
  }

  @Test
  public void eachPortHasItsBaseAndPeriod() {
    // Each port adds 0x1000 to the base and 64 to the period. For port 2 that is 0xc005 + 0x2000 =
    // 0xe005 and 125 + 128 = 253.
    int[][] expected = {{0xc005, 125}, {0xd005, 189}, {0xe005, 253}, {0xf005, 317}};
    for (int port = 0; port < expected.length; port++) {
      info.setPortNumber(port);
      assertEquals(expected[port][0], info.getBaseValue());
      assertEquals(expected[port][1], info.getPeriod());
    }
  }

  @Test
  public void otherPortNumbersGivePortZerosBaseAndPeriod() {
    // -1 and 4 are the nearest values outside 0 to 3, and both fall back to port 0.
    for (int port : new int[] {-1, 4}) {
      info.setPortNumber(port);
      assertEquals(0xc005, info.getBaseValue());
      assertEquals(125, info.getPeriod());
    }
  }

  @Test
  public void modemPinsKeepTheirValues() {
    // DTR/RTS keeps the whole int, while DSR/CTS/DCD/RI keeps a signed low byte: 0x1FF leaves
    // 0xFF, which reads as -1, and 0x80 reads as -128.
    info.setModemPin(MODEMCtrlPin.MODEM_DTRRTS, 0x12345);
    info.setModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI, 0x1FF);
    assertEquals(0x12345, info.getModemPin(MODEMCtrlPin.MODEM_DTRRTS));
    assertEquals(-1, info.getModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI));
    info.setModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI, 0x80);
    assertEquals(-128, info.getModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI));
  }

  @Test
  public void nullModemPinReadsMinusOneAndSetsNothing() {
    info.setModemPin(MODEMCtrlPin.MODEM_DTRRTS, 3);
    info.setModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI, 5);
    // A null pin is ignored on set and reads as -1 on get, and both stored pins stay unchanged.
    info.setModemPin(null, 7);
    assertEquals(-1, info.getModemPin(null));
    assertEquals(3, info.getModemPin(MODEMCtrlPin.MODEM_DTRRTS));
    assertEquals(5, info.getModemPin(MODEMCtrlPin.MODEM_DSRCTSDCDRI));
  }
}
