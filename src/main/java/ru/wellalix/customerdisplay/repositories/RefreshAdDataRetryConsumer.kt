package ru.wellalix.customerdisplay.repositories

import io.reactivex.functions.Consumer

object RefreshAdDataRetryConsumer : Consumer<List<Boolean>> {
	/**
	 * A false entry marks a failed download; both waits block the calling thread.
	 */
	override fun accept(t: List<Boolean>) {
		// Retry soon after a failed download; poll hourly while there is no push token
		if (t.contains(false)) {
			Thread.sleep(AdRepository.ERROR_DELAY_TIME)
			AdRepository.refreshAdData()
		} else if (PushTokenRepository.getPushToken() == null) {
			Thread.sleep(AdRepository.NULL_PUSH_DELAY_TIME)
			AdRepository.refreshAdData()
		}
	}
}
