/*
 * Ignores the download results and asks AdRepository to delete old ads.
 */
package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

object RefreshAdDataDeleteOldAdsConsumer : Consumer<List<Boolean>> {
	override fun accept(t: List<Boolean>) {
		AdRepository.deleteOldAds()
	}
}
