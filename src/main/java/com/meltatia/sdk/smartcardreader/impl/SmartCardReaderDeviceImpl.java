/*
 * Drives one smart card reader slot per object, with four objects for slot indexes 0 to 3. Each
 * opens either a native handle through SmartCardInterface or, for slot 1 on device type 7, a
 * remote PSAM service. Callers must go open, then powerOn, then the card calls, then powerOff and
 * close; the check helpers enforce this by throwing DeviceException. Card arrival and removal can
 * be awaited inline or on a background thread, and both paths share body methods that block in
 * SmartCardInterface and turn its static notifyEvent into a result code. The isRun and isWaiting
 * flags for present and absent track pending waits, so cancelRequest and close know whether a wait
 * is in progress.
 */
package com.meltatia.sdk.smartcardreader.impl;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.advance.ext.psam.IPsamDevice;
import com.meltatia.card.ATR;
import com.meltatia.jniinterface.SmartCardInterface;
import com.meltatia.jniinterface.SmartCardSlotInfo;
import com.meltatia.sdk.card.impl.CPUOrMemoryCardImpl;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.helper.TerminalHelper;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvert2;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.Logger;
import com.meltatia.smartcardreader.SmartCardReaderDevice;
import com.meltatia.smartcardreader.SmartCardReaderOperationResult;

public class SmartCardReaderDeviceImpl extends AbstractDevice implements
		SmartCardReaderDevice {
	/**
	 * All four instances are built when the class loads, so each slot has exactly one object and
	 * every caller of getInstance shares its state.
	 */
	private static SmartCardReaderDevice instance0 = new SmartCardReaderDeviceImpl(0);
	private static SmartCardReaderDevice instance1 = new SmartCardReaderDeviceImpl(1);
	private static SmartCardReaderDevice instance2 = new SmartCardReaderDeviceImpl(2);
	private static SmartCardReaderDevice instance3 = new SmartCardReaderDeviceImpl(3);
	private static SmartCardReaderDevice[] instanceArr={instance0,instance1,instance2,instance3};

	/**
	 * Defaults to slot 0, which every device type may use.
	 */
	public static SmartCardReaderDevice getInstance() {
		return getInstance(0);
	}

    /**
     * Fixed at construction; both open methods reject any logicalID that differs from it with code
     * -7.
     */
    private int slotID = 0;

	/**
	 * Used only on the remote slot; fetched lazily by getDevice and replaced when the service
	 * binder dies.
	 */
	private IPsamDevice psamDevice;
	/**
	 * Native handle returned by SmartCardInterface.open and passed to every later native call; it
	 * stays 0 until a native open succeeds.
	 */
	private int handle = 0;

	/**
	 * Whether this slot's card is powered on, for powerOn, powerOff and getCardStatus.
	 */
	public boolean isConnected = false;

	/**
	 * Device types 0, 4, 6 and 7 may get any slot; other types get only slots 0 and 1 and receive
	 * null otherwise, e.g. type 1 with slot 2 returns null. A slotID below 0 or above 3 that
	 * passes the test indexes past instanceArr and throws ArrayIndexOutOfBoundsException.
	 */
	public static SmartCardReaderDevice getInstance(int slotID) {
		int deviceType = TerminalHelper.getTerminalType();
		if(deviceType == 0 || deviceType == 4 || deviceType == 7 || deviceType == 6
				|| slotID <= 1){
			return instanceArr[slotID];
		}
		return null;
	}

	/**
	 * set slotID
	 * @param slotID
	 */
	protected SmartCardReaderDeviceImpl(int slotID) {
		this.slotID=slotID;
		// Each instance builds its own table that maps hardware error codes to message text.
		ERROR_HARD_INFOS = new SparseArray<String>(){{
			put(1, "CMD_FAILED");
			put(16, "AU9540_MSG_TYPE_NOT_MATCH");
			put(17, "AU9540_MSG_SLOT_NOT_MATCH");
			put(18, "AU9540_MSG_SEQ_NOT_MATCH");
			put(19, "AU9540_MSG_NEED_MORE_WAIT_TIME");
			put(244, "PROCEDURE_BYTE_CONFLICT");
			put(246, "ICC_PROTOCOL_NOT_SUPPORTED");
			put(247, "BAD_ATR_TCK");
			put(248, "BAD_ATR_TS");
			put(251, "An all inclusive hardware error occurred");
			put(253, "Parity error while talking to the ICC");
			put(254, "timed out while talking to the ICC");
			put(255, "Host aborted the current activity");
		}};
	}

	@Override
	public void open() throws DeviceException {
		this.open(slotID);
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<smartcard close");
		// Close is refused with an exception unless the slot is open.
		checkNotOpened();
		// A pending wait is cancelled before the flags are cleared, because cancelRequest refuses
		// to run once neither wait flag is set.
		if (isWaitingPresent || isWaitingAbsent)
			cancelRequest();
		isOpened = false;
        // This flag is static on SmartCardInterface, so closing any slot clears it for all slots.
        SmartCardInterface.isCardPresent = false;
		isConnected = false;
		isRun = false;
		isWaiting = false;
		isWaitingPresent = false;
		isWaitingAbsent = false;
		// The flags are already cleared, so a failing close still leaves this object marked
		// closed.
		if(checkQ2PSlot1()) {
			Debug.debug("<<<<<smartcard q2p solt1 close");
			try {
				psamDevice.close();
			} catch (RemoteException e) {
				throw new DeviceException(e);
			}
			Debug.debug("smartcard q2p solt1 close>>>>>");
		}else{
			int res = SmartCardInterface.close(handle);
			if (res < 0) {
				throwsExceptionByErrorResult(res);
			}
		}

		Debug.debug("smartcard close>>>>>");
	}

	@Override
	public void cancelRequest() throws DeviceException {
		// Allowed only while open and while a present or absent wait is both running and waiting,
		// otherwise codes -4 or -1; notifyCancel wakes the blocked native wait.
		Debug.debug("<<<<<smartcard cancelRequest");
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		SmartCardInterface.notifyCancel();
		Debug.debug("smartcard cancelRequest>>>>>");
	}

	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		// The id must match this object's slot and also be one of the logical ids allowed for the
		// device type.
		if(logicalID != slotID){
			throw new DeviceException(-7);
		}
		Debug.debug("<<<<<smartcard open:" + logicalID);
		checkLogicalID(logicalID);
		checkOpened();
		int res;
		isConnected = false;
		if(checkQ2PSlot1()) {
			Debug.debug("<<<<<smartcard q2p solt1 open");
			try {
				psamDevice = getDevice();
				// Code -1 when the remote service reports the PSAM slot already open.
				if (psamDevice.isOpened()) {
					throw new DeviceException(-1);
				}

				IBinder ibinder = psamDevice.open(logicalID, new Binder());
				// The object counts as open only when the service returns a binder; a null binder
				// leaves it closed without raising an error.
				if (ibinder != null) {
					setBinderDeathRecipient(ibinder);
					isOpened = true;
					currentID = logicalID;
				}
			} catch (RemoteException e) {
				throw new DeviceException(e);
			}

			Debug.debug("smartcard q2p solt1 open>>>>>");
		}else{
			res = SmartCardInterface.open(logicalID);
			if (res < 0) {
				throwsExceptionByErrorResult(res);
			}else{
				isOpened = true;
				currentID = logicalID;
				// A non-negative result from the native open is the handle used by all later
				// native calls.
				handle = res;
			}
		}
		Debug.debug("smartcard open>>>>>");
	}

	/**
	 * Caches the proxy; if the manager still yields null, the service offers no PSAM interface and
	 * the call fails.
	 */
	private IPsamDevice getDevice() throws DeviceException {
		Context androidCtx = POSTerminalImpl.getAndoridContext();
		if (null == psamDevice) {
			psamDevice = PSAMDeviceMgr.getInstance(androidCtx).getPsamDevice();
		}
		if (null == psamDevice) {
			throw new DeviceException("SDKServer Version is too low");
		}
		return psamDevice;
	}

	/**
	 * When the remote process dies, the handler fetches a fresh proxy but leaves isOpened and
	 * isConnected as they were.
	 */
	private void setBinderDeathRecipient(IBinder binder) throws RemoteException {
		IBinder.DeathRecipient deathHandler = new IBinder.DeathRecipient() {
			@Override
			public void binderDied() {
				Context androidCtx = POSTerminalImpl.getAndoridContext();
				psamDevice = PSAMDeviceMgr.getInstance(androidCtx).getPsamDevice();
				Logger.debug("psam device died.");
			}
		};
		binder.linkToDeath(deathHandler, IBinder.FLAG_ONEWAY);
	}

	@Override
	public synchronized void open(int logicalID, int flags) throws DeviceException {
		if(logicalID != slotID){
			throw new DeviceException(-7);
		}
		Debug.debug("<<<<<smartcard open:" + logicalID);
		checkLogicalID(logicalID);
		checkOpened();
		// The slot served by the PSAM service can't be opened natively with flags.
		if(checkQ2PSlot1()){
			throw new DeviceException(-7);
		}
		int res = SmartCardInterface.open(logicalID);
		if (res < 0) {
			throwsExceptionByErrorResult(res);
		} else {
			// State is set before the EMV option call because that call needs the slot already
			// open.
			isOpened = true;
			isConnected = false;
			currentID = logicalID;
			handle = res;
			// A failure here closes the slot again, so it is left closed.
			res = SmartCardInterface.enableEmvAuthOption(logicalID, flags);
			if (res < 0) {
				SmartCardInterface.close(handle);
				isOpened = false;
				throwsExceptionByErrorResult(res);
			}
		}
		Debug.debug("smartcard open>>>>>");
	}

	@Override
	public synchronized void listenForCardPresent(OperationListener listener,
			int timeout) throws DeviceException {
		Debug.debug("<<<<<smartcard listenForCardPresent");
		checkNotOpened();
		checkPresentPending();
		checkNull(listener);
		int transferedTimeout = checkAndTransferTimeout(timeout);
		isRunPresent = true;
		isWaitingPresent = true;
		new WaitForCardPresentThread(listener, transferedTimeout).start();
		Debug.debug("smartcard listenForCardPresent>>>>>");

	}

	@Override
	public SmartCardReaderOperationResult waitForCardPresent(int timeout)
			throws DeviceException {
		Debug.debug("<<<<<smartcard waitForCardPresent");
		int transferedTimeout;
		// Only the checks and flag setup hold the lock; the blocking wait runs outside it, so
		// close, cancelRequest and an absent wait can proceed meanwhile.
		synchronized (this) {
			checkNotOpened();
			checkPresentPending();
			transferedTimeout = checkAndTransferTimeout(timeout);
			isRunPresent = true;
			isWaitingPresent = true;
		}
		SmartCardReaderOperationResult operationResult = waitForCardPresentBody(transferedTimeout);
		isWaitingPresent = false;
		isRunPresent = false;
		Debug.debug("smartcard waitForCardPresent>>>>>");
		return operationResult;
	}

	@Override
	public synchronized void listenForCardAbsent(OperationListener listener,
			int timeout) throws DeviceException {
		Debug.debug("<<<<<smartcard listenForCardAbsent");
		checkNotOpened();
		// Absent waits are allowed only while the current logical id is 0, otherwise code -2.
		checkCurrentID();
		checkAbsentPending();
		checkNull(listener);
		int transferedTimeout = checkAndTransferTimeout(timeout);
		isRunAbsent = true;
		isWaitingAbsent = true;
		new WaitForCardAbsentThread(listener, transferedTimeout).start();
		Debug.debug("smartcard listenForCardAbsent>>>>>");
	}

	@Override
	public SmartCardReaderOperationResult waitForCardAbsent(int timeout)
			throws DeviceException {
		Debug.debug("<<<<<smartcard waitForCardAbsent");
		int transferedTimeout;
		synchronized (this) {
			checkNotOpened();
			checkCurrentID();
			checkAbsentPending();
			transferedTimeout = checkAndTransferTimeout(timeout);
			isRunAbsent = true;
			isWaitingAbsent = true;
		}
		SmartCardReaderOperationResult operationResult = waitForCardAbsentBody(transferedTimeout);
		isWaitingAbsent = false;
		isRunAbsent = false;
		Debug.debug("smartcard waitForCardAbsent>>>>>");
		return operationResult;
	}

	@Override
	protected void checkPending() throws DeviceException {
		if (isRunPresent || isRunAbsent)
			throw new DeviceException(-3);
	}

	private final void checkPresentPending() throws DeviceException {
		if (isRunPresent)
			throw new DeviceException(-3);
	}

	private final void checkAbsentPending() throws DeviceException {
		if (isRunAbsent)
			throw new DeviceException(-3);
	}

	@Override
	protected void checkNotRun() throws DeviceException {
		if (!(isRunPresent || isRunAbsent))
			throw new DeviceException(-4);
	}

	@Override
	protected void checkNotWaiting() throws DeviceException {
		if (!(isWaitingPresent || isWaitingAbsent))
			throw new DeviceException(-1);
	}

	/**
	 * Runs the same body as waitForCardPresent, so both paths give the same result codes.
	 */
	private class WaitForCardPresentThread extends Thread {
		OperationListener listener;
		int timeout;

		public WaitForCardPresentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		public void run() {
			handlePresentResult(listener, waitForCardPresentBody(timeout));
		}

	}

	private class WaitForCardAbsentThread extends Thread {
		OperationListener listener;
		int timeout;

		public WaitForCardAbsentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		public void run() {
			handleAbsentResult(listener, waitForCardAbsentBody(timeout));
		}
	}

	/**
	 * Each wait builds and returns its own result, so a present and an absent wait can run at once.
	 */
	private SmartCardReaderOperationResultImpl waitForCardAbsentBody(int timeout) {
		SmartCardReaderOperationResultImpl operationResult = new SmartCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			if (isCardPresent())
				waitUntilCardAbsent(timeout);
			operationResult
					.setResultCode(1);
		} catch (DeviceException e) {
			Debug.debug(e.getMessage());
			dealWithDeviceException(e, operationResult);
		} catch (InterruptedException e) {
			Debug.debug(e.getMessage());
			operationResult.setResultCode(-1);
		}
		// Native wait state is cleared on every path, including errors.
		SmartCardInterface.clear();
		return operationResult;
	}

	private SmartCardReaderOperationResultImpl waitForCardPresentBody(int timeout) {
		SmartCardReaderOperationResultImpl operationResult = new SmartCardReaderOperationResultImpl();
		try {
			CPUOrMemoryCardImpl cpuCard;
			checkTimeoutBefore(timeout);
			if (!isCardPresent())
				waitUntilCardPresent(timeout);
			// The card is powered on and off only to read its ATR, so the slot ends unpowered; the
			// card object wraps that ATR and this reader.
			byte[] atr = getCardATR();
			operationResult.setResultCode(1);
			cpuCard = new CPUOrMemoryCardImpl(atr, this);
			operationResult.setCard(cpuCard);
		} catch (InterruptedException e) {
			Debug.debug(e.getMessage());
			operationResult.setResultCode(-1);
		} catch (DeviceException e) {
			Debug.debug(e.getMessage());
			dealWithDeviceException(e, operationResult);
		}
		SmartCardInterface.clear();
		return operationResult;
	}

	private boolean isCardPresent() throws DeviceException {
        Debug.debug("<<<<<smartcard isCardPresent");
		boolean rst;
		if(checkQ2PSlot1()) {
			try {
				rst = psamDevice.isInserted();
			} catch (RemoteException e) {
				throw new DeviceException(e);
			}
		}else{
			// Only a positive count from the native query means a card is present.
			rst =  (queryPresence() > 0);
		}
        Debug.debug("smartcard isCardPresent>>>>>");
		return rst;
	}

	private byte[] getCardATR() throws DeviceException {
		// powerOn throws -1 if the card is already powered, so calling getCardATR while connected
		// fails.
		byte[] atr = powerOn();
		powerOff();
		return atr;
	}

	private void dealWithDeviceException(DeviceException e, SmartCardReaderOperationResultImpl operationResult) {
		// Example: a timeout throws -11 in checkTimeout, which becomes result code -4.
		switch (e.getCode()) {
		case -9:
			operationResult
					.setResultCode(2);
			break;
		case -11:
			operationResult
					.setResultCode(-4);
			break;
		default:
			operationResult.setResultCode(-3);
		}
	}

	/**
	 * Guards powerOn by throwing -1 when the card is already powered.
	 */
	private void checkConnected() throws DeviceException {
		if (isConnected) {
			throw new DeviceException(-1);
		}
	}

	/**
	 * Guards every card operation by throwing -1 when the card is not powered.
	 */
	private void checkNotConnected() throws DeviceException {
		if (!isConnected) {
			throw new DeviceException(-1);
		}
	}

	// Slot 1 on device type 7 is served through the remote PSAM service
	private boolean checkQ2PSlot1(){
		return  getDeviceType() == 7 && slotID == 1;
	}

	public byte[] powerOn() throws DeviceException {
		checkNotOpened();
		checkConnected();
		byte[] atr;
		// The native call writes the ATR into this 64-byte buffer and returns its length; e.g. a
		// return of 19 trims it to 19 bytes. The remote path replaces the buffer with the
		// service's array.
		atr = new byte[64];
		if(checkQ2PSlot1()) {
			try {
				atr = psamDevice.powerOn();
				isConnected = true;
			} catch (RemoteException e) {
				throw new DeviceException(e);
			}
		}else{
			SmartCardSlotInfo sharedData = new SmartCardSlotInfo();
			int ret = SmartCardInterface.powerOn(handle, atr, sharedData);
			if (ret < 0) {
				throwsExceptionByErrorResult(ret);
			} else {
				atr = ByteConvert2.subByteArray(atr, ret);
				isConnected = true;
			}
		}
		return atr;
	}

	public void powerOff() throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		int ret;
		if(checkQ2PSlot1()){
			try {
				ret = psamDevice.powerOff();
			} catch (RemoteException e) {
				throw new DeviceException(e);
			}
		}else{
			ret = SmartCardInterface.powerOff(handle);
		}
		// isConnected is cleared only after a non-negative result, so a failed power-off leaves
		// the card marked powered.
		if (ret < 0) {
			throwsExceptionByErrorResult(ret);
		} else {
			isConnected = false;
		}
	}

	public boolean verify(byte[] PIN) throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		checkNull(PIN);
		// Native only; returns true when the result is non-negative.
		int ret = SmartCardInterface.verify(handle, PIN);
		boolean rst = true;
		if (ret < 0) {
			throwsExceptionByErrorResult(ret);
			rst = false;
		}
		return rst;
	}

	public byte[] read(int address, int method, int num) throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		checkIntLess0(address);
		checkIntLess0(method);
		checkIntLess0(num);
		byte[] data;
		// Buffer of num bytes, trimmed to the count the native read returns; num 0 gives an empty
		// array. method is passed through unchanged.
		data = new byte[num];
		int res = SmartCardInterface.read(handle, address, data, method);
		if (res < 0) {
			throwsExceptionByErrorResult(res);
		} else {
			data = ByteConvert2.subByteArray(data, res);
		}
		return data;
	}

	public void write(int address, int num, byte[] data) throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		checkIntLess0(address);
		checkIntLess0(num);
		checkNull(data);
		// num is passed through as given and is not compared with data.length here.
		int res = SmartCardInterface.write(handle, address, data, num);
		if (res < 0)
			throwsExceptionByErrorResult(res);
	}

	public byte[] transmit(byte[] apdu) throws DeviceException {
		checkNotOpened();
		checkNotConnected();
		checkNull(apdu);
		// Native responses are capped by this 512-byte buffer and then trimmed to the returned
		// length; the remote path returns the service's array as it is.
		byte[] response = new byte[512];
		if(checkQ2PSlot1()) {
			try {
				response = psamDevice.transmit(apdu);
			} catch (RemoteException e) {
				throw new DeviceException(e);
			}
		}else{
			int res = SmartCardInterface.transmit(handle, apdu, response);
			if (res < 0) {
				throwsExceptionByErrorResult(res);
			} else {
				response = ByteConvert2.subByteArray(response, res);
			}
		}

		return response;
	}

	public int getCardStatus() throws DeviceException {
		checkNotOpened();
		// 0 means present and powered, 1 means present but unpowered, 2 means no card. The card is
		// not powered to find this.
		if (isCardPresent()) {
			if (isConnected)
				return 0;
			else
				return 1;
		} else {	
			return 2;
		}
	}

	public int getProtocol(ATR atr) throws DeviceException {
		// The remote slot is rejected with -7 before the open and power checks.
		if(checkQ2PSlot1()){
			throw new DeviceException(-7);
		}
		checkNotOpened();
		checkNotConnected();
		checkNull(atr);
		return SmartCardInterface.getCardProtocol(handle, atr.getBytes());
	}

	private int queryPresence() throws DeviceException {
		int rst;
		// Uses currentID, not handle, so it needs only the logical id set by open.
		rst = SmartCardInterface.queryPresence(currentID);
		if (rst < 0) {
			throwsExceptionByErrorResult(rst);
		}
		return rst;
	}

	private void waitUntilCardPresent(int timeout) throws DeviceException,
			InterruptedException {
		// Needs a wait flag set by the caller; after the native wait, a null notifyEvent means
		// timeout (-11), event 3 gives -9, and only events 0 or 1 succeed.
		checkNotWaiting();
		SmartCardInterface.waitForCardPresent(timeout);
		checkTimeout();
		checkEvent();
	}

	private void waitUntilCardAbsent(int timeout) throws DeviceException,
			InterruptedException {
		checkNotWaiting();
		SmartCardInterface.waitForCardAbsent(timeout);
		// The event is read from static state shared by every slot, so this check depends on
		// notifyEvent after this wait returns.
		checkTimeout();
		checkEvent();
	}

	private void checkTimeout() throws DeviceException {
		if (SmartCardInterface.notifyEvent == null)
			throw new DeviceException(-11);
	}

	private void checkEvent() throws DeviceException {
		if (SmartCardInterface.notifyEvent.eventID == 3)
			throw new DeviceException(-9);
		else if (!(SmartCardInterface.notifyEvent.eventID == 0 || SmartCardInterface.notifyEvent.eventID == 1))
			throw new DeviceException("Notify event error! Error eventID = "
					+ SmartCardInterface.notifyEvent.eventID);
	}

	private void checkLogicalID(int logicalID) throws DeviceException {
		// The id must be in the list chosen by getLogicalIDs for the device type.
		if (!Common.isInner(logicalID, getLogicalIDs()))
			throw new DeviceException(-7);		
	}

	/**
	 * Only type 1 gets LOGICAL_ID_Q1; types 0, 4 and 7, and every other type including 6, get
	 * LOGICAL_ID.
	 */
	private int[] getLogicalIDs() {
		int[] logicalIDs = SmartCardInterface.LOGICAL_ID;
		if (getDeviceType() == 0
				|| getDeviceType() == 4
				|| getDeviceType() == 7) {
			logicalIDs = SmartCardInterface.LOGICAL_ID;
		} else if (getDeviceType() == 1) {
			logicalIDs = SmartCardInterface.LOGICAL_ID_Q1;
		}
		return logicalIDs;
	}

	private void checkCurrentID() throws DeviceException {
		// Only logical id 0 passes; any other current id gives code -2.
		if (currentID != 0)
			throw new DeviceException(-2);
	}
}
