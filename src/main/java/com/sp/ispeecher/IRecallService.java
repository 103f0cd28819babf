/*
 * Defines a Binder IPC contract of thirteen remote calls and the plumbing that carries them
 * between processes. A client turns a service IBinder into an IRecallService through
 * Stub.asInterface. That returns the service object itself when caller and service share a
 * process, or a Proxy otherwise. Each Proxy method packs the interface token and its arguments
 * into a Parcel, sends them under a transaction code and unpacks the reply. On the service side,
 * Stub.onTransact reads the same fields in the same order, calls the concrete method and writes
 * the result back. Transaction codes, argument order and result encoding must match on both sides
 * or calls will not line up.
 */
package com.sp.ispeecher;

/**
 * Every method throws RemoteException because a call through Proxy can fail in the Binder layer or
 * carry back an exception raised by the service.
 */
public interface IRecallService extends android.os.IInterface
{
	/**
	 * No-op implementation: void methods do nothing, GetAllData and asBinder return null,
	 * CheckFavor returns false and GetWordIndex returns 0. An instance can be registered through
	 * Stub.setDefaultImpl as the fallback a Proxy uses when the remote binder does not handle a
	 * transaction.
	 */
	public static class Default implements com.sp.ispeecher.IRecallService {
		@Override
		public void LoadStarDict(String file) throws android.os.RemoteException {
		}

		@Override
		public void UnLoadStarDict() throws android.os.RemoteException {
		}

		@Override
		public void ClearNotify() throws android.os.RemoteException {
		}

		@Override
		public void ReloadData() throws android.os.RemoteException {
		}

		@Override
		public void UpdateTTS() throws android.os.RemoteException {
		}

		@Override
		public ServiceData GetAllData() throws android.os.RemoteException {
			return null;
		}

		@Override
		public void GetWord(String word) throws android.os.RemoteException {
		}

		@Override
		public void InsertFavor(String word_, String word_trans, String word_def) throws android.os.RemoteException {
		}

		@Override
		public void DeleteFavor(String word_) throws android.os.RemoteException {
		}

		@Override
		public boolean CheckFavor(String word_) throws android.os.RemoteException {
			return false;
		}

		@Override
		public int GetWordIndex(String word_) throws android.os.RemoteException {
			return 0;
		}

		@Override
		public void DownloadWordVoice(String word_, String uri_, String dir_) throws android.os.RemoteException {
		}

		@Override
		public void WaitDownloadFinish() throws android.os.RemoteException {
		}

		@Override
		public android.os.IBinder asBinder() {
			return null;
		}
	}

	/**
	 * Base class for the service-side implementation: a subclass supplies the thirteen methods,
	 * and the Binder framework delivers incoming calls to onTransact, which decodes them and
	 * dispatches to those methods.
	 */
	public static abstract class Stub extends android.os.Binder
			implements com.sp.ispeecher.IRecallService {
		/**
		 * Each Proxy call writes this as the interface token, and each onTransact case checks it
		 * with enforceInterface, so a parcel built for another interface is rejected before any
		 * argument is read.
		 */
		private static final String DESCRIPTOR = "com.sp.ispeecher.IRecallService";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and follow their own order, not the
		 * declaration order of the interface methods. Proxy and onTransact share these constants,
		 * but a client built against different numbers would invoke a different method.
		 */
		static final int TRANSACTION_GetAllData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_ClearNotify = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_ReloadData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_UpdateTTS = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_GetWord = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_LoadStarDict = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_UnLoadStarDict = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_InsertFavor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_DeleteFavor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_CheckFavor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_GetWordIndex = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_DownloadWordVoice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_WaitDownloadFinish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it when the binder belongs to the caller's own process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.sp.ispeecher.IRecallService asInterface(
				android.os.IBinder paramIBinder) {
			// A null binder yields null instead of a Proxy wrapping nothing.
			if (paramIBinder == null) {
				return null;
			}
			// A non-null match means the Stub lives in this process; returning it directly skips
			// parceling, so arguments and results are passed as plain Java references.
			android.os.IInterface localIInterface = paramIBinder
					.queryLocalInterface(DESCRIPTOR);
			if (localIInterface
					instanceof com.sp.ispeecher.IRecallService) {
				return (com.sp.ispeecher.IRecallService) localIInterface;
			}
			// Otherwise the binder belongs to another process, and every call is marshalled
			// through a new Proxy.
			return new com.sp.ispeecher.IRecallService.Stub.Proxy(
					paramIBinder);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * paramInt1 is the transaction code, paramParcel1 the request a Proxy wrote, paramParcel2
		 * the reply and paramInt2 the call flags; returning true tells Binder the code was
		 * handled.
		 */
		public boolean onTransact(int paramInt1,
	            android.os.Parcel paramParcel1, android.os.Parcel paramParcel2,
	            int paramInt2) throws android.os.RemoteException {
	        switch (paramInt1) {
	        // Answers the framework's interface query with DESCRIPTOR without reading the request.
	        case INTERFACE_TRANSACTION:
	            paramParcel2.writeString(DESCRIPTOR);
	            return true;

	        case TRANSACTION_GetAllData:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            com.sp.ispeecher.ServiceData localServiceData = GetAllData();
	            // The no-exception header must come before any result, because Proxy calls
	            // readException before reading the result.
	            paramParcel2.writeNoException();
	            // The result is encoded as a presence flag: 1 followed by the ServiceData fields,
	            // or a lone 0 for null. Proxy.GetAllData decodes this back into an object or null.
	            if (localServiceData != null) {
	                paramParcel2.writeInt(1);
	                localServiceData.writeToParcel(paramParcel2,
	                        android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	            } else {
	                paramParcel2.writeInt(0);
	            }
	            return true;

	        case TRANSACTION_ClearNotify:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            ClearNotify();
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_ReloadData:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            ReloadData();
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_UpdateTTS:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            UpdateTTS();
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_GetWord:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            String word = paramParcel1.readString();
	            this.GetWord(word);
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_LoadStarDict:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            String file = paramParcel1.readString();
	            this.LoadStarDict(file);
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_UnLoadStarDict:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            this.UnLoadStarDict();
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_InsertFavor:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            // Strings carry no names, so they must be read in exactly the order
	            // Proxy.InsertFavor wrote them; swapping two reads would silently swap word_,
	            // word_trans and word_def at the service.
	            String word_ = paramParcel1.readString();
	            String word_trans = paramParcel1.readString();
	            String word_def = paramParcel1.readString();

	            this.InsertFavor(word_, word_trans, word_def);
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_DeleteFavor:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            String word__ = paramParcel1.readString();

	            this.DeleteFavor(word__);
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_CheckFavor:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            String word___ = paramParcel1.readString();

	            boolean isFavored = this.CheckFavor(word___);

	            paramParcel2.writeNoException();
	            // The boolean travels as an int, 1 for true and 0 for false; Proxy.CheckFavor
	            // treats any non-zero value as true.
	            paramParcel2.writeInt((isFavored ? 1 : 0));
	            return true;

	        case TRANSACTION_GetWordIndex:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            String word____ = paramParcel1.readString();

	            int index = this.GetWordIndex(word____);

	            paramParcel2.writeNoException();
	            paramParcel2.writeInt(index);
	            return true;

	        case TRANSACTION_DownloadWordVoice:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            // Read order word, uri, dir mirrors the write order in Proxy.DownloadWordVoice.
	            String word_1 = paramParcel1.readString();
	            String uri = paramParcel1.readString();
	            String dir = paramParcel1.readString();
	            this.DownloadWordVoice(word_1, uri, dir);
	            paramParcel2.writeNoException();
	            return true;

	        case TRANSACTION_WaitDownloadFinish:
	            paramParcel1.enforceInterface(DESCRIPTOR);
	            this.WaitDownloadFinish();
	            paramParcel2.writeNoException();
	            return true;
	        }

	        // Codes not matched above go to Binder's own handling, which returns false for codes
	        // it does not recognise; a Proxy then sees transact return false.
	        return super.onTransact(paramInt1, paramParcel1, paramParcel2,
	                paramInt2);
	    }

		private static class Proxy implements
				com.sp.ispeecher.IRecallService {
			/**
			 * Fallback consulted only when transact returns false. Because it is static, one
			 * instance is shared by every Proxy in the process, and it is set only through
			 * Stub.setDefaultImpl.
			 */
			public static com.sp.ispeecher.IRecallService sDefaultImpl;
			/**
			 * Binder of the remote Stub; every call goes through it.
			 */
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder paramIBinder) {
				mRemote = paramIBinder;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public com.sp.ispeecher.ServiceData GetAllData() throws android.os.RemoteException
		    {
		        android.os.Parcel _data = android.os.Parcel.obtain();
		        android.os.Parcel _reply = android.os.Parcel.obtain();
		        com.sp.ispeecher.ServiceData _result;
		        try {
		            _data.writeInterfaceToken(DESCRIPTOR);
		            // Flags 0 make the call block until the service has run GetAllData and filled
		            // _reply.
		            boolean _status = mRemote.transact(TRANSACTION_GetAllData, _data, _reply, 0);
		            // transact returns false when the remote side did not handle the code. With a
		            // default implementation registered, the call is answered locally instead, and
		            // _reply is never read.
		            if (!_status && getDefaultImpl() != null) {
		                return getDefaultImpl().GetAllData();
		            }
		            // Rethrows an exception the service side recorded in the reply header; on
		            // success it only consumes that header.
		            _reply.readException();
		            // Reads the presence flag written by onTransact: non-zero means a ServiceData
		            // follows, and 0 means the service returned null.
		            if ((0 != _reply.readInt())) {
		                _result = com.sp.ispeecher.ServiceData.CREATOR.createFromParcel(_reply);
		            } else {
		                _result = null;
		            }
		        } finally {
		            // Recycling in finally returns both parcels to the pool even when transact or
		            // readException throws, and also on the early return to the default
		            // implementation.
		            _reply.recycle();
		            _data.recycle();
		        }
		        return _result;
		    }
			/**
			 * Carries no arguments and no result; the reply is read only for a possible exception.
			 */
			public void ClearNotify() throws android.os.RemoteException
		    {
		        android.os.Parcel _data = android.os.Parcel.obtain();
		        android.os.Parcel _reply = android.os.Parcel.obtain();
		        try {
		            _data.writeInterfaceToken(DESCRIPTOR);
		            boolean _status = mRemote.transact(TRANSACTION_ClearNotify, _data, _reply, 0);
		            if (!_status && getDefaultImpl() != null) {
		                getDefaultImpl().ClearNotify();
		                return;
		            }
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }

			 @Override public void ReloadData() throws android.os.RemoteException
			 {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            boolean _status = mRemote.transact(TRANSACTION_ReloadData, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().ReloadData();
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			 }

			 @Override public void UpdateTTS() throws android.os.RemoteException
			 {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            boolean _status = mRemote.transact(TRANSACTION_UpdateTTS, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().UpdateTTS();
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			 }

			 @Override public void GetWord(String word) throws android.os.RemoteException
			 {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            // A null word is written as a null string and read back as null by
			            // onTransact.
			            _data.writeString(word);
			            boolean _status = mRemote.transact(TRANSACTION_GetWord, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().GetWord(word);
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			 }

			 @Override public void LoadStarDict(String file) throws android.os.RemoteException
			 {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            _data.writeString(file);
			            boolean _status = mRemote.transact(TRANSACTION_LoadStarDict, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().LoadStarDict(file);
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			 }

			 @Override public void UnLoadStarDict() throws android.os.RemoteException
			 {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            boolean _status = mRemote.transact(TRANSACTION_UnLoadStarDict, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().UnLoadStarDict();
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			 }

			 @Override
			 public void InsertFavor(String word_,String word_trans,String word_def) throws android.os.RemoteException
			 {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            _data.writeString(word_);
			            // The three strings go in the order onTransact reads them: word_,
			            // word_trans, then word_def.
			            _data.writeString(word_trans);
			            _data.writeString(word_def);

			            boolean _status = mRemote.transact(TRANSACTION_InsertFavor, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().InsertFavor(word_,word_trans,word_def);
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			 }

			 @Override
			public void DeleteFavor(String word_) throws android.os.RemoteException {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            _data.writeString(word_);
			            boolean _status = mRemote.transact(TRANSACTION_DeleteFavor, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().DeleteFavor(word_);
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			}

			 @Override
			public boolean CheckFavor(String word_) throws android.os.RemoteException {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        boolean isFavored;
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            _data.writeString(word_);

			            boolean _status = mRemote.transact(TRANSACTION_CheckFavor, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                return getDefaultImpl().CheckFavor(word_);
			            }
			            _reply.readException();
			            // Any non-zero int counts as true, mirroring the 1 or 0 written by
			            // onTransact.
			            isFavored = _reply.readInt() != 0;
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
				return isFavored;
			}

			 @Override
			 public int GetWordIndex(String word_) throws android.os.RemoteException
			 {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        int index;
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            _data.writeString(word_);

			            boolean _status = mRemote.transact(TRANSACTION_GetWordIndex, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                return getDefaultImpl().GetWordIndex(word_);
			            }
			            _reply.readException();
			            // The int is returned as the service produced it; no range or sentinel is
			            // checked here.
			            index = _reply.readInt();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
				return index;
			 }

			 @Override
			public void DownloadWordVoice(String word_, String uri_, String dir_) throws android.os.RemoteException {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            _data.writeString(word_);
			            _data.writeString(uri_);
			            _data.writeString(dir_);

			            boolean _status = mRemote.transact(TRANSACTION_DownloadWordVoice, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().DownloadWordVoice(word_,uri_,dir_);
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			}

			 @Override
			public void WaitDownloadFinish() throws android.os.RemoteException {
				 android.os.Parcel _data = android.os.Parcel.obtain();
			        android.os.Parcel _reply = android.os.Parcel.obtain();
			        try {
			            _data.writeInterfaceToken(DESCRIPTOR);
			            // Because flags are 0, the caller blocks until the service's
			            // WaitDownloadFinish returns.
			            boolean _status = mRemote.transact(TRANSACTION_WaitDownloadFinish, _data, _reply, 0);
			            if (!_status && getDefaultImpl() != null) {
			                getDefaultImpl().WaitDownloadFinish();
			                return;
			            }
			            _reply.readException();
			        } finally {
			            _reply.recycle();
			            _data.recycle();
			        }
			}

		}

        /**
         * Installs the process-wide fallback for all Proxy instances. It can succeed only once: a
         * second call after a successful one throws IllegalStateException, while passing null
         * leaves the slot empty and returns false.
         */
        public static boolean setDefaultImpl(IRecallService impl) {
            if (IRecallService.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IRecallService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has stored a non-null implementation.
         */
        public static IRecallService getDefaultImpl() {
            return IRecallService.Stub.Proxy.sDefaultImpl;
        }
	}

	public void LoadStarDict(String file) throws android.os.RemoteException;
	public void UnLoadStarDict() throws android.os.RemoteException;
	public void ClearNotify() throws android.os.RemoteException;
	public void ReloadData() throws android.os.RemoteException;
	public void UpdateTTS() throws android.os.RemoteException;
	public ServiceData GetAllData() throws android.os.RemoteException;

	public void GetWord(String word) throws android.os.RemoteException;

	public void InsertFavor(String word_,String word_trans,String word_def) throws android.os.RemoteException;
	public void DeleteFavor(String word_) throws android.os.RemoteException;
	public boolean CheckFavor(String word_) throws android.os.RemoteException;
	public int GetWordIndex(String word_) throws android.os.RemoteException;


	public void DownloadWordVoice(String word_,String uri_,String dir_) throws android.os.RemoteException;
	public void WaitDownloadFinish() throws android.os.RemoteException;
}
