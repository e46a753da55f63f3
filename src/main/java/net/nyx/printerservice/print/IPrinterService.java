/*
 * Defines a Binder interface for a printer service with three calls, each returning an int status
 * from the remote side. A caller turns a service IBinder into an IPrinterService through
 * asInterface. That yields either the in-process implementation or a Proxy that packs each call
 * into a Parcel. On the service side, Stub.onTransact reads the same Parcel layout and calls the
 * implementation. Proxy and Stub must agree on the transaction codes and on the order of fields:
 * interface token, then the optional byte array, then an exception header and the int result in
 * the reply.
 */
package net.nyx.printerservice.print;

/**
 * Client side of the Nyx printer service's AIDL (the built-in printer of the terminal): raw ESC/POS
 * data, the end of a job with paper feed and cut, and the cash drawer.
 */
public interface IPrinterService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements IPrinterService
  {
    private static final java.lang.String DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an net.nyx.printerservice.print.IPrinterService interface,
     * generating a proxy if needed.
     */
    public static IPrinterService asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null interface, so the caller must check the result before using it.
      if ((obj==null)) {
        return null;
      }
      // When the service lives in the same process, queryLocalInterface returns the Stub itself
      // and calls skip Parcel marshalling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IPrinterService))) {
        return ((IPrinterService)iin);
      }
      return new IPrinterService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      int _result;
      switch (code)
      {
        // Answers the descriptor query without an interface token, as Binder expects for this
        // system code.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_printEscposData:
        {
          // Each call checks the caller's interface token before reading arguments, so a Parcel
          // meant for another interface is rejected.
          data.enforceInterface(descriptor);
          _result = this.printEscposData(data.createByteArray());
          break;
        }
        case TRANSACTION_printEndAutoOut:
        {
          data.enforceInterface(descriptor);
          _result = this.printEndAutoOut();
          break;
        }
        case TRANSACTION_openCashBox:
        {
          data.enforceInterface(descriptor);
          _result = this.openCashBox();
          break;
        }
        default:
        {
          // Codes not handled here go to Binder's default handling, which returns false for codes
          // it does not know.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // All three calls share this reply: a no-exception header, then the int. Proxy.call reads
      // them in that order.
      reply.writeNoException();
      reply.writeInt(_result);
      return true;
    }
    private static class Proxy implements IPrinterService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public int printEscposData(byte[] data) throws android.os.RemoteException
      {
        return call(TRANSACTION_printEscposData, data);
      }
      @Override public int printEndAutoOut() throws android.os.RemoteException
      {
        return call(TRANSACTION_printEndAutoOut, null);
      }
      @Override public int openCashBox() throws android.os.RemoteException
      {
        return call(TRANSACTION_openCashBox, null);
      }
      /**
       * Only printEscposData carries a payload, so bytes is ignored for the other codes; the write
       * order must match what onTransact reads.
       */
      private int call(int code, byte[] bytes) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (code == TRANSACTION_printEscposData) _data.writeByteArray(bytes);
          mRemote.transact(code, _data, _reply, 0);
          // Rethrows an exception sent back by the service before the int is read.
          _reply.readException();
          return _reply.readInt();
        }
        finally {
          // Recycling in finally returns both Parcels to the pool even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Both sides number the calls from FIRST_CALL_TRANSACTION; changing an offset breaks calls to
     * an already installed service.
     */
    static final int TRANSACTION_printEscposData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_printEndAutoOut = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_openCashBox = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
  }
  /** Sends raw ESC/POS bytes to the printer. */
  public int printEscposData(byte[] data) throws android.os.RemoteException;
  /** Ends the job: feeds the paper out and cuts. */
  public int printEndAutoOut() throws android.os.RemoteException;
  /** Pulses the cash drawer. */
  public int openCashBox() throws android.os.RemoteException;
}
