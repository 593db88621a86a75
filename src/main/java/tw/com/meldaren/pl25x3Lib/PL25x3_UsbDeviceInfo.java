/*
 * Holds the state of one port of a USB serial device: the Android device and connection, the
 * claimed interfaces and endpoints, configuration flags and the cached modem line values. Setters
 * fill the fields in as the device is opened, and reset releases the interfaces, closes the
 * connection and restores the defaults; the constructor calls reset too. The port number picks the
 * register base and period through fixed four-way tables, and isConfigured reports whether the
 * device and both data endpoints have been set.
 */
package tw.com.meldaren.pl25x3Lib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

class PL25x3_UsbDeviceInfo {

  /**
   * All possible control lines of MODEM
   */
  public static enum MODEMCtrlPin {
    /**
     * Selects the output line pair, stored as a full int in dtrRtsValue.
     */
    MODEM_DTRRTS,
    /**
     * Selects the input line group, stored as a single byte in dsrCtsDcdRiValue.
     */
    MODEM_DSRCTSDCDRI
  }

  // Per-port base values, selected by port number
  private static final int REG_BASE_0 = 0xc005;
  private static final int REG_BASE_1 = 0xd005;
  private static final int REG_BASE_2 = 0xe005;
  private static final int REG_BASE_3 = 0xf005;

  /**
   * Period for each port number; each step adds 64, so 125, 189, 253, 317 for ports 0 to 3.
   */
  private static final int PERIOD_0 = 125;
  private static final int PERIOD_1 = 189;
  private static final int PERIOD_2 = 253;
  private static final int PERIOD_3 = 317;

  private UsbDevice device;
  private UsbDeviceConnection connection;
  private UsbInterface primaryInterface;
  private UsbInterface secondaryInterface;
  private UsbEndpoint inEndpoint;
  private UsbEndpoint outEndpoint;
  private UsbEndpoint interruptEndpoint;
  private boolean pretend;
  private String deviceType;
  private String devicePath;
  private String comPortName;
  private int type;
  private boolean rs485;
  private boolean eeprom;
  private boolean status;
  private boolean xonXoffMode;
  private int portNumber;
  private int dtrRtsValue;
  private byte dsrCtsDcdRiValue;
  private int bcdDevice;
  private int baseValue;
  private boolean open;

  /**
   * Calling reset here gives a new object the same defaults as a reset one, such as status true
   * and portNumber 0.
   */
  PL25x3_UsbDeviceInfo() {
    reset();
  }

  /**
   * Interfaces, endpoints, device and connection are cleared only when a connection exists.
   * bcdDevice and baseValue are never touched here, so they keep their last values across a reset.
   */
  void reset() {
    if (null != connection) {
      if (null != primaryInterface) {
        // When both fields point to the same interface, secondary is cleared first, so that
        // interface is released only once.
        if (primaryInterface == secondaryInterface) {
          secondaryInterface = null;
        }
        connection.releaseInterface(primaryInterface);
        primaryInterface = null;
      }
      if (null != secondaryInterface) {
        connection.releaseInterface(secondaryInterface);
        secondaryInterface = null;
      }
      inEndpoint = null;
      outEndpoint = null;
      interruptEndpoint = null;
      // The connection is closed only after every claimed interface has been released.
      connection.close();
      device = null;
      connection = null;
    }
    // These defaults are restored even when no connection was ever set.
    pretend = false;
    type = 0;
    rs485 = false;
    deviceType = "";
    devicePath = "";
    comPortName = "";
    eeprom = false;
    status = true;
    xonXoffMode = false;
    dtrRtsValue = 0;
    dsrCtsDcdRiValue = 0;
    portNumber = 0;
    open = false;
  }

  void setPortNumber(int number) {
    portNumber = number;
  }

  int getPortNumber() {
    return portNumber;
  }

  UsbDevice getDevice() {
    return device;
  }

  UsbInterface getPrimaryInterface() {
    return primaryInterface;
  }

  UsbInterface getSecondaryInterface() {
    return secondaryInterface;
  }

  void setPrimaryInterface(UsbInterface primaryInterface) {
    this.primaryInterface = primaryInterface;
  }

  void setSecondaryInterface(UsbInterface secondaryInterface) {
    this.secondaryInterface = secondaryInterface;
  }

  void setBcdDevice(int number) {
    bcdDevice = number;
  }

  int getBcdDevice() {
    return bcdDevice;
  }

  UsbEndpoint getEndpoint(boolean in) {
    return in ? inEndpoint : outEndpoint;
  }

  UsbEndpoint getInterruptEndpoint() {
    return interruptEndpoint;
  }

  String getDeviceType() {
    return deviceType;
  }

  String getDevicePath() {
    return devicePath;
  }

  String getComPortName() {
    return comPortName;
  }

  UsbDeviceConnection getConnection() {
    return connection;
  }

  int getType() {
    return type;
  }

  boolean isPretend() {
    return pretend;
  }

  boolean isRs485() {
    return rs485;
  }

  boolean isEeprom() {
    return eeprom;
  }

  boolean isStatus() {
    return status;
  }

  boolean isXonXoffMode() {
    return xonXoffMode;
  }

  /**
   * Returns -1 for a null pin. The byte value is sign-extended, so a stored 0x80 comes back as
   * -128.
   */
  int getModemPin(MODEMCtrlPin pin) {
    int ret = -1;
    if (MODEMCtrlPin.MODEM_DTRRTS == pin) {
      ret = dtrRtsValue;
    } else if (MODEMCtrlPin.MODEM_DSRCTSDCDRI == pin) {
      ret = dsrCtsDcdRiValue;
    }
    return ret;
  }

  /**
   * Ready means a device and both the in and out endpoints are set. The interrupt endpoint and the
   * connection are not checked.
   */
  boolean isConfigured() {
    return null != device && null != inEndpoint && null != outEndpoint;
  }

  /**
   * The pretend flag is always set together with the type name.
   */
  void setDeviceType(String name, boolean pretend) {
    deviceType = name;
    this.pretend = pretend;
  }

  void setDevicePath(String path) {
    devicePath = path;
  }

  void setComPortName(String name) {
    comPortName = name;
  }

  void setDeviceAndConnection(UsbDevice device, UsbDeviceConnection connection) {
    this.device = device;
    this.connection = connection;
  }

  void setEndpoint(UsbEndpoint endpoint, boolean in) {
    if (in)
      inEndpoint = endpoint;
    else
      outEndpoint = endpoint;
  }

  void setInterruptEndpoint(UsbEndpoint interruptEndpoint) {
    this.interruptEndpoint = interruptEndpoint;
  }

  void setType(int type) {
    this.type = type;
  }

  void setRs485(boolean rs485) {
    this.rs485 = rs485;
  }

  void setEeprom(boolean eeprom) {
    this.eeprom = eeprom;
  }

  void setStatus(boolean status) {
    this.status = status;
  }

  void setXonXoffMode(boolean xonXoffMode) {
    this.xonXoffMode = xonXoffMode;
  }

  /**
   * Only the low 8 bits are kept for the input group: data 0x1FF is stored as (byte) 0xFF and read
   * back as -1. A null pin changes nothing.
   */
  void setModemPin(MODEMCtrlPin modemCtrlPin, int data) {
    if (MODEMCtrlPin.MODEM_DTRRTS == modemCtrlPin)
      this.dtrRtsValue = data;
    else if (MODEMCtrlPin.MODEM_DSRCTSDCDRI == modemCtrlPin)
      this.dsrCtsDcdRiValue = (byte) (data & 0xff);
  }

  /**
   * A port number outside 0 to 3 leaves baseValue at its previous value.
   */
  void updateBaseValue() {
    switch (portNumber) {
      case 0:
        baseValue = REG_BASE_0;
        break;
      case 1:
        baseValue = REG_BASE_1;
        break;
      case 2:
        baseValue = REG_BASE_2;
        break;
      case 3:
        baseValue = REG_BASE_3;
        break;
    }
  }

  /**
   * Computed from portNumber on each call and falls back to REG_BASE_0 for any other number, so
   * port 5 gives 0xc005.
   */
  int getBaseValue() {
    int ret = REG_BASE_0;
    switch (portNumber) {
      case 0:
        ret = REG_BASE_0;
        break;
      case 1:
        ret = REG_BASE_1;
        break;
      case 2:
        ret = REG_BASE_2;
        break;
      case 3:
        ret = REG_BASE_3;
        break;
    }
    return ret;
  }

  /**
   * Uses the same fallback, so port 2 gives 253 and port 7 gives 125.
   */
  int getPeriod() {
    int ret = PERIOD_0;
    switch (portNumber) {
      case 0:
        ret = PERIOD_0;
        break;
      case 1:
        ret = PERIOD_1;
        break;
      case 2:
        ret = PERIOD_2;
        break;
      case 3:
        ret = PERIOD_3;
        break;
    }
    return ret;
  }

  /**
   * Only records the flag and opens nothing. reset clears it back to false.
   */
  void setOpen(boolean open) {
    this.open = open;
  }

  boolean isOpen() {
    return open;
  }
}
