/*
 * Turns an ads response into a stream that first runs AdRepository.clearAdList() to completion. It
 * then refreshes each listed file through AdFileRefresher and emits one result per file.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.Observable
import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.pojo.AdsRequest

/**
 * Функция на загрузку файлов при получении списка объявлений
 */
internal object AdsResponseMapper: Function<AdsRequest.Response, Observable<Boolean>> {
    override fun apply(adsResponse: AdsRequest.Response): Observable<Boolean> {
        return Observable.concat(AdRepository.clearAdList(), Observable.fromIterable(adsResponse.adList)
                .flatMapSingle (AdFileRefresher))
    }
}
