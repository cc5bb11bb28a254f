/*
 * Defines a Binder IPC contract with three calls: saving an extension log by id and enable flag,
 * and two notices that a listener binder died. A caller turns an IBinder into this interface with
 * Stub.asInterface, which returns the local object for an in-process binder or else a Proxy that
 * marshals each call into a Parcel and sends it with transact. On the receiving side
 * Stub.onTransact reads the arguments back in the same order and invokes the implementation. A
 * process-wide fallback, installed once through setDefaultImpl, serves proxy calls whose
 * transaction was not handled.
 */
package com.brarovik.log.server.ext;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILogServerExt extends IInterface
{
  /** Default implementation that does nothing. */
  public static class Default implements ILogServerExt
  {
    @Override public IBinder asBinder()
    {
      return null;
    }

    @Override public void listenerDied(IBinder who) throws RemoteException
    {
    }

    @Override public void listenerDiedByServiceName(IBinder who, String pkgName, String action) throws RemoteException
    {
    }

    @Override public String saveExtensionLog(int logId, boolean logEnable) throws RemoteException
    {
      return null;
    }
  }

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements ILogServerExt
  {
    /**
     * Every proxy call writes this as the interface token and every incoming transaction checks it
     * with enforceInterface, so both sides must use the same string.
     */
    private static final String DESCRIPTOR = "com.brarovik.log.server.ext.ILogServerExt";

    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // attachInterface makes queryLocalInterface on this binder return this object, which is how
      // asInterface skips the proxy for in-process callers.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an ILogServerExt interface,
     * generating a proxy if needed.
     */
    public static ILogServerExt asInterface(IBinder obj)
    {
      // A null binder yields null rather than a proxy.
      if ((obj==null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof ILogServerExt))) {
        return ((ILogServerExt)iin);
      }
      // No local object was found, so the binder lives in another process and calls go through a
      // Proxy that marshals them.
      return new ILogServerExt.Stub.Proxy(obj);
    }

    @Override public IBinder asBinder()
    {
      return this;
    }

    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
        // INTERFACE_TRANSACTION asks which descriptor this binder implements and is answered
        // without enforceInterface.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_saveExtensionLog:
        {
          data.enforceInterface(DESCRIPTOR);
          int _arg0;
          _arg0 = data.readInt();
          boolean _arg1;
          // The boolean travels as an int, and any nonzero value reads as true, matching the 1 or
          // 0 the proxy writes.
          _arg1 = (0!=data.readInt());
          String _result = this.saveExtensionLog(_arg0, _arg1);
          // The no-exception header goes before the result so that the proxy's readException
          // consumes it before reading the string.
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_listenerDied:
        {
          data.enforceInterface(DESCRIPTOR);
          IBinder _arg0;
          _arg0 = data.readStrongBinder();
          this.listenerDied(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_listenerDiedByServiceName:
        {
          data.enforceInterface(DESCRIPTOR);
          IBinder _arg0;
          _arg0 = data.readStrongBinder();
          String _arg1;
          _arg1 = data.readString();
          String _arg2;
          _arg2 = data.readString();
          this.listenerDiedByServiceName(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
      }
      // Unrecognised codes are left to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements ILogServerExt
    {
      /**
       * The remote object's binder, which asBinder hands back so the proxy can be passed on again.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      @Override public IBinder asBinder()
      {
        return mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override public String saveExtensionLog(int logId, boolean logEnable) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(logId);
          _data.writeInt(((logEnable)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_saveExtensionLog, _data, _reply, 0);
          // transact returns false when the remote side did not handle the code; if a default
          // implementation is installed, it then serves the call locally and no reply is read.
          if ( !_status && getDefaultImpl() != null ) {
            return getDefaultImpl().saveExtensionLog(logId, logEnable);
          }
          // readException rethrows any exception the remote side wrote into the reply, and only
          // after that is the result string read.
          _reply.readException();
          String _result = _reply.readString();
          return _result;
        }
        finally {
          // Both parcels come from a shared pool via obtain, so finally returns them on every
          // path, including the fallback return and thrown exceptions.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public void listenerDied(IBinder who) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(who);
          boolean _status = mRemote.transact(Stub.TRANSACTION_listenerDied, _data, _reply, 0);
          if ( !_status && getDefaultImpl() != null ) {
            getDefaultImpl().listenerDied(who);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public void listenerDiedByServiceName(IBinder who, String pkgName, String action) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(who);
          _data.writeString(pkgName);
          _data.writeString(action);
          boolean _status = mRemote.transact(Stub.TRANSACTION_listenerDiedByServiceName, _data, _reply, 0);
          if ( !_status && getDefaultImpl() != null ) {
            getDefaultImpl().listenerDiedByServiceName(who, pkgName, action);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Shared by all proxies in the process and written only through setDefaultImpl.
       */
      public static com.brarovik.log.server.ext.ILogServerExt sDefaultImpl;
    }

    /**
     * Codes run consecutively from FIRST_CALL_TRANSACTION: saveExtensionLog is +0, listenerDied
     * +1, listenerDiedByServiceName +2, and both sides must agree on this numbering.
     */
    static final int TRANSACTION_saveExtensionLog = (IBinder.FIRST_CALL_TRANSACTION + 0);

    static final int TRANSACTION_listenerDied = (IBinder.FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_listenerDiedByServiceName = (IBinder.FIRST_CALL_TRANSACTION + 2);

    /**
     * Installs the fallback at most once: returns false if one is already set or impl is null, and
     * true only when the first non-null impl is stored.
     */
    public static boolean setDefaultImpl(com.brarovik.log.server.ext.ILogServerExt impl) {
      if ( Stub.Proxy.sDefaultImpl != null ) {
        return false;
      }
      if ( impl != null ) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static com.brarovik.log.server.ext.ILogServerExt getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }

  public String saveExtensionLog(int logId, boolean logEnable) throws RemoteException;

  public void listenerDied(IBinder who) throws RemoteException;

  public void listenerDiedByServiceName(IBinder who, String pkgName, String action) throws RemoteException;
}
