/*
 * Holds one app-wide PublishRelay of Message and one EventBus, each created lazily on first use;
 * subscribe2 subscribes to the relay and delivers each value on the Android main thread.
 */
package app.events

import android.os.Message
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

object RelayBus {
  /**
   * Kept as the Lazy itself, so callers can check isInitialized without creating the relay.
   */
  val messageRelay = lazy { PublishRelay.create<Message>() }
  private val relay by messageRelay

  fun subscribe2(onNext: (Message) -> Unit): Disposable {
    return relay.subscribeOn(Schedulers.single())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(onNext, Throwable::printStackTrace)
  }

  val eventBus by lazy { EventBus.builder().build() }
}
