/*
 * Exposes a hardware security module (random bytes, key pairs, certificates, CSRs, RSA and
 * indexed-key crypto) by wrapping static HSMInterface native calls, behind a single lazily created
 * instance. open() runs the native open, sets the isOpened and currentID state held in
 * AbstractDevice, and may bind a remote key service; every operation except
 * getEncryptedUniqueCode's provider lookup calls checkNotOpened() first. Most operations validate
 * arguments with ParameterUtils, call native code, and turn negative results into DeviceException.
 * The key-index methods route indexes above 9 to the bound service proxy and the rest to native
 * code. close() closes the native side and unbinds the service.
 */
package com.meltatia.sdk.hsm.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.advance.ext.hsm.IAdvanceHsmDevice;
import com.meltatia.hsm.HSMDevice;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.helper.TerminalHelper;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvertStringUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.ErrorCode;
import com.meltatia.sdk.util.SystemUtil;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

/**
 * Inherits isOpened, currentID and the check and error helpers from AbstractDevice. Fields set by
 * the binder callback are read by the opening thread after a semaphore handoff.
 */
public class HSMDeviceImpl extends AbstractDevice implements HSMDeviceForUnionpay {
    public final static String APP_TAG = "HSMDeviceImpl";
    private static final String TAG = "HSMDeviceImpl";
    /**
     * Typed as HSMDevice, so getInstance() callers see the interface rather than this class.
     */
    private static HSMDevice instance = null;

    /**
     * Remote proxy assigned in onServiceConnected and set to null in close(). The key-index paths
     * call open(iBinder) on it before each request and close() after, so no remote session stays
     * open between calls.
     */
    private IAdvanceHsmDevice iAdvanceHsmDeviceService;

    /**
     * Created once on the first bind and reused by later opens; close() passes this same object to
     * unbindService.
     */
    private IAdvanceHsmDeviceConnection iAdvanceHsmDeviceConnection;

    /**
     * Raw binder delivered with the connection; it is passed to the proxy's open() on every
     * service-backed request.
     */
    IBinder iBinder;

    /**
     * Starts with zero permits so the opener blocks until the binder callback releases exactly
     * one.
     */
    final Semaphore semaphore = new Semaphore(0);

    protected HSMDeviceImpl() {
    }

    /**
     * Creates the object on the first call and returns the same object on every later call.
     */
    public static HSMDevice getInstance() {
        if (instance == null) {
            instance = new HSMDeviceImpl();
        }
        return instance;
    }

    /**
     * Uses ID 0, so the default-ID check in open(int) decides whether this succeeds.
     */
    public void open() throws DeviceException {
        open(0);
    }

    public synchronized void close() throws DeviceException {
        Debug.debug("<<<<<hsm close");
        checkNotOpened();
        int result = HSMInterface.close();
        // isOpened is cleared and the service unbound before the result is checked, so a failed
        // native close still marks the device closed and releases the binding.
        isOpened = false;
        Log.d(HSMDeviceImpl.APP_TAG, "invoke close method , result = " + result);

        // Unbinds whenever a connection object exists, even if the service never connected. The
        // connection field is not cleared, so the next open reuses it.
        if(iAdvanceHsmDeviceService != null || iAdvanceHsmDeviceConnection != null){
            POSTerminalImpl.getAndoridContext().unbindService(iAdvanceHsmDeviceConnection);
            iAdvanceHsmDeviceService = null;
        }
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }

        Debug.debug("hsm close>>>>>");
    }

    /**
     * No request can be cancelled: once the open-state check passes, this always throws
     * DeviceException(-4).
     */
    public void cancelRequest() throws DeviceException {
        checkNotOpened();
        throw new DeviceException(-4);
    }

    /**
     * Checks run in order: open state, then ID, then native open. Nothing changes state before the
     * native call succeeds. isOpened is set before the service bind, so if
     * bindIAdvanceHsmDeviceAidl throws, the device still counts as open.
     */
    public void open(int ID) throws DeviceException {
        Debug.debug("<<<<<hsm open");
        checkOpened();
        checkDefaultID(ID);
        int result = HSMInterface.open();
        Log.d(HSMDeviceImpl.APP_TAG, "invoke open method , result = " + result);

        // The native code is first translated by ErrorCode.transfer2SoftWareErrorCode. Only the
        // translated value picks the exception; the raw code is what goes into the generic
        // message.
        if (result < 0) {
            int softWareErrorCode = ErrorCode.transfer2SoftWareErrorCode(result);
            // Stays true only when TerminalHelper reports terminal type 0. For example, a
            // translated -200 on type 0 gives DeviceException(-5), while the same -200 on type 1
            // gives the generic "open error" message.
            boolean isAndroidN = true;
            if(TerminalHelper.getTerminalType() != 0){
                isAndroidN = false;
            }
            if(softWareErrorCode == -13 || (isAndroidN && softWareErrorCode == -200)){
                throw new DeviceException(-5);
            }else{
                throw new DeviceException("open error! Error code = " + result);
            }
        }
        isOpened = true;
        currentID = ID;

        // Binding is attempted only when the server package's version check passes. Otherwise the
        // device opens anyway, and indexes above 9 later fail with -2.
        if (checkSdkServer()) {
            bindIAdvanceHsmDeviceAidl();
        } else {
            Debug.debug("com.meltatia.sdk.server not find");
        }
        Debug.debug("hsm open>>>>>");
    }

    /**
     * The raw native value is read differently per terminal type. On type 0 any nonzero value
     * means tampered. On other types only values above 32768 do, so 32768 gives false and 32769
     * gives true.
     */
    public boolean isTampered() throws DeviceException {
        Debug.debug("<<<<<hsm isTampered");
        checkNotOpened();
        int result = HSMInterface.isTampered();
        Log.d(HSMDeviceImpl.APP_TAG, "invoke isTampered method , result = " + result);
        if (TerminalHelper.getTerminalType() != 0) {
            Debug.debug("hsm isTampered>>>>>");
            return result > 32768;
        }else {
            Debug.debug("hsm isTampered>>>>>");
            return result != 0;
        }
    }

    /**
     * Returns the raw native value with no terminal-type interpretation and no error check, so
     * negative values reach the caller unchanged.
     */
    public int getIsTampered() throws DeviceException {
        checkNotOpened();
        int result = HSMInterface.isTampered();
        Log.d(HSMDeviceImpl.APP_TAG, "invoke isTampered method , result = " + result);
        return result;
    }

    /**
     * The array is sized exactly to numberOfBytes and returned whole. Only a negative native
     * result is treated as an error; the size of a non-negative result is not compared with the
     * request.
     */
    public byte[] generateRandom(int numberOfBytes) throws DeviceException {
        Debug.debug("<<<<<hsm generateRandom");
        checkNotOpened();
        ParameterUtils.checkLengthByInt(numberOfBytes);

        byte[] temp = new byte[numberOfBytes];
        int result = HSMInterface.getRandom(temp, numberOfBytes);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke isTampered method , result = " + result);
        if (result < 0) {
            throw new DeviceException(-6,
                    "generateRandom error! Error code = " + result);
        }
        Debug.debug("hsm generateRandom>>>>>");
        return temp;
    }

    public void generateKeyPair(String keyAlias, int algorithm, int keySize)
            throws DeviceException {
        Debug.debug("<<<<<hsm generateKeyPair");
        checkNotOpened();
        ParameterUtils.checkAlgorithm(algorithm);
        ParameterUtils.checkAlgorithmKeySize(keySize);
        ParameterUtils.checkAlias(keyAlias);

        int result = HSMInterface.generateKeyPair(keyAlias, 1, keySize);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke generateKeyPair method , result = " + result);
        // -13 from native becomes DeviceException(-5), and any other negative becomes -6 with the
        // raw code in the message. The inject, delete and query methods below use the same
        // mapping.
        if (result < 0) {
            if (result == -13) {
                throw new DeviceException(-5);
            } else {
                throw new DeviceException(-6,
                        "generateKeyPair error! Error code = " + result);
            }
        }
        Debug.debug("hsm generateKeyPair>>>>>");
    }

    /**
     * The algorithm string is validated with the same alias check as keyAlias. The full
     * publicKeyCert length is sent to native code, and success always returns true because
     * failures throw.
     */
    public boolean injectPublicKeyCertificate(String keyAlias, String algorithm,
                                              byte[] publicKeyCert, int dataFormat) throws DeviceException {
        Debug.debug("<<<<<hsm injectPublicKeyCertificate");
        checkNotOpened();
        ParameterUtils.checkAlias(keyAlias);
        ParameterUtils.checkAlias(algorithm);
        ParameterUtils.checkBuff(publicKeyCert);
        ParameterUtils.checkCertFormat(dataFormat);

        int result = HSMInterface.injectPublicKeyCertificate(keyAlias,
                algorithm, publicKeyCert, publicKeyCert.length, dataFormat);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke injectPublicKeyCertificate method , result = " + result);
        if (result < 0) {
            if (result == -13) {
                throw new DeviceException(-5);
            } else {
                throw new DeviceException(-6,
                        "injectPublicKeyCertificate error! Error code = " + result);
            }
        }
        Debug.debug("hsm injectPublicKeyCertificate>>>>>");
        return true;
    }

    /**
     * caRootIndex is checked by checkRootCertType, which is separate from the certType check used
     * by get, delete and query.
     */
    public boolean injectRootCertificate(int caRootIndex, String issuer,
                                         byte[] data, int dataFormat) throws DeviceException {
        Debug.debug("<<<<<hsm injectRootCertificate");
        checkNotOpened();
        ParameterUtils.checkRootCertType(caRootIndex);
        ParameterUtils.checkAlias(issuer);
        ParameterUtils.checkBuff(data);
        ParameterUtils.checkCertFormat(dataFormat);

        int result = HSMInterface.injectRootCertificate(caRootIndex, issuer,
                data, data.length, dataFormat);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke injectRootCertificate method , result = " + result);
        if (result < 0) {
            if (result == -13) {
                throw new DeviceException(-5);
            } else {
                throw new DeviceException(-6,
                        "injectRootCertificate error! Error code = " + result);
            }

        }
        Debug.debug("hsm injectRootCertificate>>>>>");
        return true;
    }

    /**
     * The native call reports the certificate length as its result. The first result bytes of the
     * oversized buffer are copied out, so a result of 1200 yields a 1200-byte array.
     */
    public byte[] getCertificate(int certType, String certAlias, int dataType)
            throws DeviceException {
        Debug.debug("<<<<<hsm getCertificate");
        checkNotOpened();
        ParameterUtils.checkCertType(certType);
        ParameterUtils.checkAlias(certAlias);
        ParameterUtils.checkCertFormat(dataType);
        byte[] certificate = new byte[8196];
        int result = HSMInterface.getCertificate(certType, certAlias,
                certificate, certificate.length, 0);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke getCertificate method , result = " + result);
        // Zero counts as failure here, so an empty certificate is never returned; negative results
        // all map to -6, without the -13 case.
        if (result <= 0) {
            throw new DeviceException(-6,
                    "getCertificate error! Error code = " + result);
        }

        byte[] reData = new byte[result];
        System.arraycopy(certificate, 0, reData, 0, result);
        Debug.debug("hsm getCertificate>>>>>");
        return reData;
    }

    public boolean deleteCertificate(int certType, String certAlias)
            throws DeviceException {
        Debug.debug("<<<<<hsm deleteCertificate");
        checkNotOpened();
        ParameterUtils.checkCertType(certType);
        ParameterUtils.checkAlias(certAlias);

        int result = HSMInterface.deleteCertificate(certType, certAlias);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke getCertificate method , result = " + result);
        if (result < 0) {
            if (result == -13) {
                throw new DeviceException(-5);
            } else {
                throw new DeviceException(-6,
                        "deleteCertificate error! Error code = " + result);
            }
        }
        Debug.debug("hsm deleteCertificate>>>>>");
        return true;
    }

    /**
     * Native code writes all labels as one colon-separated text and returns its length. For
     * example, a result of 3 over "a:b" gives {"a","b"}.
     */
    public String[] queryCertificates(int certType) throws DeviceException {
        Debug.debug("<<<<<hsm queryCertificates");
        checkNotOpened();
        ParameterUtils.checkCertType(certType);

        byte[] recvLabels = new byte[256];
        int result = HSMInterface.queryCertLabels(certType, recvLabels,
                recvLabels.length);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke queryCerts method , result = " + result);
        if (result < 0) {
            if (result == -13) {
                throw new DeviceException(-5);
            } else {
                throw new DeviceException(-6,
                        "deleteCertificate error! Error code = " + result);
            }
        }

        // The bytes are decoded with the platform default charset before being cut to result
        // characters.
        String strLabels = (new String(recvLabels)).substring(0, result);
        // No labels produce null rather than an empty array, so callers must check for null.
        if (strLabels.equals("")) {
            return null;
        } else {
            String[] reCertsLabels = strLabels.split(":");
            Debug.debug("hsm queryCertificates>>>>>");
            return reCertsLabels;
        }

    }

    public boolean deleteKeyPair(String keyAlias) throws DeviceException {
        Debug.debug("<<<<<hsm deleteKeyPair");
        checkNotOpened();
        ParameterUtils.checkAlias(keyAlias);

        // When isLogoCUP() is true and the alias is exactly "pk2048", a separate native
        // private-key delete runs. Its failure is reported as false instead of an exception.
        if (SystemUtil.isLogoCUP() && keyAlias.equals("pk2048")) {
            int result = HSMInterface.deleteUnionPayPrivateKey();
            Log.d(HSMDeviceImpl.APP_TAG, "invoke deleteUnionPayPrivateKey method , result = " + result);
            return result >= 0;
        }

        int result = HSMInterface.deleteKeyPair(keyAlias);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke deleteKeyPair method , result = " + result);
        if (result < 0) {
            if (result == -13) {
                throw new DeviceException(-5);
            } else {
                throw new DeviceException(-6,
                        "deleteCertificate error! Error code = " + result);
            }
        }
        Debug.debug("hsm deleteKeyPair>>>>>");
        return true;
    }

    /**
     * The alias "wp_injectkey" (any case) selects the PIN-pad CSR call, which takes no CN. Every
     * other alias uses the CN extracted from x500Principal. The output is trimmed from the
     * 8192-byte buffer to the returned length.
     */
    public byte[] generateCSR(String keyAlias, X500Principal x500Principal)
            throws DeviceException {
        Debug.debug("<<<<<hsm generateCSR");
        checkNotOpened();
        ParameterUtils.checkAlias(keyAlias);
        // The validator also returns the CN, so validation and extraction happen in one step.
        String cn = ParameterUtils.checkX500PrincipalForCN(x500Principal);

        byte[] recvCSR = new byte[8192];
        int result;
        if ("wp_injectkey".equalsIgnoreCase(keyAlias)) {
            result = HSMInterface.generatePINPadCSR(recvCSR, recvCSR.length);
        } else {
            result = HSMInterface.generateCSR(keyAlias, cn, recvCSR,
                    recvCSR.length);
        }
        Log.d(HSMDeviceImpl.APP_TAG, "invoke generateCSR method , result = " + result);
        // Failure is any result of zero or less, including an empty CSR.
        if (result <= 0) {
            throw new DeviceException(-6,
                    "deleteCertificate error! Error code = " + result);
        }
        byte[] reData = new byte[result];
        System.arraycopy(recvCSR, 0, reData, 0, result);
        Debug.debug("hsm generateCSR>>>>>");
        return reData;
    }

    /**
     * Runs an RSA encryption with the key named by keyAlias. algorithm is validated but not passed
     * on, and the output is the first result bytes of a 256-byte buffer.
     */
    public byte[] encrypt(int algorithm, String keyAlias,
                          byte[] plainTextBytes) throws DeviceException {
        Debug.debug("<<<<<hsm encrypt");
        checkNotOpened();
        ParameterUtils.checkAlias(keyAlias);
        ParameterUtils.checkAlgorithm(algorithm);
        ParameterUtils.checkBuff(plainTextBytes);

        byte[] cipherText = new byte[256];
        int result = HSMInterface.doRSAEncrypt(keyAlias, plainTextBytes,
                cipherText, cipherText.length);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke doRSAEncrypt method , result = " + result);
        if (result <= 0) {
            throw new DeviceException(-6, "encrypt error! Error code = "
                    + result);
        }
        byte[] reData = new byte[result];
        System.arraycopy(cipherText, 0, reData, 0, result);
        Debug.debug("hsm encrypt>>>>>");
        return reData;
    }

    /**
     * Mirrors encrypt with doRSADecrypt: the output comes from the 256-byte buffer trimmed to the
     * native result, and zero or negative results throw -6.
     */
    public byte[] decrypt(int algorithm, String keyAlias, byte[] ctByte)
            throws DeviceException {
        Debug.debug("<<<<<hsm decrypt");
        checkNotOpened();
        ParameterUtils.checkAlias(keyAlias);
        ParameterUtils.checkAlgorithm(algorithm);
        ParameterUtils.checkBuff(ctByte);

        byte[] plainText = new byte[256];
        int result = HSMInterface.doRSADecrypt(keyAlias, ctByte, plainText,
                plainText.length);
        Log.d(HSMDeviceImpl.APP_TAG, "invoke doRSAEncrypt method , result = " + result);
        if (result <= 0) {
            throw new DeviceException(-6, "encrypt error! Error code = "
                    + result);
        }
        byte[] reData = new byte[result];
        System.arraycopy(plainText, 0, reData, 0, result);
        Debug.debug("hsm decrypt>>>>>");
        return reData;
    }

    /**
     * Always throws DeviceException(-2) once the open-state check passes.
     */
    public long getFreeSpace() throws DeviceException {
        checkNotOpened();
        Log.e(HSMDeviceImpl.APP_TAG,
                "Programmer no implement  this method . The programmer has been on the keyboard to write code. ");
        throw new DeviceException(-2);
    }

    /**
     * dataFormat and data are validated, but only data reaches native code. When isLogoCUP() is
     * false, no native call happens and the result is false.
     */
    public boolean injectPrivateKey(byte[] data, int dataFormat)
            throws DeviceException {
        Debug.debug("<<<<<hsm injectPrivateKey");
        checkNotOpened();

        Log.d(HSMDeviceImpl.APP_TAG, "invoke injectPrivateKey method dataFormat = " + dataFormat);
        ParameterUtils.checkCertFormat(dataFormat);
        ParameterUtils.checkBuff(data);
        if (SystemUtil.isLogoCUP()) {
            int result = HSMInterface.saveUnionPayPrivateKey(data, data.length);
            Log.e(HSMDeviceImpl.APP_TAG, "invoke injectPrivateKey method finished:result " + result);
            return result >= 0;
        } else {
            Log.e(HSMDeviceImpl.APP_TAG, "invoke injectPrivateKey method failed: moudle not cup.");
            Debug.debug("hsm injectPrivateKey>>>>>");
            return false;
        }
    }

    /**
     * Returns an 8-character uppercase code derived from seed and random with a stored key. The
     * keyID comes from a content-provider row matching this app's package name and stays 0 if the
     * query finds nothing or throws. The two strings are zero-padded and XOR-folded to 16 bytes,
     * hex-encoded and split in two. The first half is encrypted, the result is XORed with the
     * second half, and that is encrypted again.
     */
    @Override
    public String getEncryptedUniqueCode(String seed, String random) throws DeviceException {
        Debug.debug("<<<<<hsm getEncryptedUniqueCode");
        int keyID = 0;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.com.meltatia.terminal.provider/query");
            cursor = POSTerminalImpl.getAndoridContext().getContentResolver().query(uri, new String[]{"keyID"}, "packageName=?",
                    new String[]{POSTerminalImpl.getAndoridContext().getPackageName()}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    keyID = cursor.getInt(0);
                    Log.d(TAG, String.format("find keyID : %d", keyID));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "find sn failed:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "uniqueCode:" + seed);
        Log.d(TAG, "randomFactor:" + random);
        Log.d(TAG, "keyID:" + keyID);
        // The open-state check runs only after the provider lookup, so the lookup happens even on
        // a closed device.
        checkNotOpened();

        try {
            // A missing key yields null instead of an exception. If native code lacks isKeyExist,
            // the result is DeviceException(-2).
            if (!HSMInterface.isKeyExist(keyID, 0)) {
                Log.e(TAG, "Union key has not injected:" + keyID);
                return null;
            }
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "No implement.");
            Debug.debug(e.getMessage());
            throw new DeviceException(-2);// not support
        }

        // getBytes() uses the platform default charset, so non-ASCII input gives
        // platform-dependent bytes.
        byte[] input = (seed + random).getBytes();
        // Pads to a multiple of 16 with zero bytes. For example, 20 input bytes leave remainder 4,
        // so 12 zeros are added, giving 32 bytes that the fold below treats as two blocks.
        int remainder = input.length % 16;
        if (remainder != 0) {
            Log.d(TAG, "remainder : " + remainder);
            byte[] pad = new byte[16 - remainder];
            input = concatBuff(input, pad);
        }
        Log.d(TAG, "source:" + ByteConvertStringUtil.bytesToHexString(input, true));
        int index = 0;
        byte[] iv0 = new byte[16];
        // XOR all 16-byte blocks of the zero-padded input together
        while (index < input.length) {
            for (int i = 0; i < 16; i++) {
                iv0[i] = (byte) (iv0[i] ^ input[index]);
                index++;
            }
        }
        // The hex text is split at character 16. The first part's ASCII bytes are the first cipher
        // input, and the rest is the XOR operand; the loop reads 16 of its bytes.
        String str = ByteConvertStringUtil.bytesToHexString(iv0, true);
        String seedStr = str.substring(0, 16);
        String randomStr = str.substring(16);
        // calculateSM4 encrypts the array it is given and returns that same array, or null when
        // the native call does not report success.
        byte[] key = calculateSM4(seedStr.getBytes(), keyID);
        if (key != null) {
            byte[] plain = randomStr.getBytes();
            for (int i = 0; i < 16; i++) {
                // iv0 is reused as the second cipher input, holding the first cipher output XORed
                // with the ASCII bytes of randomStr.
                iv0[i] = (byte) (key[i] ^ plain[i]);
            }
            byte[] res = calculateSM4(iv0, keyID);
            String result = ByteConvertStringUtil.bytesToHexString(res, true);
            Debug.debug("hsm getEncryptedUniqueCode>>>>>");
            // Only the first 8 hex characters are kept, then uppercased.
            return result.substring(0, 8).toUpperCase();
        } else {
            Debug.debug("hsm getEncryptedUniqueCode>>>>>");
            return null;
        }
    }

    /**
     * Calls native keyEncrypt with both algorithm arguments set to 0 and an empty extra array. A
     * positive result means the input was replaced by its ciphertext, and zero or negative gives
     * null. A missing native method becomes DeviceException(-2).
     */
    private byte[] calculateSM4(byte[] in, int keyID) throws DeviceException {
        Debug.debug("<<<<<hsm calculateSM4");
        try {
            // the data is encrypted in place
            if (HSMInterface.keyEncrypt(keyID, 0, 0, in, new byte[]{}) > 0) {
                Debug.debug("hsm calculateSM4>>>>>");
                return in;
            }

        } catch (NoSuchMethodException e) {
            Debug.debug(e.getMessage());
            Log.e(TAG, "calculateSM4 failed! reason : not found keyEncrypt method." );
            throw new DeviceException(-2);
        }
        Debug.debug("hsm calculateSM4>>>>> null");
        return null;
    }

    /**
     * Joins arrays in argument order. With a null argument list or no arguments, it returns an
     * empty array.
     */
    private byte[] concatBuff(byte[]... buffs) {
        if (buffs == null || buffs.length < 1) {
            return new byte[0];
        }
        int length = 0;
        for (byte[] buff : buffs) {
            length += buff.length;
        }
        byte[] out = new byte[length];
        int destPos = 0;
        for (byte[] buff : buffs) {
            System.arraycopy(buff, 0, out, destPos, buff.length);
            destPos += buff.length;
        }
        return out;
    }

    /**
     * Returns false when native code reports a negative result rather than throwing.
     */
    @Override//reset sensors status in HSM layer.
    public boolean resetSensorStatus() throws DeviceException {
        Debug.debug("<<<<<hsm resetSensorStatus");
        checkNotOpened();
        int result = HSMInterface.resetSensorStatus();
        Log.d(HSMDeviceImpl.APP_TAG, "hsm resetSensorStatus,result = " + result);
        Debug.debug("hsm resetSensorStatus>>>>>");
        return result >= 0;
    }

    /**
     * keyIndex goes through checkKeyID with 3 and 50, then checkIntLess0, and keyType is mapped by
     * convertAlgorithm. Indexes above 9 go to the remote service, and 0 through 9 go to native
     * code. A missing native method or a RemoteException becomes -2, and a negative result goes to
     * throwsExceptionByErrorResult.
     */
    @Override
    public int updateKey(int keyIndex, int keyType, byte[] encryptedKey) throws DeviceException {
        Debug.debug("<<<<<hsm updateKey");
        checkNotOpened();
        checkKeyID(keyIndex, 3, 50);
        checkIntLess0(keyIndex);
        int convertAlgorithm = convertAlgorithm(keyType);
        Log.e("DEBUG", "updateKey keyID = " + keyIndex + ",algorithm = " + keyType + ",convertAlgorithm = " + convertAlgorithm);
        int result = -1;
        try {
            // key indexes above 9 are handled by the sdk server service
            if (keyIndex > 9) {
                // The version check runs again here, so a server package that does not pass it
                // makes indexes above 9 fail with -2.
                if (checkSdkServer()) {
                    iAdvanceHsmDeviceService.open(iBinder);
                    result = iAdvanceHsmDeviceService.updateKey(keyIndex, convertAlgorithm, encryptedKey);
                    iAdvanceHsmDeviceService.close();
                } else {
                    throw new DeviceException(-2);
                }
            } else {
                result = HSMInterface.updateKey(keyIndex, convertAlgorithm, encryptedKey);
            }
        } catch (NoSuchMethodException | RemoteException e) {
            Debug.debug(e.getMessage());
            throw new DeviceException(-2);
        }
        Debug.debug("hsm updateKey,result=" + result + ">>>>>");
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        return result;

    }

    /**
     * Unlike keyEncrypt_v1, every index goes to native code; the native count is returned and the
     * data array is used as the buffer.
     */
    @Override
    public int keyEncrypt(int keyIndex, int keyType, int encryptionAlgorithm, byte[] data, byte[] extra) throws DeviceException {
        Debug.debug("<<<<<hsm keyEncrypt");
        checkNotOpened();
        checkKeyID(keyIndex, 3, 50);
        checkIntLess0(keyIndex);
        int convertAlgorithm = convertAlgorithm(keyType);
        Log.e("DEBUG", "keyEncrypt keyID = " + keyIndex + ",algorithm = " + keyType + ",convertAlgorithm = " + convertAlgorithm);
        int result = -1;
        try {
            result = HSMInterface.keyEncrypt(keyIndex, convertAlgorithm, encryptionAlgorithm, data, extra);
        } catch (NoSuchMethodException e) {
            Debug.debug(e.getMessage());
            throw new DeviceException(-2);
        }
        Debug.debug("hsm keyEncrypt,result=" + result + ">>>>>");
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        return result;
    }

    /**
     * Returns bytes instead of a count. For an index above 9, the service returns a new array and
     * recvLen is forced to 0 so the error check passes. For index 0 to 9, the native call works on
     * data and that same array is returned.
     */
    @Override
    public byte[] keyEncrypt_v1(int keyIndex, int keyType, int encryptionAlgorithm, byte[] data, byte[] extra) throws DeviceException {
        Debug.debug("<<<<<hsm keyEncrypt");
        checkNotOpened();
        byte[] result = null;
        checkKeyID(keyIndex, 3, 50);
        checkIntLess0(keyIndex);
        int convertAlgorithm = convertAlgorithm(keyType);
        Log.e("DEBUG", "keyEncrypt_v1 keyID = " + keyIndex + ",algorithm = " + keyType + ",convertAlgorithm = " + convertAlgorithm);
        int recvLen = -1;
        try {
            if (keyIndex > 9) {
                if (checkSdkServer()) {
                    iAdvanceHsmDeviceService.open(iBinder);
                    result = iAdvanceHsmDeviceService.keyEncrypt(keyIndex, convertAlgorithm, encryptionAlgorithm, data, extra);
                    iAdvanceHsmDeviceService.close();
                    recvLen = 0;
                } else {
                    throw new DeviceException(-2);
                }
            } else {
                // The returned array is the caller's data array after the native call, not a copy.
                recvLen = HSMInterface.keyEncrypt(keyIndex, convertAlgorithm, encryptionAlgorithm, data, extra);
                result = data;
            }
        } catch (NoSuchMethodException | RemoteException e) {
            Debug.debug(e.getMessage());
            throw new DeviceException(-2);
        }
        Debug.debug("hsm keyEncrypt_v1,result=" + recvLen + ">>>>>");
        if (recvLen < 0) {
            throwsExceptionByErrorResult(recvLen);
        }
        return result;
    }

    /**
     * Native-only decrypt that returns the native count and uses encryptedData as the buffer,
     * whatever the index.
     */
    @Override
    public int keyDecrypt(int keyIndex, int keyType, int decryptAlgorithm, byte[] encryptedData, byte[] extra) throws DeviceException {
        Debug.debug("<<<<<hsm keyDecrypt");
        checkNotOpened();
        checkKeyID(keyIndex, 3, 50);
        checkIntLess0(keyIndex);
        int convertAlgorithm = convertAlgorithm(keyType);
        Log.e("DEBUG", "keyDecrypt keyID = " + keyIndex + ",algorithm = " + keyType + ",convertAlgorithm = " + convertAlgorithm);
        int result = -1;
        try {
            result = HSMInterface.keyDecrypt(keyIndex, convertAlgorithm, decryptAlgorithm, encryptedData, extra);
        } catch (NoSuchMethodException e) {
            Debug.debug(e.getMessage());
            throw new DeviceException(-2);
        }
        Debug.debug("hsm keyDecrypt,result=" + result + ">>>>>");
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        return result;
    }

    /**
     * Follows keyEncrypt_v1: indexes above 9 use the service's returned array, and lower ones
     * return the caller's encryptedData array after native decryption.
     */
    @Override
    public byte[] keyDecrypt_v1(int keyIndex, int keyType, int decryptAlgorithm, byte[] encryptedData, byte[] extra) throws DeviceException {
        Debug.debug("<<<<<hsm keyDecrypt");
        checkNotOpened();
        byte[] result = null;
        checkKeyID(keyIndex, 3, 50);
        checkIntLess0(keyIndex);
        int convertAlgorithm = convertAlgorithm(keyType);
        Log.e("DEBUG", "keyDecrypt_v1 keyID = " + keyIndex + ",algorithm = " + keyType + ",convertAlgorithm = " + convertAlgorithm);
        int recvLen = -1;
        try {
            if (keyIndex > 9) {
                if (checkSdkServer()) {
                    iAdvanceHsmDeviceService.open(iBinder);
                    result = iAdvanceHsmDeviceService.keyDecrypt(keyIndex, convertAlgorithm, decryptAlgorithm, encryptedData, extra);
                    iAdvanceHsmDeviceService.close();
                    recvLen = 0;
                } else {
                    throw new DeviceException(-2);
                }
            } else {
                recvLen = HSMInterface.keyDecrypt(keyIndex, convertAlgorithm, decryptAlgorithm, encryptedData, extra);
                result = encryptedData;
            }
        } catch (NoSuchMethodException | RemoteException e) {
            Debug.debug(e.getMessage());
            throw new DeviceException(-2);
        }
        Debug.debug("hsm keyDecrypt_v1,result=" + recvLen + ">>>>>");
        if (recvLen < 0) {
            throwsExceptionByErrorResult(recvLen);
        }
        return result;
    }

    /**
     * A false answer from either path is passed to throwsExceptionByErrorResult(-1), so the method
     * does not quietly report a missing key.
     */
    @Override
    public boolean isKeyExist(int keyIndex, int keyType) throws DeviceException {
        Debug.debug("<<<<<hsm isKeyExist");
        checkNotOpened();
        checkKeyID(keyIndex, 3, 50);
        checkIntLess0(keyIndex);
        int convertAlgorithm = convertAlgorithm(keyType);
        Log.e("DEBUG", "isKeyExist keyID = " + keyIndex + ",algorithm = " + keyType + ",convertAlgorithm = " + convertAlgorithm);
        boolean result = false;
        try {
            if (keyIndex > 9) {
                if (checkSdkServer()) {
                    iAdvanceHsmDeviceService.open(iBinder);
                    result = iAdvanceHsmDeviceService.isKeyExist(keyIndex, convertAlgorithm);
                    iAdvanceHsmDeviceService.close();
                } else {
                    throw new DeviceException(-2);
                }
            } else {
                result = HSMInterface.isKeyExist(keyIndex, convertAlgorithm);
            }
        } catch (NoSuchMethodException | RemoteException e) {
            Debug.debug(e.getMessage());
            throw new DeviceException(-2);
        }
        Debug.debug("hsm isKeyExist,result=" + result + ">>>>>");
        if (!result) {
            throwsExceptionByErrorResult(-1);
        }
        return result;
    }

    /**
     * Probes key types 0x8, 0x4, 0x5 and 0x9 in that order and stops at the first hit; a key of
     * type 0x5 is found on the third try. checkKeyID is skipped here, and if no type matches the
     * result is false with no exception.
     */
    @Override
    public boolean isKeyExist(int keyIndex) throws DeviceException {
        Debug.debug("<<<<<hsm isKeyExist keyID = " + keyIndex);
        checkNotOpened();
        checkIntLess0(keyIndex);
        boolean result = false;
        int[] keyTypeArray = {0x8, 0x4, 0x5, 0x9};
        // try each key type until one of them is found
        for (int keyType : keyTypeArray) {
            int convertAlgorithm = convertAlgorithm(keyType);
            Log.e("DEBUG", "isKeyExist keyID = " + keyIndex + ",algorithm = " + keyType + ",convertAlgorithm = " + convertAlgorithm);

            try {
                if (keyIndex > 9) {
                    if (checkSdkServer()) {
                        iAdvanceHsmDeviceService.open(iBinder);
                        result = iAdvanceHsmDeviceService.isKeyExist(keyIndex, convertAlgorithm);
                        iAdvanceHsmDeviceService.close();
                    } else {
                        throw new DeviceException(-2);
                    }
                } else {
                    result = HSMInterface.isKeyExist(keyIndex, convertAlgorithm);
                }
            } catch (NoSuchMethodException e) {
                Debug.debug(e.getMessage());
                throw new DeviceException(-2);
            } catch (RemoteException e) {
                Debug.debug(e.getMessage());
            }
            Debug.debug("hsm isKeyExist, convertAlgorithm = " + convertAlgorithm + ", result=" + result + ">>>>>");
            if (result)
                break;
        }

        return result;
    }

    /**
     * Native-only update with no checkKeyID and no split at index 9; a missing native method gives
     * -2, and a negative result goes to throwsExceptionByErrorResult.
     */
    @Override
    public int updateSM4Key(int keyIndex, byte[] encryptedKey, byte[] extra) throws DeviceException {
        Debug.debug("<<<<<contains updateSM4Key");
        checkNotOpened();
        checkIntLess0(keyIndex);

        Log.e("DEBUG", "updateSM4Key keyID = " + keyIndex);
        int result = -1;
        try {
            result = HSMInterface.updateSM4Key(keyIndex, encryptedKey, extra);
        } catch (NoSuchMethodException e) {
            Debug.debug(e.getMessage());
            throw new DeviceException(-2);
        }
        Debug.debug("contains updateSM4Key,result=" + result + ">>>>>");
        if (result < 0) {
            throwsExceptionByErrorResult(result);
        }
        return result;
    }

    /**
     * Binds to the service by an explicit component name and waits for the callback. An
     * InterruptedException is only logged; the null check below still decides whether open fails.
     */
    private void bindIAdvanceHsmDeviceAidl() throws DeviceException {
        Debug.debug("<<<<<IAdvanceHsmDevice bindIAdvanceHsmDeviceAidl");
        Context context = POSTerminalImpl.getAndoridContext();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.meltatia.sdk.server",
                "com.meltatia.sdk.server.service.HsmExtDeviceService"));

        // Reusing one connection object keeps the instance passed to unbindService in close() the
        // same as the one that was bound.
        if (iAdvanceHsmDeviceConnection == null) {
            iAdvanceHsmDeviceConnection = new IAdvanceHsmDeviceConnection();
        }
        try {
            // The service is started if it is not running.
            context.bindService(intent, iAdvanceHsmDeviceConnection, Context.BIND_AUTO_CREATE);
            // The semaphore starts with no permits, so this blocks until onServiceConnected
            // releases one, for at most 3 seconds. After a timeout iAdvanceHsmDeviceService is
            // still null, and the check below fails open().
            semaphore.tryAcquire(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Debug.debug(e.getMessage());
        }

        if (iAdvanceHsmDeviceService == null) {
            throw new DeviceException(-6,
                    "bind IAdvanceHsmDevice failed," +
                            "IAdvanceHsmDevice =" + iAdvanceHsmDeviceService);
        }
        Debug.debug("IAdvanceHsmDevice bindIAdvanceHsmDeviceAidl>>>>>");
    }

    /**
     * True only when the package com.meltatia.sdk.server has version code 7 or higher. Otherwise
     * open() skips binding, and service-backed indexes fail with -2.
     */
    private boolean checkSdkServer() {
        // Reads the installed version code of the server package on each call; this runs in open()
        // and before every service-backed request.
        int versioncode = SystemUtil.getAPPVersionCodeFromAPP(POSTerminalImpl.getAndoridContext(),
                "com.meltatia.sdk.server");

        return versioncode >= 7;
    }

    /**
     * Inner class that writes the outer proxy and binder fields. It signals the opener through the
     * shared semaphore.
     */
    private class IAdvanceHsmDeviceConnection implements ServiceConnection {
        /**
         * The proxy and binder are stored before release(), so the opener sees them once
         * tryAcquire returns. If getInterfaceDescriptor throws, nothing is stored or released, and
         * open() waits the full 3 seconds and then fails.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                Debug.debug("<<<<<IAdvanceHsmDevice onServiceConnected + service=" + service.getInterfaceDescriptor());
                iAdvanceHsmDeviceService = IAdvanceHsmDevice.Stub.asInterface(service);
                iBinder = service;
                semaphore.release();
                Debug.debug("IAdvanceHsmDevice onServiceConnected = " + iAdvanceHsmDeviceService + ">>>>>");
            } catch (RemoteException e) {
                Debug.debug(e.getMessage());
            }
        }

        /**
         * Leaves the old proxy in place. A call through it after the remote process is gone fails
         * with a RemoteException, which most key methods turn into -2 and isKeyExist(int) only
         * logs.
         */
        public void onServiceDisconnected(ComponentName name) {
        }
    }

}
