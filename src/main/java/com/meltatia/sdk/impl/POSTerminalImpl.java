/*
 * Resolves device names to implementation classes and loads them by reflection at run time, so
 * callers get Device and DeviceSpec objects from name strings alone. Two static maps, filled once
 * in the static initializer and only read afterwards, give the class names: getDevice calls a
 * static getInstance on the loaded class, and getDeviceSpec constructs the spec class directly.
 * listDevices and isDeviceExist work from their own hard-coded arrays, not from the maps, so the
 * names reported as present and the names that can be loaded differ. Any lookup or loading failure
 * ends in a null return and a debug log.
 */
package com.meltatia.sdk.impl;

import android.content.Context;

import com.meltatia.Device;
import com.meltatia.DeviceSpec;
import com.meltatia.POSTerminal;
import com.meltatia.TerminalSpec;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.SystemUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance fields of its own. All state is the two static maps and the androidContext
 * inherited from POSTerminal.
 */
public class POSTerminalImpl extends POSTerminal {
	
	private static final String TAG = POSTerminal.class.getSimpleName();
	
	/**
	 * Only the initial capacity. HashMap resizes as entries are added, so the maps hold more than
	 * this many keys.
	 */
	private static final int DEVICES_MAP_DEFAULT_SIZE = 12;
	
	/**
	 * Maps a device name to the fully qualified name of a class that must offer a public static
	 * getInstance(), and getInstance(int) for the logical-ID overload. It holds 30 keys, 15
	 * devices under each prefix.
	 */
	private static final Map<String, String> devicesMap = new HashMap<String, String>(DEVICES_MAP_DEFAULT_SIZE);
	/**
	 * Holds 26 keys, 13 devices under each prefix. There is no signature or advancepinpad entry,
	 * so getDeviceSpec returns null for those names.
	 */
	private static final Map<String, String> deviceSpecsMap = new HashMap<String, String>(DEVICES_MAP_DEFAULT_SIZE);
	
	static {
		// Each device is registered under both a "meltatia." and a "com.meltatia." key, so callers
		// may use either prefix.
		devicesMap.put("meltatia.device.cashdrawer", 
				"com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceImpl");
		devicesMap.put("meltatia.device.hsm", 
				"com.meltatia.sdk.hsm.impl.HSMDeviceImpl");
		devicesMap.put("meltatia.device.led", 
				"com.meltatia.sdk.led.impl.LEDDeviceImpl");
		devicesMap.put("meltatia.device.msr", 
				"com.meltatia.sdk.msr.impl.MSRDeviceImpl");
		devicesMap.put("meltatia.device.pinpad", 
				"com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl");
		devicesMap.put("meltatia.device.printer", 
				"com.meltatia.sdk.printer.impl.PrinterDeviceImpl");
		devicesMap.put("meltatia.device.rfcardreader", 
				"com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl");
		devicesMap.put("meltatia.device.secondarydisplay", 
				"com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceImpl");
		devicesMap.put("meltatia.device.serialport", 
				"com.meltatia.sdk.serialport.impl.SerialPortDeviceImpl");
		devicesMap.put("meltatia.device.serialportext", 
		"com.meltatia.sdk.serialportext.impl.SerialPortExtDeviceImpl");
		devicesMap.put("meltatia.device.smartcardreader", 
				"com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl");
		devicesMap.put("meltatia.device.fingerprint",
				"com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl");
		devicesMap.put("meltatia.device.signature",
				"com.meltatia.sdk.signature.impl.SignatureDeviceImpl");
		devicesMap.put("meltatia.device.advancepinpad",
				"com.meltatia.sdk.advancepinpad.impl.AdvancePINPadDeviceImpl");
		
		// The usbext key maps to a class under the sdk.usb package, so the key suffix and the
		// package name do not match.
		devicesMap.put("meltatia.device.usbext",
				"com.meltatia.sdk.usb.impl.USBExtSwitchDeviceImpl");
				
		devicesMap.put("com.meltatia.device.cashdrawer", 
				"com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceImpl");
		devicesMap.put("com.meltatia.device.hsm", 
				"com.meltatia.sdk.hsm.impl.HSMDeviceImpl");
		devicesMap.put("com.meltatia.device.led", 
				"com.meltatia.sdk.led.impl.LEDDeviceImpl");
		devicesMap.put("com.meltatia.device.msr", 
				"com.meltatia.sdk.msr.impl.MSRDeviceImpl");
		devicesMap.put("com.meltatia.device.pinpad", 
				"com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl");
		devicesMap.put("com.meltatia.device.printer", 
				"com.meltatia.sdk.printer.impl.PrinterDeviceImpl");
		devicesMap.put("com.meltatia.device.rfcardreader", 
				"com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl");
		devicesMap.put("com.meltatia.device.secondarydisplay", 
				"com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceImpl");
		devicesMap.put("com.meltatia.device.serialport", 
				"com.meltatia.sdk.serialport.impl.SerialPortDeviceImpl");
		devicesMap.put("com.meltatia.device.serialportext", 
        "com.meltatia.sdk.serialportext.impl.SerialPortExtDeviceImpl");
		devicesMap.put("com.meltatia.device.smartcardreader", 
				"com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl");
		devicesMap.put("com.meltatia.device.fingerprint",
				"com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl");
		devicesMap.put("com.meltatia.device.signature",
				"com.meltatia.sdk.signature.impl.SignatureDeviceImpl");
		devicesMap.put("com.meltatia.device.advancepinpad",
				"com.meltatia.sdk.advancepinpad.impl.AdvancePINPadDeviceImpl");
				devicesMap.put("com.meltatia.device.usbext",
				"com.meltatia.sdk.usb.impl.USBExtSwitchDeviceImpl");

	   // Spec classes are created with their no-argument constructor, not through getInstance, so
	   // every class listed here needs an accessible one.
	   deviceSpecsMap.put("meltatia.device.cashdrawer", "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.usbext", "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.pinpad", "com.meltatia.sdk.pinpad.impl.PINPadDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.printer", "com.meltatia.sdk.printer.impl.PrinterDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.rfcardreader", "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.secondarydisplay", "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.serialport", "com.meltatia.sdk.serialport.impl.SerialPortDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.serialportext", "com.meltatia.sdk.serialportext.impl.SerialPortExtDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.smartcardreader", "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceSpecImpl");
	   deviceSpecsMap.put("meltatia.device.fingerprint", "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceSpecImpl");

	   deviceSpecsMap.put("com.meltatia.device.cashdrawer", "com.meltatia.sdk.cashdrawer.impl.CashDrawerDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.hsm", "com.meltatia.sdk.hsm.impl.HSMDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.led", "com.meltatia.sdk.led.impl.LEDDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.msr", "com.meltatia.sdk.msr.impl.MSRDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.pinpad", "com.meltatia.sdk.pinpad.impl.PINPadDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.printer", "com.meltatia.sdk.printer.impl.PrinterDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.rfcardreader", "com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.secondarydisplay", "com.meltatia.sdk.secondarydisplay.impl.SecondaryDisplayDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.serialport", "com.meltatia.sdk.serialport.impl.SerialPortDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.serialportext", "com.meltatia.sdk.serialportext.impl.SerialPortExtDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.smartcardreader", "com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.fingerprint", "com.meltatia.sdk.fingerprint.impl.FingerprintDeviceSpecImpl");
	   deviceSpecsMap.put("com.meltatia.device.usbext", "com.meltatia.sdk.usb.impl.USBExtSwitchDeviceSpecImpl");

	}
	

	@Override
	public TerminalSpec getTerminalSpec() {
		Debug.debug("<<<<< POSTerminalImpl getTerminalSpec");
		// Builds a new TerminalSpecImpl on each call from the static androidContext inherited from
		// POSTerminal. Nothing is cached.
		TerminalSpec spec = new TerminalSpecImpl(androidContext);
		Debug.debug(" POSTerminalImpl getTerminalSpec" + ">>>>>");
		return spec;
	}

	@Override
	public String[] listDevices() {
		// The list includes idcardreader, which has no devicesMap entry, so getDevice returns null
		// for it. It omits signature and advancepinpad, which getDevice can still load, so
		// isDeviceExist reports false for those names.
		Debug.debug("<<<<< POSTerminalImpl listDevices");
		// A new array is built on every call, so callers can change it without affecting later
		// calls. Only "meltatia." names are listed. The "com.meltatia." forms are accepted only by
		// isDeviceExist.
		String[] devices = { "meltatia.device.cashdrawer", 
							 "meltatia.device.hsm", 
							 "meltatia.device.idcardreader", 
							 "meltatia.device.led",
							 "meltatia.device.msr", 
							 "meltatia.device.pinpad", 
							 "meltatia.device.printer", 
							 "meltatia.device.rfcardreader", 
							 "meltatia.device.secondarydisplay",
							 "meltatia.device.serialport", 
							 "meltatia.device.serialportext",
							 "meltatia.device.smartcardreader",
							 "meltatia.device.fingerprint",
							 "meltatia.device.usbext"
		};
		
		Debug.debug(" POSTerminalImpl listDevices" + ">>>>>");
		return devices;
	}

	@Override
	public boolean isDeviceExist(String deviceName) {
		Debug.debug("<<<<< POSTerminalImpl isDeviceExist");
		// Stays false for a name found in neither array, unless the MSR rule below sets it.
		boolean hasExist = false;

		// deviceName must be non-null, since calling equals on null throws NullPointerException.
		// Matching is exact and case-sensitive, so "Meltatia.device.msr" is not found.
		String[] devices = this.listDevices();
		for (String device : devices) {
			if (deviceName.equals(device)) {
				hasExist = true;
				break;
			}
		}
		
		// Mirrors listDevices with the "com." prefix. This loop runs even when the first one
		// already matched, but it can only set hasExist to true, so the order of the two loops
		// does not change the result.
		String[] wangdevices = { 
							"com.meltatia.device.cashdrawer", 
							 "com.meltatia.device.hsm", 
						   "com.meltatia.device.idcardreader", 
							 "com.meltatia.device.led",
							 "com.meltatia.device.msr", 
							 "com.meltatia.device.pinpad", 
							 "com.meltatia.device.printer", 
							 "com.meltatia.device.rfcardreader", 
							 "com.meltatia.device.secondarydisplay",
							 "com.meltatia.device.serialport", 
							 "com.meltatia.device.serialportext",
							 "com.meltatia.device.smartcardreader",
							 "com.meltatia.device.fingerprint",
							 "com.meltatia.device.usbext"						 
		};
		
		for (String wangdevice : wangdevices) {
			if (deviceName.equals(wangdevice)) {
				hasExist = true;
				break;
			}
		}
		
		
		// The MSR is reported as present unless the hardware property marks it as "none"
		if("meltatia.device.msr".equals(deviceName) || "com.meltatia.device.msr".equals(deviceName)){
			// Runs after both loops, so it overrides them for either MSR name. For example, a
			// property value of "none" gives false, while null, "", or "0" give true.
			String str = SystemUtil.getProperty("persist.wp.hw.msr");
			if (str == null || !(str.equals("none"))) {
				hasExist = true;
			} else {
				hasExist = false;
			}
		}

		Debug.debug(" POSTerminalImpl isDeviceExist" + " deviceName = " + deviceName
				+ ", hasExist = " + hasExist + ">>>>>");
		return hasExist;
	}

	@Override
	public Device getDevice(String deviceName) {
        // Logged on every call of both getDevice overloads, before the name is looked up.
        Debug.debug("MeltaTia SDK release version is " + "cloudpossdkV1.6.4.2");
		Debug.debug("<<<<< POSTerminalImpl getDevice" + deviceName);
		Device device = null;
		// An unregistered name, including null, makes HashMap.get return null. The reflection is
		// then skipped, and null is returned with no error logged.
		String className = devicesMap.get(deviceName);
		if (className != null) {
			try {
				Class<?> clazz = Class.forName(className);
				// getInstance must be public and take no arguments. The null receiver passed to
				// invoke works only because the method is static, and the result must be a Device
				// or the cast throws.
				Method method = clazz.getMethod("getInstance");
				device = (Device) method.invoke(null);
			} catch (Exception e) {
				// Any failure, such as a missing class, a missing method, an exception inside
				// getInstance, or a failed cast, is reduced to its message in the log. The caller
				// gets null, just as for an unknown name, and cannot tell the two apart.
				Debug.debug(e.getMessage());
			}
		}
		Debug.debug(" POSTerminalImpl getDevice" + ">>>>>");
		return device;
	}

	@Override
	public Device getDevice(String deviceName, int logicalID) {
        Debug.debug("MeltaTia SDK release version is " + "cloudpossdkV1.6.4.2");
		Debug.debug("<<<<< POSTerminalImpl getDevice = " + deviceName + ", " + " logicalID = " + logicalID);
		Device device = null;
		String className = devicesMap.get(deviceName);
		if (className != null) {
			try {
				Class<?> clazz = Class.forName(className);
				// int.class matches a primitive int parameter only. invoke boxes logicalID and
				// unboxes it for the call. A class with only the no-argument getInstance throws
				// NoSuchMethodException here, and the method returns null.
				Method method = clazz.getMethod("getInstance", int.class);
				device = (Device) method.invoke(null, logicalID);
			} catch (Exception e) {
				Debug.debug(e.getMessage());
			}
		}
		Debug.debug("POSTerminalImpl getDevice >>>>>");
		return device;
	}
	
	@Override
	public DeviceSpec getDeviceSpec(String deviceName) {
		Debug.debug("<<<<<POSTerminalImpl getDeviceSpec");
		DeviceSpec devicespec = null;
		String className = deviceSpecsMap.get(deviceName);
		if(className != null){
			try
			{
				Class<?> clazz = Class.forName(className);
			    // Class.newInstance builds a new spec object on every call, unlike getDevice,
			    // which leaves reuse to each class's getInstance.
			    devicespec = (DeviceSpec) clazz.newInstance();
			} catch (Exception e) {
				// As in getDevice, a load or construction failure is only logged, and null is
				// returned.
				Debug.debug(e.getMessage());
		    }
		}
	    Debug.debug(" POSTerminalImpl getDeviceSpec" + ">>>>>");
	    return devicespec;
	}
	
	/**
	 * Static accessor that gives code without a POSTerminalImpl instance the context inherited
	 * from POSTerminal. It returns whatever value the superclass currently holds.
	 */
	public static Context getAndoridContext(){
		return androidContext;
	}

}
