/*
 * Defines a Binder IPC contract for a word and dictionary service, plus the plumbing that carries
 * its calls between processes. A client passes the IBinder it receives to Stub.asInterface. In the
 * same process it gets the Stub implementation itself; otherwise it gets a Proxy that packs each
 * call into a Parcel tagged with DESCRIPTOR and a transaction code. On the service side,
 * Stub.onTransact checks that token, reads the arguments in the same order, invokes the abstract
 * method and writes an exception marker followed by any result. ParcelableHelper carries the
 * nullable WordListData result, and Default supplies do-nothing answers.
 */
package com.britetix.ispeecher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRecallService extends IInterface
{
    /**
     * Interface token that every Proxy request writes first and that onTransact verifies, so both
     * ends must use the identical string. It is also the key under which queryLocalInterface finds
     * a local Stub.
     */
    String DESCRIPTOR = "com.britetix.ispeecher.IRecallService";
    /**
     * This is the only method that returns a Parcelable, and its result may be null, so it travels
     * with a presence flag written by ParcelableHelper.
     */
    public WordListData GetAllData() throws RemoteException;
    public void ClearNotify() throws RemoteException;
    public void ReloadData() throws RemoteException;
    public void UpdateTTS() throws RemoteException;
    public void GetWord(String word) throws RemoteException;
    public void LoadStarDict(String path) throws RemoteException;
    public void UnLoadStarDict() throws RemoteException;
    public void InsertFavor(String word,String Phonetic,String Paraphrase) throws RemoteException;
    public void DeleteFavor(String word) throws RemoteException;
    public boolean CheckFavor(String word) throws RemoteException;
    /**
     * The int is passed back unchanged through reply.writeInt and readInt.
     */
    public int GetWordIndex(String word) throws RemoteException;
    public void DownloadWordVoice(String Word,String url1,String url2) throws RemoteException;
    /**
     * Proxy transacts with flags 0, so this call is synchronous and the client thread waits until
     * the service's implementation returns.
     */
    public void WaitDownloadFinish() throws RemoteException;
    /**
     * Encodes a possibly null Parcelable as an int flag followed by the object's fields, so the
     * reader knows whether to call the creator. The two package-level methods only forward to the
     * private nullable variants.
     */
    abstract class ParcelableHelper {
        static Object readParcelable(Parcel in, Parcelable.Creator c) {
            return readNullableParcelable(in, c);
        }

        static void writeParcelable(Parcel dest, Parcelable p, int i) {
            writeNullableParcelable(dest, p, i);
        }

        /**
         * Reads the flag written by writeNullableParcelable. Any nonzero value means an object
         * follows, and c rebuilds it from the current parcel position. A 0 yields null and reads
         * nothing more.
         */
        private static Object readNullableParcelable(Parcel in, Parcelable.Creator c) {
            return ((in.readInt()!=0)?c.createFromParcel(in):null);
        }

        /**
         * Writes 1 and then the object's fields, or only 0 for null, and passes the flags i on to
         * writeToParcel. The reader must consume data in the same order, or every later value
         * shifts.
         */
        private static void writeNullableParcelable(Parcel dest, Parcelable p, int i) {
            if ((p!=null)) {
                dest.writeInt(1);
                p.writeToParcel(dest, i);
            } else {
                dest.writeInt(0);
            }
        }
    }
    /**
     * Service-side base class: a service subclasses Stub, implements the methods and hands the
     * instance out as its IBinder. Each TRANSACTION_ constant is the code that Proxy sends and
     * onTransact switches on, so a method must keep the same number on both sides. Code 1 equals
     * IBinder.FIRST_CALL_TRANSACTION.
     */
    public abstract class Stub extends Binder implements IRecallService {
        static final int TRANSACTION_GetAllData = 1;
        static final int TRANSACTION_ClearNotify = 2;
        static final int TRANSACTION_ReloadData = 3;
        static final int TRANSACTION_UpdateTTS  = 4;
        static final int TRANSACTION_GetWord  = 5;
        static final int TRANSACTION_LoadStarDict  = 6;
        static final int TRANSACTION_UnLoadStarDict  = 7;
        static final int TRANSACTION_InsertFavor  = 8;
        static final int TRANSACTION_DeleteFavor  = 9;
        static final int TRANSACTION_CheckFavor  = 10;
        static final int TRANSACTION_GetWordIndex = 11;
        static final int TRANSACTION_DownloadWordVoice  = 12;
        static final int TRANSACTION_WaitDownloadFinish  = 13;
        /**
         * Attaching this object under DESCRIPTOR lets queryLocalInterface return it directly,
         * which is how asInterface skips the Proxy for in-process callers.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRecallService interface,
         * generating a proxy if needed.
         */
        public static com.britetix.ispeecher.IRecallService asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result.
            if ((obj==null)) {
                return null;
            }
            // queryLocalInterface returns the attached object only when obj lives in this process.
            // Calls then go straight to the implementation without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRecallService))) {
                return ((IRecallService)iin);
            }
            // For a remote binder, every call goes through Proxy and is marshalled by transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so this same object is what clients receive.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user transaction codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are sent without it and skip the check. enforceInterface
            // throws a SecurityException when the caller's token differs from DESCRIPTOR.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Answers the framework's descriptor query with the interface name instead of
                // calling any method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_GetAllData: {
                    WordListData _result = this.GetAllData();
                    // writeNoException must precede any result, because Proxy calls readException
                    // first and only then reads the value.
                    reply.writeNoException();
                    // The flag 1 equals Parcelable.PARCELABLE_WRITE_RETURN_VALUE and is passed on
                    // to writeToParcel. A null result is sent as the single int 0 and reaches the
                    // client as null.
                    ParcelableHelper.writeParcelable(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_ClearNotify:
                {
                    this.ClearNotify();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_ReloadData:{
                    this.ReloadData();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_UpdateTTS:{
                    this.UpdateTTS();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GetWord:{
                    // Arguments are read in exactly the order Proxy wrote them, and a null string
                    // written by the client is read back as null.
                    String word=data.readString();
                    this.GetWord(word);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_LoadStarDict:{
                    String dict=data.readString();
                    this.LoadStarDict(dict);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_UnLoadStarDict:{
                    this.UnLoadStarDict();
                    reply.writeNoException();
                    return true;
                }
                // The three strings are matched only by position. If Proxy.InsertFavor wrote them
                // in a different order, Phonetic would silently arrive as word, because nothing
                // labels them.
                case TRANSACTION_InsertFavor :{
                    String word=data.readString();
                    String Phonetic=data.readString();
                    String Paraphrase=data.readString();
                    this.InsertFavor(word,Phonetic,Paraphrase);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_DeleteFavor:{
                    String word=data.readString();
                    this.DeleteFavor(word);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_CheckFavor:{
                    String word=data.readString();
                    boolean result=this.CheckFavor(word);
                    reply.writeNoException();
                    // The boolean travels as the int 1 or 0, and Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(result?1:0);
                    return true;
                }
                case TRANSACTION_GetWordIndex:{
                    String word=data.readString();
                    int result=this.GetWordIndex(word);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Dispatch depends only on the code value, not on case order, so
                // WaitDownloadFinish (13) may appear before DownloadWordVoice (12).
                case TRANSACTION_WaitDownloadFinish:
                {
                    this.WaitDownloadFinish();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_DownloadWordVoice:
                {
                    String Word=data.readString();
                    String url1=data.readString();
                    String url2=data.readString();
                    this.DownloadWordVoice(Word,url1,url2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall back to Binder's default handling, which covers the
            // framework's own codes and returns false for unrecognised ones.
            return super.onTransact(code, data, reply, flags);
        }
        private static class Proxy implements com.britetix.ispeecher.IRecallService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public WordListData GetAllData() throws RemoteException {
                // The Parcels come from a pool and return to it through recycle, so they must not
                // be touched after the finally block.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                WordListData _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_GetAllData, data, reply, 0);
                    // readException rethrows an exception that the service wrote in place of
                    // writeNoException, so the result is read only after a normal return.
                    reply.readException();
                    // WordListData.CREATOR rebuilds the object, and a 0 flag from the service
                    // gives null.
                    _result = ((WordListData) ParcelableHelper.readParcelable(reply, WordListData.CREATOR));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
            @Override
            public void ClearNotify() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_ClearNotify, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void ReloadData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_ReloadData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void UpdateTTS() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_UpdateTTS, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void GetWord(String word) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(word);
                    mRemote.transact(TRANSACTION_GetWord, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void LoadStarDict(String dict) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dict);
                    mRemote.transact(TRANSACTION_LoadStarDict, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void UnLoadStarDict() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_UnLoadStarDict, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void InsertFavor(String word,String Phonetic,String Paraphrase) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(word);
                    _data.writeString(Phonetic);
                    _data.writeString(Paraphrase);
                    mRemote.transact(TRANSACTION_InsertFavor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public void DeleteFavor(String word) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(word);
                    mRemote.transact(TRANSACTION_DeleteFavor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override
            public boolean CheckFavor(String word) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(word);
                    mRemote.transact(TRANSACTION_CheckFavor, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero value means true, mirroring the 1 or 0 that onTransact writes.
                    _result = (_reply.readInt()!=0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override
            public int GetWordIndex(String word) throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(word);
                    mRemote.transact(TRANSACTION_GetWordIndex, _data, _reply, 0);
                    _reply.readException();
                    _result = (_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override
            public void DownloadWordVoice(String Word,String url1,String url2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(Word);
                    _data.writeString(url1);
                    _data.writeString(url2);
                    mRemote.transact(TRANSACTION_DownloadWordVoice, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void WaitDownloadFinish() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Because transact is synchronous here, the caller stays blocked for as long
                    // as the service's WaitDownloadFinish runs.
                    mRemote.transact(TRANSACTION_WaitDownloadFinish, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
    /**
     * Do-nothing implementation: void methods have no effect, GetAllData returns null, CheckFavor
     * returns false, GetWordIndex returns 0 and asBinder returns null, so no Binder stands behind
     * it.
     */
    class Default implements IRecallService {
        @Override
        public IBinder asBinder() {
            return null;
        }
        @Override
        public WordListData GetAllData() {
            return null;
        }
        @Override public void ClearNotify() {
        }
        @Override public void ReloadData() {
        }
        @Override public void UpdateTTS() {
        }
        @Override public void GetWord(String word) {
        }
        @Override public void LoadStarDict(String dict){

        }
        @Override public void UnLoadStarDict(){

        }

        @Override
        public void InsertFavor(String word, String Phonetic, String Paraphrase) {

        }

        @Override
        public void DeleteFavor(String word) {

        }

        @Override
        public boolean CheckFavor(String word) {
            return false;
        }

        @Override
        public int GetWordIndex(String word) {
            return 0;
        }
        @Override
        public void DownloadWordVoice(String Word,String url1,String url2){

        }

        @Override
        public void WaitDownloadFinish() {

        }
    }
}
