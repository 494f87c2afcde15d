/*
 * A pass-through mapper that returns the response unchanged. If the ad list is empty, it first
 * pushes false to adAvailability; a non-empty list pushes nothing.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Function
import ru.wellalix.customerdisplay.model.pojo.AdsRequest

internal object EmptyAdListAvailabilityUpdater: Function<AdsRequest.Response, AdsRequest.Response> {
    override fun apply(response: AdsRequest.Response): AdsRequest.Response {
        if (response.adList.isEmpty()) {
            AdRepository.adAvailability.accept(false)
        }
        return response
    }
}
