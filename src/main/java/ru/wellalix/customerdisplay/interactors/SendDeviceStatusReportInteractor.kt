/*
 * Periodically tells the server the device is active. Connectivity changes, a one-minute ticker
 * and the server lock setting are combined so the elapsed-time check reruns at least every minute,
 * and a report goes out once 119 minutes have passed and the device is not locked. The last-send
 * time lives in one relay shared by every send path. Any successful send resets it through
 * updateTimer, so a manual report also postpones the periodic one. The relay starts at 0, so the
 * first check sends straight away.
 */
package ru.wellalix.customerdisplay.interactors

import android.util.Log

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import ru.wellalix.customerdisplay.CDApp
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.utcTimeInMillis
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.retrofitservices.RetrofitService

/**
 * Отправляет периодический отчет о том что устройство активно
 */
object SendDeviceStatusReportInteractor {
  /**
   * Отправляет периодический отчет на сервер о том что устройство активно
   * Частота отправки около 2 часов (SEND_FREQUENCY)
   */
  fun sendReports(): Flowable<Boolean> {
    val networkObservable = ReactiveNetwork.observeNetworkConnectivity(CDApp.customerDisplayApp.applicationContext)
      .toFlowable(BackpressureStrategy.LATEST)
    // Ticks once at subscription and then every minute, so the time filter below is checked again
    // even without network changes.
    val oneMinPeriod = Flowable.interval(0, 1, TimeUnit.MINUTES)
    // Only unlocked values pass, so combineLatest emits nothing until this source has emitted at
    // least one of them.
    val unlockSettings = Database.roomDatabase.settingsDao.getIsLockedFromServer().filter { it.toBoolean().not() }
    return Flowables.combineLatest(networkObservable, oneMinPeriod, unlockSettings) { a, _, _ -> a }
      .filter { utcTimeInMillis - deviceStatusReportLastSentTime.value!! >= SEND_FREQUENCY && !SettingsRepository.getIsLocked() }
      .flatMapSingle {
        // A failed request is logged and mapped to false, so one error does not end the periodic
        // stream.
        sendDeviceActiveStatusReport()
          .doOnError { logException(this, it) }
          .onErrorReturnItem(false)
      }
  }

  fun sendDeviceActiveStatusReport(): Single<Boolean> {
    return RetrofitService.service.sendStatus(1)
      .map { it.operation.isSuccessful }
      .doOnSuccess { if (it) updateTimer() }
  }

  /**
   * Fire-and-forget: it subscribes itself on the IO scheduler and drops any error.
   */
  fun sendDeviceStatusReport(isActive: Boolean) {
    RetrofitService.service.sendStatus(if (isActive) 1 else 0)
      .map { it.operation.isSuccessful }
      .doOnSuccess { if (it) updateTimer() }
      .subscribeOn(Schedulers.io())
      .ignoreElement()
      .subscribe({}, { })
  }

  /**
   * Время последней отправки отчета об активности
   */
  private val deviceStatusReportLastSentTime = BehaviorRelay.createDefault<Long>(0)
  /**
   * Частота, с которой должен отправляться отчет об активности
   */
  private val SEND_FREQUENCY = TimeUnit.MINUTES.toMillis(119L)

  fun updateTimer() {
    Log.d("SendDeviceStatusReportInteractor", "update Timer")
    // Example: a success at time T allows the next periodic send from T + 7,140,000 ms.
    deviceStatusReportLastSentTime.accept(utcTimeInMillis)
  }
}
