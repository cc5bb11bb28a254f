/*
 * Drives a PIN pad through the native PINPadInterface calls: it opens and closes the device, shows
 * text, loads master and user keys, encrypts, decrypts, computes MACs and collects PIN blocks.
 * Each public operation first runs the inherited state checks and validates its arguments,
 * converts SDK-level codes such as key type, algorithm or MAC flag into native codes, calls native
 * code, and passes any negative result to throwsExceptionByErrorResult. Key-dependent operations
 * call selectUserKey first, so the key the native layer uses is whichever key was selected last.
 * PIN entry runs through calculatePINBlockBody, either on the caller's thread in waitForPinBlock
 * or on a ListenForPINBlockThread in listenForPinBlock, and writes into the shared operationResult
 * field, which the isCancel flag can override. Opening also binds a separate PIN pad UI service
 * when its installed version is new enough, and close unbinds it.
 */
package com.meltatia.sdk.pinpad.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.jniinterface.PINPadInterface;
import com.meltatia.jniinterface.PinPadCallbackHandler;
import com.meltatia.jniinterface.SDKConstant;
import com.meltatia.pinpad.KeyInfo;
import com.meltatia.pinpad.PINPadDevice;
import com.meltatia.pinpad.PINPadOperationResult;
import com.meltatia.pinpad.extend.PINPadExtendDevice;
import com.meltatia.sdk.common.SystemProperties;
import com.meltatia.sdk.helper.TerminalHelper;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvert2;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.ErrorCode;
import com.meltatia.sdk.util.SystemUtil;
import com.brarovik.pinpadui.aidl.IPINPadUiExtApi;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 密码键盘(PinPad)模块设备类，提供密码键盘的基本输入、加密功能
 * 
 */
public class PINPadDeviceImpl extends AbstractDevice implements PINPadDevice,PINPadExtendDevice {
	/**
	 * The one shared instance, created lazily by getInstance; the constructor is protected, so
	 * callers outside the package and subclasses go through getInstance.
	 */
	private static PINPadDevice instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PINPadDevice getInstance() {
		if (instance == null) {
			instance = new PINPadDeviceImpl();
		}
		return instance;
	}

	protected PINPadDeviceImpl() {
		Debug.debug("<<<<< PINPadDeviceImpl  PINPadDeviceImpl");
		// Fills the inherited ERROR_HARD_INFOS table with message text for hardware error numbers
		// 17 to 21 and 32 to 46, using an anonymous SparseArray subclass whose instance
		// initializer performs the puts.
		ERROR_HARD_INFOS = new SparseArray<String>() {
			{
				put(17, "access denied");
				put(18, "wrong command id");
				put(19, "wrong package length");
				put(20, "user cancel");
				put(21, "wrong length of field");
				put(32, "no key in this sector");
				put(33, "out of range of pin length");
				put(34, "failed in authentication");
				put(35, "wrong length of key");
				put(36, "wrong check value of session key");
				put(37, "failed in writing flash");
				put(38, "failed in reading flash");
				put(39, "no key in this field");
				put(40, "input is out legal range");
				put(41, "failed in checking integrity");
				put(42, "failed in encrypting using aes key text");
				put(43, "failed in decrypting using aes key");
				put(44, "break rules about data sensitivity");
				put(45, "failed in the process of calculating mac");
				put(46, "data length is not aligned");
			}
		};
		Debug.debug(" PINPadDeviceImpl  PINPadDeviceImpl>>>>>");
	}

	/**
	 * Upper bounds on PIN length used by checkPINLength: 14 for device types 1 and 4, and 13 for
	 * every other type; MIN_LENGTH is the shared lower bound of 4.
	 */
	private static final int MAX_LENGTH_Q1 = 14;
	private static final int MAX_LENGTH_W1 = 13;
	/**
	 * Flag values passed to the native setPinLength to say whether the length being set is the
	 * maximum (1) or the minimum (0).
	 */
	private static final int MAX_FLAG = 1;
	private static final int MIN_LENGTH = 4;
	private static final int MIN_FLAG = 0;

	/**
	 * Entries have the form code/character and are separated by '#'. getCharSetInW1 parses them
	 * into a lookup table for single-byte display codes.
	 */
	private static final String PINPAD_SHOW_CHARSETS_W1 = "0x80/请#0x81/输#0x82/入#0x83/密#0x84/码#0x85/余#0x86/额#0x87/元#0x88/您#0x89/的#0x8A/再#0x8B/金#0x8C/银#0x8D/联#0x8E/广#0x8F/东#0x90/深#0x91/圳#0x92/欢#0x93/迎#0x94/光#0x95/临#0x96/天#0x97/虹#0x98/商#0x99/场#0x9A/阳#0x9B/江#0x9C/农#0x9D/信#0x9E/主#0x9F/钥#0xA0/号#0xA1/错#0xA2/手#0xA3/机#0xA4/确#0xA5/认#0xA6/账#0xA7/单#0xA8/小#0xA9/灵#0xAA/通#0xAB/固#0xAC/话#0xAD/电#0xAE/可#0xAF/用#0xB0/户#0xB1/总#0xB2/积#0xB3/分#0xB4/续#0xB5/费";

	private static final String CHAR_AND_STRING_SPLIT = "/";
	private static final String CHARSET_SPLIT = "#";

	/**
	 * Rebuilds the map on every call. It splits on '#' and then on '/', and Integer.decode accepts
	 * the "0x" prefix. byteValue keeps the low 8 bits, so codes above 0x7F become negative bytes;
	 * for example, 0x80 is 128, which becomes byte -128. The key is the one-character string.
	 */
	private Map<String, Byte> getCharSetInW1() {
		Map<String, Byte> charMap = new HashMap<String, Byte>();
		String[] splitedCharsets = PINPAD_SHOW_CHARSETS_W1.split(CHARSET_SPLIT);
		for (String splitedCharset : splitedCharsets) {
			String[] charAndString = splitedCharset.split(CHAR_AND_STRING_SPLIT);
			// 十六进制编码转换为Byte
			charMap.put(charAndString[1], Integer.decode(charAndString[0]).byteValue());
		}
		return charMap;
	}

	/**
	 * Compiles the pattern on every call and reports whether any character of str falls in U+4E00
	 * to U+9FA5. Callers here pass single-character strings.
	 */
	private boolean isChineseChar(String str) {
		Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
		Matcher m = p.matcher(str);
		return m.find();
	}
	
	/**
	 * Returns null for null input. On device type 0 each char becomes one byte: characters in the
	 * CJK range are looked up in the table, and others keep their low 8 bits, e.g. 'A' becomes
	 * 0x41. A CJK character missing from the table is an invalid argument (-7).
	 */
	private byte[] convert2ByteArray(String pText) throws DeviceException {
		byte[] text = null;
		if (pText != null) {
			// One output byte per char: the array length equals the string's char count, and the
			// device-type-0 path fills it index by index.
			text = new byte[pText.length()];
			// W1的1，2行显示文本特殊编码处理
			if (getDeviceType() == 0) {
				Map<String, Byte> charSets = getCharSetInW1();
				for (int i =0; i < pText.length(); i++) {
					if (isChineseChar(String.valueOf(pText.charAt(i)))) {
						Byte code = charSets.get(String.valueOf(pText.charAt(i)));
						if (code == null) {
							throw new DeviceException(-7);
						}
						text[i] = code;
					} else {
						// A char outside the CJK range keeps only its low 8 bits, so a char above
						// U+00FF loses its high byte; for example, U+0141 becomes 0x41.
						text[i] = (byte)pText.charAt(i);
					}
				}
			} else {
				// Other device types replace the array with the result of the inherited
				// string2ByteArray, so the length-sized buffer made above goes unused here.
				text = string2ByteArray(pText);
			}    
		}
		return text;
	}
	

	/**
	 * State for the UI service binding. The proxy and the binder are set asynchronously in
	 * onServiceConnected. The connection object is kept so that close can unbind it.
	 */
	private IPINPadUiExtApi ipinPadUiExtApiService;
	private IPINPadUiExtApiConnection ipinPadUiExtApiConnection;
	private IBinder iBinder;
	/**
	 * Raised by cancelRequest, read and lowered by calculatePINBlockBody after an entry finishes,
	 * and reset to false by a successful open.
	 */
	private boolean isCancel = false;

	@Override
	public void open() throws DeviceException {
		// Opens with the default id 0.
		open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<pinpad close");
		checkNotOpened();
		if (isWaiting) {
			cancelRequest();
		}
		isOpened = false;
		isRun = false;
		isWaiting = false;
		isSetGlobalGUIConfiguration = false;
		//pinpad ui解绑(close)
		if (ipinPadUiExtApiConnection != null) {
			try {
				// A RemoteException is only logged, so the unbind and the native close still run.
				// The service is null when close comes before the bind has connected.
				if (ipinPadUiExtApiService != null && ipinPadUiExtApiService.isOpened()) {
					ipinPadUiExtApiService.close();
				} else {
					Debug.debug("com.brarovik.pinpadui.server is not Opened");
				}
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
			// Both fields are cleared after unbinding, so the next open creates a fresh connection
			// rather than reusing one that has already been unbound.
			POSTerminalImpl.getAndoridContext().unbindService(ipinPadUiExtApiConnection);
			ipinPadUiExtApiService = null;
			ipinPadUiExtApiConnection = null;
		}
		int result = PINPadInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad close>>>>>");
	}

	@Override
	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<pinpad cancelRequest");
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		isCancel = true;
		Debug.debug("pinpad cancelRequest>>>>>");
	}

	@Override
	public synchronized void open(int id) throws DeviceException {
		Debug.debug("<<<<<pinpad open:" + id);
		checkOpened();
		checkDefaultID(id);
		int result = PINPadInterface.open();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			isCancel = false;
			currentID = id;
			//pinpad ui绑定(open)
			if (checkPinpadServer()) {
				bindIPINPadUiExtApiAidl();
			} else {
				Debug.debug("com.brarovik.pinpadui.server not find");
			}
		}
		Debug.debug("pinpad open>>>>>");
	}

	/**
	 * Callbacks arrive after bindService returns. onServiceConnected stores the proxy and binder
	 * and then opens the UI service, passing it that binder. onServiceDisconnected only logs and
	 * leaves the stored proxy in place.
	 */
	private class IPINPadUiExtApiConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			Debug.debug("<<<<<IPINPadUiExtApi onServiceConnected ");
			ipinPadUiExtApiService = IPINPadUiExtApi.Stub.asInterface(iBinder);
			PINPadDeviceImpl.this.iBinder = iBinder;
			//打开pinpad UI
			try {
				ipinPadUiExtApiService.open(PINPadDeviceImpl.this.iBinder);
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
			Debug.debug("IPINPadUiExtApi onServiceConnected = " + ipinPadUiExtApiService + ">>>>>");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Debug.debug("IPINPadUiExtApi onServiceDisconnected ");
		}
	}
	/**
	 * Requests the bind with BIND_AUTO_CREATE and returns before the connection exists. The
	 * service field can therefore still be null afterwards, which is why getLastPINLength waits
	 * for it. An existing connection object is reused.
	 */
	private void bindIPINPadUiExtApiAidl() throws DeviceException {
		Debug.debug("<<<<<IPINPadUiExtApi bindIPINPadUiExtApiAidl");
		Context context = POSTerminalImpl.getAndoridContext();
		Intent intentUI = new Intent();
		ComponentName componentName = new ComponentName(
				"com.brarovik.pinpadui",
				"com.brarovik.pinpadui.service.PINPadUiService");
		intentUI.setComponent(componentName);
		if (ipinPadUiExtApiConnection == null) {
			ipinPadUiExtApiConnection = new IPINPadUiExtApiConnection();
		}
		context.bindService(intentUI, ipinPadUiExtApiConnection, Context.BIND_AUTO_CREATE);
		if (isOpened == false) {
			throw new DeviceException(-6,
					"bind IPINPadUiExtApi failed,IPINPadUiExtApi =" + ipinPadUiExtApiService);
		}
		Debug.debug("IPINPadUiExtApi bindIPINPadUiExtApiAidl>>>>>");

	}
	@Override
	public int getLastPINLength() throws DeviceException {
		Debug.debug("<<<<<pinpad getLastPINLength");
		checkNotOpened();
		checkPending();
		int pinLength = 0;

		if (checkPinpadServer()) {
			int count = 0;
			while (ipinPadUiExtApiService == null && count < 20) {
				count++;
				SystemClock.sleep(50);
			}
			try {
				if (ipinPadUiExtApiService == null || ipinPadUiExtApiService.isOpened() == false) {
					Debug.debug("pinpad ipinPadUiExtApiService bind error ");
				} else {
					pinLength = ipinPadUiExtApiService.queryInputPINLength();
					Debug.debug("pinpad getLastPINLength = " + pinLength);
				}
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
		} else {
			Debug.debug("com.brarovik.pinpadui.server not find");
		}

		Debug.debug("pinpad getLastPINLength>>>>>");
		return pinLength;
	}

	@Override
	public void showText(int line, String message) throws DeviceException {
		showText(line, message, false);
	}

	@Override
	public void showText(int line, String message, boolean isVoicePromptsEnabled) throws DeviceException {
		Debug.debug("<<<<<pinpad showText");
		checkNotOpened();
		checkPending();
		if (line != 0 && line != 1) {
			throw new DeviceException(-7);
		}
		byte[] messageBytes = convert2ByteArray(message);
		int voicePrompt = 0;
		if (isVoicePromptsEnabled) {
			voicePrompt = 1;
		}
		int result = PINPadInterface.showText(line, messageBytes, getArryLength(messageBytes), voicePrompt);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad showText>>>>>");
	}

	@Override
	public void clearText() throws DeviceException {
		Debug.debug("<<<<<pinpad clearText");
		showText(0, null);
		showText(1, null);
		Debug.debug("pinpad clearText>>>>>");
	}

	@Override
	public void setPINLength(int min, int max) throws DeviceException {
		Debug.debug("<<<<<pinpad setPINLength");
		checkNotOpened();
		checkPending();
		checkPINLength(min, max);
		setPinLength(min, MIN_FLAG);
		setPinLength(max, MAX_FLAG);
		Debug.debug("pinpad setPINLength>>>>>");
	}

	@Override
	public String getSN() throws DeviceException {
		Debug.debug("<<<<<pinpad getSN");
		checkNotOpened();
		checkPending();
		byte[] serialNo = new byte[128];
		int snLength = PINPadInterface.getSerialNo(serialNo);
		if (snLength < 0) {
			throwsExceptionByErrorResult(snLength);
		}
		serialNo = ByteConvert2.subByteArray(serialNo, snLength);
		String re = new String(serialNo);
		Debug.debug("pinpad getSN>>>>>:" + re);
		return re;
	}

	@Override
	public byte[] getRandom(int len) throws DeviceException {
		throw new DeviceException(-2);
	}

	@Override
	public void updateUserKey(int masterKeyIndex, int keyIndex, byte[] keyValue, int checkType,
			byte[] checkValue) throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKey");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyIndex);
		checkIntLess0(keyIndex);
		checkNull(keyValue);
		checkCheckType(checkType);
		if (checkType == 0) {
			updateUserKey(masterKeyIndex, keyIndex, keyValue);
		} else {
			checkNull(checkValue);
			int result = PINPadInterface.updateUserKeyWithCheck(masterKeyIndex, keyIndex, keyValue,
					keyValue.length, keyIndex, checkValue, checkValue.length);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		}
		Debug.debug("pinpad updateUserKey>>>>>");
	}

	@Override
	public void updateUserKey(int masterKeyIndex, int keyIndex, byte[] keyValue, int checkType)
			throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKey");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyIndex);
		checkIntLess0(keyIndex);
		checkNull(keyValue);
		checkIntLess0(checkType);
		int result = PINPadInterface.updateUserKeyWithCheckE(masterKeyIndex, keyIndex, keyValue,
				keyValue.length, checkType, null, 0, 0);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad updateUserKey>>>>>");
	}

	@Override
	public void updateUserKey(int masterKeyIndex, int keyIndex, byte[] keyValue)
			throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKey");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyIndex);
		checkIntLess0(keyIndex);
		checkNull(keyValue);
		int result = PINPadInterface.updateUserKey(masterKeyIndex, keyIndex, keyValue,
				keyValue.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad updateUserKey>>>>>");
	}

	@Override
	public byte[] encryptData(KeyInfo keyInfo, byte[] data) throws DeviceException {
		Debug.debug("<<<<<pinpad encryptData");
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkEncrptData(data);
		selectUserKey(keyInfo);
		byte[] encryptedData = new byte[255];
		int result = PINPadInterface.encrypt(data, data.length, encryptedData);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad encryptData>>>>>");
		return ByteConvert2.subByteArray(encryptedData, result);
	}

	@Override
	public byte[] calculateMac(KeyInfo keyInfo, int macAlgorithm, byte[] data)
			throws DeviceException {
		return calculateMac(keyInfo, macAlgorithm, data, -1);
	}
	
	@Override
	public byte[] calculateMac(KeyInfo keyInfo, int macAlgorithm, byte[] data, int macLength)
			throws DeviceException {
		Debug.debug("<<<<<pinpad calculateMac nMACFlag =" + macAlgorithm);
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkKeyVar(macAlgorithm, macLength);
		int nMACFlag = checkAndConvertMacFlag(macAlgorithm);
		Log.e("DEBUG", "calculateMac algorithm = " + nMACFlag);
		checkNull(data);
		selectUserKey(keyInfo);
		byte[] nMAC = new byte[32];
		int nMACLen = 0;
		if(nMACFlag == 4) {
			nMACLen = PINPadInterface.calculateMacEx(data, data.length, nMACFlag, macLength, nMAC);
		}else {
			nMACLen = PINPadInterface.calculateMac(data, data.length, nMACFlag, nMAC);
		}
		if (nMACLen < 0) {
			throwsExceptionByErrorResult(nMACLen);
		}
		Debug.debug("pinpad calculateMac>>>>>");
		return ByteConvert2.subByteArray(nMAC, nMACLen);
	}

	@Override
	public synchronized void listenForPinBlock(KeyInfo keyInfo, String cardNumber,
			boolean isVoicePromptsEnabled,
			OperationListener operationListener, int timeout) throws DeviceException {
		// 无PINPadEx的pinblockMode接口，则默认pinBlock的类型为NO_MODE
		listenForPinBlock(keyInfo, cardNumber, isVoicePromptsEnabled, operationListener, timeout, PINBLOCK_TYPE_NO_MODE, null);
	}

	
	@Override
	public PINPadOperationResult waitForPinBlock(
			KeyInfo keyInfo, String cardNumber, boolean isVoicePromptsEnabled, int timeout) throws DeviceException {
		// 无PINPadEx的pinblockMode接口，则默认pinBlock的类型为NO_MODE
		return waitForPinBlock(keyInfo, cardNumber, isVoicePromptsEnabled, timeout, PINBLOCK_TYPE_NO_MODE, null);
	}

	@Override
	public PINPadOperationResult waitForPinBlock(KeyInfo keyInfo, String cardNumber,
			boolean isVoicePromptsEnabled, int timeout, int mode, byte[] IV) throws DeviceException {
		Debug.debug("<<<<<pinpad waitForPinBlock mode:" + mode);
		int transferredTimeout;
		synchronized (this) {
			checkNotOpened();
			checkPending();
			checkKeyInfo(keyInfo);
			checkNull(cardNumber);
			transferredTimeout = checkAndTransferTimeout(timeout);
			isRun = true;
			isWaiting = true;
		}
		calculatePINBlockBody(keyInfo, cardNumber, isVoicePromptsEnabled, transferredTimeout, mode, IV);
		isWaiting = false;
		isRun = false;
		Debug.debug("pinpad waitForPinBlock >>>>>");
		return operationResult;
	}

	@Override
	public void listenForPinBlock(KeyInfo keyInfo, String cardNumber, boolean isVoicePromptsEnabled,
			OperationListener operationListener, int timeout, int mode, byte[] IV) throws DeviceException {
		Debug.debug("<<<<<pinpad listenForPinBlock mode:" + mode);
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkNull(cardNumber);
		checkNull(operationListener);
		int transferredTimeout = checkAndTransferTimeout(timeout);
		isRun = true;
		isWaiting = true;
		new ListenForPINBlockThread(keyInfo, cardNumber, isVoicePromptsEnabled, operationListener,
				transferredTimeout, mode, IV).start();
		Debug.debug("pinpad listenForPinBlock >>>>>");
	}
	
	/**
	 * 选择PINPAD模块使用的密钥
	 * 
	 * @param keyInfo
	 *            用户密码密钥信息 需要包含信息：密钥类型,主密钥索引,用户密钥索引,加密算法
	 * @throws DeviceException
	 */
	protected void selectUserKey(KeyInfo keyInfo) throws DeviceException {
		Debug.debug("<<<<<pinpad selectUserKey");
		int algorithm = checkAndConvertSelectKeyAlgorithm(keyInfo.algorithm);
		int result;
		if (keyInfo.keyType != 5 && keyInfo.keyType != 1) {
			// 密钥类型6、7分别按底层的类型5、6选择
			if (keyInfo.keyType == 6) {
				result = PINPadInterface.selectKey(5, keyInfo.keyID, 0, algorithm);
			} else if (keyInfo.keyType == 7) {
				result = PINPadInterface.selectKey(6, keyInfo.masterKeyID, keyInfo.keyID, algorithm);
			} else {
				result = PINPadInterface.selectKey(keyInfo.keyType, keyInfo.masterKeyID, keyInfo.keyID, algorithm);
			}
		} else {
			result = PINPadInterface.selectKey(keyInfo.keyType, keyInfo.keyID, 0, algorithm);
		}
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad selectUserKey>>>>>");
	}

	/**
	 * Accepts key types 1 to 7 and a non-negative masterKeyID, limits keyID per type through
	 * checkUserKeyID, and accepts exactly the algorithms 4, 5, 8 and 10 to 14. That is the same
	 * set checkAndConvertSelectKeyAlgorithm can convert.
	 */
	public void checkKeyInfo(KeyInfo keyInfo) throws DeviceException {
		checkNull(keyInfo);
		if (keyInfo.keyType != 4
				&& keyInfo.keyType != 2
				&& keyInfo.keyType != 3
				&& keyInfo.keyType != 1
				&& keyInfo.keyType != 5
				&& keyInfo.keyType != 6
				&& keyInfo.keyType != 7) {
			throw new DeviceException(-7);
		}
		checkIntLess0(keyInfo.masterKeyID);
		checkUserKeyID(keyInfo.keyType, keyInfo.keyID);
		checkIntLess0(keyInfo.algorithm);
		if (keyInfo.algorithm != 4
				&& keyInfo.algorithm != 5
				&& keyInfo.algorithm != 8
				&& keyInfo.algorithm != 10
				&& keyInfo.algorithm != 11
				&& keyInfo.algorithm != 12
				&& keyInfo.algorithm != 13
				&& keyInfo.algorithm != 14) {
			throw new DeviceException(-7);
		}
	}

	/**
	 * Checks only keyType and keyID, not masterKeyID or algorithm. In decryptData, the algorithm
	 * is therefore checked only by the conversion inside selectUserKey.
	 */
	public void checkKeyInfoMK_SK_TDUKPT_DATA(KeyInfo mk_sk) throws DeviceException {
		checkNull(mk_sk);
		// 只允许类型5, 或类型2且keyID为2
		if ((mk_sk.keyType != 2 || mk_sk.keyID != 2) && mk_sk.keyType != 5) {
			throw new DeviceException(-7);
		}
	}

	/**
	 * The 8-byte length rule applies only to device type 0; other types accept any non-null array.
	 */
	public void checkEncrptData(byte[] data) throws DeviceException {
		checkNull(data);
		if (getDeviceType() == 0) {
			if (data.length != 8) {
				throw new DeviceException(-7);
			}
		}
	}

	/**
	 * Runs one PIN entry and never throws: every DeviceException becomes a result code on
	 * operationResult. Codes set here are 1 for success and 2 for cancel; dealWithDeviceException
	 * sets the rest. A raised isCancel overrides any outcome, success included, with code 2 and
	 * drops the PIN block; it is then lowered for the next entry.
	 */
	private void calculatePINBlockBody(KeyInfo keyInfo, String cardNumber,
			boolean isVoicePromptsEnabled, int timeout, int mode, byte[] IV) {
		// A new result object is made for every entry. The field is what waitForPinBlock returns
		// and what the listener thread passes to handleResult.
		operationResult = new PINPadOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			selectUserKey(keyInfo);
			int voicePrompt = 0;
			if (isVoicePromptsEnabled) {
				voicePrompt = 1;
			}
			checkNotWaiting();
			byte[] pinBlock = inputPIN(cardNumber, timeout, voicePrompt, mode, IV);
			// Code 1 is set only when inputPIN returns without throwing.
			operationResult.setResultCode(1);
			operationResult.setPINBlock(pinBlock);
		} catch (DeviceException e) {
			Debug.debug(e.getMessage());
			dealWithDeviceException(e);
		}
		// This check runs after the try block, so a cancel raised during a successful entry still
		// yields code 2 and discards the PIN block.
		if (isCancel) {
			isCancel = false;
			operationResult.setResultCode(2);
			operationResult.setPINBlock(null);
		}
	}

	/**
	 * Native code writes the block into a 32-byte buffer, and the card number is sent as bytes in
	 * the default charset. Any mode other than the no-mode sentinel requires a non-null IV and
	 * uses the mode-aware native call. A negative length always throws through
	 * dealWithFailedResultBothSoftAndHardERROR, so the trim only ever sees a non-negative length.
	 */
	private byte[] inputPIN(String cardNumber, int timeout, int voicePrompt, int mode, byte[] IV)
			throws DeviceException {
		byte[] pinBlock = new byte[32];
		byte[] cardNo = cardNumber.getBytes();
		int pinBlockLen;
		if (mode != PINBLOCK_TYPE_NO_MODE) {
			checkNull(IV);
			checkIntLess0(IV.length);
			pinBlockLen = PINPadInterface.calculatePINBlockWithMode(cardNo, cardNo.length, pinBlock,
					timeout, voicePrompt, mode, IV, IV.length);
		} else {
			pinBlockLen = PINPadInterface.calculatePINBlock(cardNo, cardNo.length, pinBlock, timeout, voicePrompt);
		}
		if (pinBlockLen < 0) {
			dealWithFailedResultBothSoftAndHardERROR(pinBlockLen);
		}
		pinBlock = ByteConvert2.subByteArray(pinBlock, pinBlockLen);
		return pinBlock;
	}

	/** 设置密码长度, flag为MIN_FLAG表示最小长度, MAX_FLAG表示最大长度 */
	private void setPinLength(int pinLength, int flag) throws DeviceException {
		int result = PINPadInterface.setPinLength(pinLength, flag);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private static final int LINE_NUMBER_0 = 0;
	private static final int LINE_NUMBER_1 = 1;

	/**
	 * Device types 1 and 4 allow up to 14 digits, and all other types allow up to 13. Every type
	 * needs min of at least 4 and min no greater than max. For example, min 4 and max 14 pass on
	 * type 1 and throw -7 on type 0; min 6 and max 5 throw on every type.
	 */
	private void checkPINLength(int min, int max) throws DeviceException {
		int maxValue;
		if (getDeviceType() == 1
				|| getDeviceType() == 4) {
			maxValue = MAX_LENGTH_Q1;
		} else if (getDeviceType() == 0){
			maxValue = MAX_LENGTH_W1;
		} else {
			maxValue = MAX_LENGTH_W1;
		}
		if (min < MIN_LENGTH || min > max || max > maxValue) {
			throw new DeviceException(-7);
		}
	}

	/**
	 * Maps SDK MAC algorithms to native flags: 2 to 0, 1 to 1, 919 to 2, 3 to 3, and 15 to 4. Any
	 * other value throws -7, so the initial 1 is always overwritten or never returned.
	 */
	private int checkAndConvertMacFlag(int macAlgorithm) throws DeviceException {
		int MAC_SEL = 1;
		if (macAlgorithm == 2) {
			MAC_SEL = 0;
		} else if (macAlgorithm == 3) {
			MAC_SEL = 3;
		} else if (macAlgorithm == 1) {
			MAC_SEL = 1;
		} else if (macAlgorithm == 919) {
			MAC_SEL = 2;
		} else if (macAlgorithm == 15){
			MAC_SEL = 4;
		} else {
			throw new DeviceException(-7);
		}
		return MAC_SEL;
	}

	/**
	 * Maps SDK algorithms to native selectKey algorithm codes: 4 to 0, 5 and 10 to 1, 8 to 2, 11
	 * to 3, 12 to 5, 13 to 6, and 14 to 7. No SDK value produces native code 4.
	 */
	private int checkAndConvertSelectKeyAlgorithm(int algorithm) throws DeviceException {
		int selectKeyAlgorithm = 1;
		if (algorithm == 4) {
			selectKeyAlgorithm = 0;
		} else if (algorithm == 5) {
			selectKeyAlgorithm = 1;
		} else if (algorithm == 8) {
			selectKeyAlgorithm = 2;
		} else if (algorithm == 10) {
			selectKeyAlgorithm = 1;
		} else if (algorithm == 11) {
			selectKeyAlgorithm = 3;
		} else if (algorithm == 12) {
			selectKeyAlgorithm = 5;
		} else if (algorithm == 13) {
			selectKeyAlgorithm = 6;
		} else if (algorithm == 14) {
			selectKeyAlgorithm = 7;
		} else {
			throw new DeviceException(-7);
		}
		return selectKeyAlgorithm;
	}

	/**
	 * Translates exception codes into result codes: -11 becomes -4, -9 becomes 2 (the same code as
	 * a cancel), -5 becomes -2, and anything else, including the -7 argument errors from the
	 * checks, becomes -3.
	 */
	private void dealWithDeviceException(DeviceException e) {
		switch (e.getCode()) {
		case -11:
			operationResult.setResultCode(-4);
			break;
		case -9:
			operationResult.setResultCode(2);
			break;
		case -5:
			operationResult.setResultCode(-2);
			break;
		default:
			operationResult.setResultCode(-3);
		}
	}

	/**
	 * Always throws. Software code -13 becomes -5 (result -2), and -110 or -202 become -11 (result
	 * -4). Otherwise a hardware code of -1 becomes -9 (result 2), and any other failure is thrown
	 * with only a message that carries the raw native value.
	 */
	private void dealWithFailedResultBothSoftAndHardERROR(int result) throws DeviceException {
		int softwareError = ErrorCode.transfer2SoftWareErrorCode(result);
		if (softwareError == -13) {
			throw new DeviceException(-5);
		} else if (softwareError == -110
				|| softwareError == -202) {
			throw new DeviceException(-11);
		} else {
			int hardwareError = ErrorCode.transfer2HardWareErrorCode(result);
			if (hardwareError == -1) {
				throw new DeviceException(-9);
			} else {
				throw new DeviceException("Operation error! Error code = " + result);
			}
		}
	}

	/**
	 * Holds the call's arguments so that run can perform the same body as waitForPinBlock on its
	 * own thread. It then passes the listener and the shared result to the inherited handleResult.
	 */
	private class ListenForPINBlockThread extends Thread {
		public ListenForPINBlockThread(KeyInfo keyInfo, String cardNumber,
				boolean isVoicePromptsEnabled,
				OperationListener operationListener, final int timeout, int  mode, byte[] IV) {
			super();
			this.keyInfo = keyInfo;
			this.cardNumber = cardNumber;
			this.isVoicePromptsEnabled = isVoicePromptsEnabled;
			this.operationListener = operationListener;
			this.timeout = timeout;
			this.mode = mode;
			this.IV = IV;
		}

		KeyInfo keyInfo;
		String cardNumber;
		boolean isVoicePromptsEnabled;
		OperationListener operationListener;
		int timeout;
		int mode;
		byte[] IV;

		@Override
		public void run() {
			calculatePINBlockBody(keyInfo, cardNumber, isVoicePromptsEnabled, timeout, mode, IV);
			handleResult(operationListener, operationResult);
		}
	}

	// pinblock operation result
	PINPadOperationResultImpl operationResult;

	/**
	 * Sentinel mode value: the plain native PIN block call is used only when mode equals this
	 * value, and any other value takes the IV path.
	 */
	private final int PINBLOCK_TYPE_NO_MODE = -10001;
	
	@Override
	public void updateMasterKey(int index, byte[] cipherKey, byte[] cv) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkIntLess0(index);
		checkNull(cipherKey);
		checkNull(cv);
		checkMasterKeyLength(cipherKey);
		checkMasterKeyLength(cv);
		int result = PINPadInterface.updateMasterKey(index, cipherKey, cipherKey.length, cv,
				cv.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * Types 1, 5, 6 and 7 accept keyID 0 to 49, and the other types accept only 0, 1 or 2. On
	 * external terminals, keyID 2 passes the first test but then throws -2 instead of -7. For
	 * example, type 3 with keyID 2 on terminal type 0 gives -2.
	 */
	private void checkUserKeyID(int keyType, int keyUserID) throws DeviceException {
		if (keyType == 1 || keyType == 5
				|| keyType == 6
				|| keyType == 7 ) {
			if (keyUserID < 0 || keyUserID > 49) {
				throw new DeviceException(-7);
			}
		} else {
			if (keyUserID != 0 && keyUserID != 1 && keyUserID != 2) {
				throw new DeviceException(-7);
			}
			if (isExternal() && (keyUserID != 0 && keyUserID != 1)) {
				throw new DeviceException(-2);
			}
		}
	}
	
	/**
	 * Terminal types 3 and 0 count as external; checkUserKeyID uses this to restrict keyID 2.
	 */
	private boolean isExternal() {
		return TerminalHelper.getTerminalType() == 3
				|| TerminalHelper.getTerminalType() == 0;
	}

	/**
	 * Only check types 0 and 1 pass; any other value throws -7.
	 */
	protected void checkCheckType(int type) throws DeviceException {
		if (type != 0 && type != 1) {
			throw new DeviceException(-7);
		}
	}

	@Override
	public void updateMasterKeyWithCheck(int MkIndex, byte[] keyValue, byte[] keyCv, int keyType)
			throws DeviceException {
		Debug.debug("<<<<<pinpad updateMasterKeyWithCheck");
		checkNotOpened();
		checkPending();
		checkIntLess0(MkIndex);
		checkNull(keyValue);
		checkNull(keyCv);
		int result = PINPadInterface.updateCipherMasterKeyE(MkIndex, keyValue, keyValue.length,
				keyCv, keyCv.length, keyType);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad updateMasterKeyWithCheck>>>>>");
	}

	@Override
	public void updateMasterKeyWithCheckByMK(int MkIndex, byte[] keyValue, byte[] keyCv, int keyType)
			throws DeviceException {
		Debug.debug("<<<<<pinpad updateMasterKeyWithCheckByMK");
		checkNotOpened();
		checkPending();
		checkIntLess0(MkIndex);
		checkNull(keyValue);
		checkNull(keyCv);
		int result = PINPadInterface.updateSpecifiedMasterKey(MkIndex, MkIndex, keyValue, keyValue.length,
				keyCv, keyCv.length, keyType);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad updateMasterKeyWithCheckByMK>>>>>");
	}

	@Override
	public void updateUserKeyWithCheck(int masterKeyIndex, int keyIndex, byte[] keyValue,
			int checkType, byte[] checkValue, int algorithm) throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKeyWithCheck");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyIndex);
		checkIntLess0(keyIndex);
		checkNull(keyValue);
		checkIntLess0(checkType);
		checkNull(checkValue);
		int result = PINPadInterface.updateUserKeyWithCheckE(masterKeyIndex, keyIndex, keyValue,
				keyValue.length, checkType, checkValue, checkValue.length, algorithm);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad updateUserKeyWithCheck>>>>>");
	}

	@Override
	public byte[] encryptData(KeyInfo keyInfo, byte[] data, int Mode, byte[] vector,
			int finalFlag) throws DeviceException {
		Debug.debug("<<<<<pinpad encryptData");
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkEncrptData(data);
		checkMode(Mode);
		checkNull(vector);
		checkIntLess0(finalFlag);
		selectUserKey(keyInfo);
		byte[] encryptedData = new byte[255];
		int result;
		if (keyInfo.keyType == 6) {
			result = PINPadInterface.encryptWithModeResponse(data, encryptedData, Mode, vector, finalFlag);
		} else {
			result = PINPadInterface.encryptWithMode(data, encryptedData, Mode, vector, finalFlag);
		}
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad encryptData>>>>>");
		return ByteConvert2.subByteArray(encryptedData, result);
	}
	/**
	 * Accepts only modes 0 to 3 and throws -7 otherwise.
	 */
	private void checkMode(int Mode) throws DeviceException {
		if(Mode != 0 && 
		Mode != 1 &&
		Mode != 2 &&
		Mode != 3) {
			throw new DeviceException(-7);
		}
	}
	@Override
	public void updateUserKey(int masterKeyIndex, int keyIndex, byte[] keyValue, int checkType,
			byte[] checkValue, KeyInfo keyInfo) throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKey keyInfo");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyIndex);
		checkIntLess0(keyIndex);
		checkNull(keyValue);
		checkCheckType(checkType);
		if (checkType == 0) {
			selectUserKey(keyInfo);
			updateUserKey(masterKeyIndex, keyIndex, keyValue);
		} else {
			checkNull(checkValue);
			selectUserKey(keyInfo);
			int result = PINPadInterface.updateUserKeyWithCheck(masterKeyIndex, keyIndex, keyValue,
					keyValue.length, keyIndex, checkValue, checkValue.length);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		}
		Debug.debug("pinpad updateUserKey keyInfo>>>>>");
	}

	@Override
	public int updateUserKeyWithTR31Format(int masterKeyIndex, int checkFlag, byte[] tr31Data)
			throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKeyWithTR31Format");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyIndex);
		checkIntLess0(checkFlag);
		Log.e("DEBUG", "updateUserKeyWithTR31Format masterKeyID = " + masterKeyIndex
				+ ", userKeyID" + checkFlag);
		int result = PINPadInterface.updateUserKeyWithTR31Format(masterKeyIndex, checkFlag, tr31Data,
				tr31Data.length);
		Debug.debug("pinpad updateUserKeyWithTR31Format,result=" + result + ">>>>>");

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		return result;
	}
	@Override
	public byte[] getTransportKeyCheckValue(int keyIndex, int checkType)
			throws DeviceException {
		Debug.debug("<<<<<pinpad getTransportKeyCheckValue keyID=" + keyIndex +
				", checkType=" + checkType);
		checkNotOpened();
		checkPending();
		checkIntLess0(keyIndex);
		checkIntLess0(checkType);
		byte []checkValue = new byte[16];
		int result= PINPadInterface.getTKCheckValue(keyIndex, checkType, checkValue,16);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad getTransportKeyCheckValue>>>>>");
		return checkValue;
	}
	@Override
	public byte[] getMasterKeyCheckValue(int masterKeyID, int checkType)
			throws DeviceException {
		Debug.debug("<<<<<pinpad getMasterKeyCheckValue");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(checkType);
		byte []checkValue = new byte[8];
		int length=PINPadInterface.getMKCheckValue(masterKeyID, checkType, checkValue, 8);
		if (length < 0) {
			throwsExceptionByErrorResult(length);
		}
		Debug.debug("pinpad getMasterKeyCheckValue>>>>>");
		return checkValue;
	}

	@Override
	public byte[] decryptData(KeyInfo mk_sk, byte[] data, int Mode, byte[] vector) throws DeviceException {
		Debug.debug("<<<<<pinpad decryptData");
		checkNotOpened();
		checkPending();
		checkKeyInfoMK_SK_TDUKPT_DATA(mk_sk);
		checkNull(data);
		checkMode(Mode);
		checkNull(vector);
		selectUserKey(mk_sk);
		byte[] decryptedData = new byte[255];
		int result = PINPadInterface.decryptWithMode(decryptedData, data, Mode,  vector);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad decryptData>>>>>");
		return ByteConvert2.subByteArray(decryptedData, result);
	}
	
	@Override
	public byte[] getSessionKeyCheckValue(int masterKeyIndex, int sessionKeyIndex, int algorithm)
			throws DeviceException {
		Debug.debug("<<<<<pinpad getSessionKeyCheckValue");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyIndex);
		checkIntLess0(sessionKeyIndex);
		checkIntLess0(algorithm);
		byte []checkValue = new byte[8];
		int length= PINPadInterface.getSKCheckValue(masterKeyIndex, sessionKeyIndex, algorithm, checkValue, 8);
		if (length < 0) {
			throwsExceptionByErrorResult(length);
		}
		Debug.debug("pinpad getSessionKeyCheckValue>>>>>");
		return checkValue;
	}

	@Override
	public boolean verifyResponseMac(KeyInfo keyInfo, byte[] data, int macFlag, byte[] mac, int signedFlag)
			throws DeviceException {
		Debug.debug("<<<<<pinpad verifyResponseMac nMACFlag = " + macFlag);
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		int nMACFlag = checkAndConvertMacFlag(macFlag);
		Log.e("DEBUG", "verifyResponseMac algorithm = " + nMACFlag);
		checkNull(data);
		checkNull(mac);
		selectUserKey(keyInfo);
		int result = PINPadInterface.verifyResponseMac(data, data.length, nMACFlag, mac, mac.length, signedFlag);
		Debug.debug("pinpad verifyResponseMac,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result == 1;
	}

	@Override
	public boolean setGUIConfiguration(int nFlag, byte[] config) throws DeviceException {
		Debug.debug("<<<<<pinpad setGUIConfiguration nFlag = " + nFlag);
		checkNotOpened();
		checkPending();
		checkIntLess0(nFlag);
		checkNull(config);
		int result = PINPadInterface.setGUIConfiguration(nFlag, config, config.length);
		Debug.debug("pinpad setGUIConfiguration,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result >= 0;
	}

	@Override
	public int getMkStatus(int masterKeyIndex) throws DeviceException {
		Debug.debug("<<<<<pinpad getMkStatus mkId = " + masterKeyIndex);
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyIndex);
		int result = PINPadInterface.getMkStatus(masterKeyIndex);
		Debug.debug("pinpad getMkStatus,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}

	@Override
	public int getSkStatus(int masterKeyId, int sessionKeyId) throws DeviceException {
		Debug.debug("<<<<<pinpad getMkStatus mkId = " + masterKeyId + "skID = " + sessionKeyId);
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyId);
		checkIntLess0(sessionKeyId);
		int result = PINPadInterface.getSkStatus(masterKeyId, sessionKeyId);
		Debug.debug("pinpad getSkStatus,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}

	@Override
	public int getDukptStatus(int dukptKeyId, byte[] ksns) throws DeviceException {
		Debug.debug("<<<<<pinpad getDukptStatus dukptID = " + dukptKeyId);
		checkNotOpened();
		checkPending();
		checkIntLess0(dukptKeyId);
		checkNull(ksns);
		int result = PINPadInterface.getDukptStatus(dukptKeyId, ksns);
		Debug.debug("pinpad getDukptStatus,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}

	@Override
	public int getDukptAesStatus(int dukptKeyId, byte[] ksns) throws DeviceException {
		Debug.debug("<<<<<pinpad getDukptAesStatus dukptID = " + dukptKeyId);
		checkNotOpened();
		checkPending();
		checkIntLess0(dukptKeyId);
		checkNull(ksns);
		int result = PINPadInterface.getDukptAesStatus(dukptKeyId, ksns);
		Debug.debug("pinpad getDukptAesStatus,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}


	@Override
	public boolean setGUIConfiguration(String key, String value) throws DeviceException {

		Debug.debug("<<<<<pinpad setGUIConfiguration key= " + key + ", value=" + value);
		boolean flag = true;
		checkNotOpened();
		checkNull(key);
		checkNull(value);
		Context context = POSTerminalImpl.getAndoridContext();
		String cmd = "config";
		
		Intent intent_pinpad_ui_service = new Intent();
		ComponentName component = new ComponentName(SDKConstant.getPinpadUIName(), SDKConstant.getPinpadUIService());
		intent_pinpad_ui_service.setComponent(component);
		intent_pinpad_ui_service.setAction("android.intent.action.PINPAD_STATUS_CHANGED");

		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			intent_pinpad_ui_service.putExtra(key, Boolean.parseBoolean(value));
		} else {
			intent_pinpad_ui_service.putExtra(key, value);
		}
		// The random token lets the poll recognize a reply to this request, since the property is
		// shared and may still hold an older token.
		int token = Math.abs(new SecureRandom().nextInt());
		String packageName = context.getPackageName();
		intent_pinpad_ui_service.putExtra("token", token);
		intent_pinpad_ui_service.putExtra("cmd", cmd);
		// While setGlobalGUIConfiguration runs, "global" replaces the caller's package name.
		if (isSetGlobalGUIConfiguration) {
			packageName = "global";
		}
		intent_pinpad_ui_service.putExtra("package", packageName);
		
		Debug.debug("pinpad setGUIConfiguration,token=" + token + ",package="
				+ packageName);
		context.sendBroadcast(intent_pinpad_ui_service);
		long lastTimeMillis = System.currentTimeMillis();
		while (true) {
			// 超时时间
			if ((System.currentTimeMillis() - lastTimeMillis) >= 500) {
				flag = false;
				break;
			}
			SystemClock.sleep(50);
			String[] split = SystemProperties.get(
					"wp.pinpad.ui.config.result", "1,-2").split(",");
			if (split[0].equals(token + "")) {
				if (split[1].equals("0")) {
					flag = true;
					break;
				}
				if (split[1].equals("-1")) {
					Debug.debug("pinpad setGUIConfiguration setting ing...");
				}
				if (split[1].equals("-2")) {
					throw new DeviceException(-2,
							"The version is too low and does not implement this feature");
				}
			}
		}
		Debug.debug("pinpad setGUIConfiguration :" + flag + ">>>>>");
		return flag;
	}

	private boolean isSetGlobalGUIConfiguration = false;
	@Override
	public boolean setGlobalGUIConfiguration(String key, String value) throws DeviceException {
		Debug.debug("<<<<<pinpad setGlobalGUIConfiguration");
		isSetGlobalGUIConfiguration= true;
		try {
			return setGUIConfiguration(key, value);
		} finally {
			isSetGlobalGUIConfiguration = false;
		}
	}

	@Override
	public boolean setAllowByPass(boolean isAllow) throws DeviceException {
		Debug.debug("<<<<<pinpad setAllowByPass allow = " + isAllow);
		checkNotOpened();
		checkPending();
		checkNull(isAllow);
		int result = PINPadInterface.setAllowBypassPinFlag(isAllow ? 1 : 0);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad setAllowByPass,result=" + result + ">>>>>");
		return result >= 0;
	}

	@Override
	public boolean setupCallbackHandler(PinPadCallbackHandler callbackHandler)
			throws DeviceException {
		Debug.debug("<<<<<pinpad setupCallbackHandler handler = " + callbackHandler);
		checkNotOpened();
		checkPending();
		checkNull(callbackHandler);
		int result = PINPadInterface.setupCallbackHandler(callbackHandler);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad setupCallbackHandler,result=" + result + ">>>>>");
		return result >= 0;
	}

	@Override
	public int changePin(KeyInfo keyInfo, byte[] cardNum, byte[] oldPin, byte[] newPin,
						 int[] remainTimes, int timeout) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkNull(cardNum);
		checkNull(oldPin);
		checkNull(newPin);
		checkNull(remainTimes);
		Debug.debug("<<<<<pinpad changePin cardNum.length=" + cardNum.length +
				",pinOld.length="+ oldPin.length + ",pinNew.length=" + newPin.length +
				",lengthResult.length=" + remainTimes.length + ",timeout=" + timeout);
		selectUserKey(keyInfo);

		int result = PINPadInterface.changePin(cardNum, oldPin, newPin, remainTimes, timeout);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad changePin,result=" + result + ">>>>>");
		return result;
	}
	
	@Override
	public int createPin(KeyInfo keyInfo, byte[] cardNum, byte[] pinBlock, int timeout, int promptFlag) throws DeviceException {
		if (!SystemUtil.getSystemLogo().equalsIgnoreCase("visiontek")) {
			throw new DeviceException(-2, "The system does not implement this function.");
		}
		Debug.debug("<<<<<pinpad createPin cardNum.length=" + cardNum.length +
				",pinBlockBuffer.length="+ pinBlock.length + ",timeout=" + timeout +
				",flag=" + promptFlag);
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkNull(cardNum);
		checkNull(pinBlock);
		selectUserKey(keyInfo);
		
		int result = PINPadInterface.createPin(cardNum, pinBlock, timeout, promptFlag);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad createPin,result=" + result + ">>>>>");
		return result;
	}

	@Override
	public int selectPinblockFormat(int boardFormat) throws DeviceException {
		Debug.debug("<<<<<pinpad selectPinblockFormat");
		checkNotOpened();
		checkPending();
		checkIntRange(boardFormat);
		int result = PINPadInterface.selectPinblockFormat(boardFormat);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad selectPinblockFormat,result=" + result + ">>>>>");
		return result;
	}

	@Override
	public byte[] calculateResponseMac(KeyInfo keyInfo, byte[] data, int macFlag)
			throws DeviceException {
		Debug.debug("<<<<<pinpad calculateResponseMac nMACFlag = " + macFlag);
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkNull(data);
		selectUserKey(keyInfo);
		int nMACFlag = checkAndConvertMacFlag(macFlag);
		Log.e("DEBUG", "calculateResponseMac algorithm = " + nMACFlag);
		byte[] nMAC = new byte[32];
		int nMACLen = PINPadInterface.calculateResponseMac(data, nMACFlag, nMAC);
		if (nMACLen < 0) {
			throwsExceptionByErrorResult(nMACLen);
		}
		Debug.debug("pinpad calculateResponseMac,result=" + nMACLen + ">>>>>");
		return ByteConvert2.subByteArray(nMAC, nMACLen);
	}

	/**
	 * The UI service counts as available only when the installed app reports version code 127 or
	 * higher. open uses this to decide whether to bind, and getLastPINLength uses it to decide
	 * whether to query.
	 */
	private boolean checkPinpadServer() {
		int pinpadVersionCode = SystemUtil.getAPPVersionCodeFromAPP(
				POSTerminalImpl.getAndoridContext(), "com.brarovik.pinpadui");
		return pinpadVersionCode >= 127;
	}

	@Override
	public void listenForOfflinePin(boolean isVoicePromptsEnabled, OperationListener operationListener,
			int timeout) throws DeviceException {
	}

	@Override
	public PINPadOperationResult waitForOfflinePin(boolean isVoicePromptsEnabled, int timeout)
			throws DeviceException {
		return null;
	}
}
