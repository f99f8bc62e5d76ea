/*
 * Binder plumbing for a one-call interface that asks whether an overlay is shown. On the serving
 * side the stub answers the first call transaction by writing a no-exception header and then an
 * int. On the calling side the proxy writes the interface token, transacts, reads the header and
 * reads the int back. asInterface picks between the two sides, so a caller gets the same answer
 * whichever process serves it.
 */
package app.service

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * The binder interface of the partner app's overlay service.
 */
interface OverlayAidl : IInterface {
    val isOverlayShown: Boolean

    abstract class OverlayAidlStub : Binder(), OverlayAidl {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != TRANSACTION_IS_OVERLAY_SHOWN) return super.onTransact(code, data, reply, flags)
            // enforceInterface checks the token that the proxy wrote with writeInterfaceToken, so
            // both sides must use the same DESCRIPTOR or the call fails.
            data.enforceInterface(DESCRIPTOR)
            reply?.writeNoException()
            // The boolean travels as an int, 1 for true and 0 for false, and the proxy reads any
            // non-zero value as true.
            reply?.writeInt(if (isOverlayShown) 1 else 0)
            return true
        }

        private class Proxy(private val remote: IBinder) : OverlayAidl {
            override fun asBinder(): IBinder = remote

            override val isOverlayShown: Boolean
                get() {
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken(DESCRIPTOR)
                        remote.transact(TRANSACTION_IS_OVERLAY_SHOWN, data, reply, 0)
                        reply.readException()
                        return reply.readInt() != 0
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                }
        }

        companion object {
            private const val DESCRIPTOR = "app.service.OverlayAidl"
            private const val TRANSACTION_IS_OVERLAY_SHOWN = IBinder.FIRST_CALL_TRANSACTION

            fun asInterface(binder: IBinder?): OverlayAidl? {
                if (binder == null) return null
                // A binder in this process yields the stub itself, so calls skip marshalling; a
                // binder whose queryLocalInterface returns null is wrapped in a Proxy and answered
                // through transact.
                return binder.queryLocalInterface(DESCRIPTOR) as? OverlayAidl ?: Proxy(binder)
            }
        }
    }
}
