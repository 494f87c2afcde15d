/*
 * Clears local shop data at sign-out. resetSettings also clears the shop, while
 * makeShopOfflineIfExists hands the shop to ShopRepository.makeShopOfflineIfExists.
 * finallySendReports starts two separate background uploads, one for ad reports and one for
 * questionnaire reports. Each deletes its stored reports when it ends, whether the upload
 * succeeded, failed or was skipped.
 */
package ru.wellalix.customerdisplay.interactors

import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import ru.wellalix.customerdisplay.logException
import ru.wellalix.customerdisplay.model.entities.Check
import ru.wellalix.customerdisplay.model.room.Database
import ru.wellalix.customerdisplay.repositories.AdReportRepository
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.BackgroundImageRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.QuestionnaireReportRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository

class SignOutInteractor {

	fun resetSettings() {
		clearData()
		ShopRepository.clear()
	}

	/**
	 * Returns at once. The subscriptions are not kept, so they cannot be cancelled. Because of
	 * doFinally, reports are cleared even if sending fails.
	 */
	fun finallySendReports() {
		// The stored reports are sent once more before they are cleared for the next shop.
		Database.roomDatabase.adReportDAO.adReportList.firstElement()
			.filter { it.isNotEmpty() }
			.flatMapSingleElement { AdReportRepository.sendAdReports(it) }
			.doFinally { AdReportRepository.clearAdReports() }
			.subscribeOn(Schedulers.io())
			.subscribe({}, { logException(this, it) })
		// Takes one snapshot of each list. As with the hourly sender, nothing is sent when stats
		// are empty, but the reports are still cleared.
		Singles.zip(Database.roomDatabase.questionnaireReportDAO.questionnaireReportList.firstOrError(),
				Database.roomDatabase.statsDAO.statsReportList.firstOrError())
			.filter { (_, stats) -> stats.isNotEmpty() }
			.flatMapSingleElement { (reports, stats) -> QuestionnaireReportRepository.sendQuestionnaireReports(reports, stats) }
			.doFinally { QuestionnaireReportRepository.clearQuestionnaireReports() }
			.subscribeOn(Schedulers.io())
			.subscribe({}, { logException(this, it) })
	}

	fun makeShopOfflineIfExists() {
		clearData()

		ShopRepository.makeShopOfflineIfExists()
	}

	/**
	 * Used by both sign-out paths. It clears check lines, ads, background images, events and
	 * settings, but not the shop itself.
	 */
	private fun clearData() {
		Check.clearLines()
		AdRepository.clearAdData()
		BackgroundImageRepository.clear()
		EventsRepository.clearData()
		SettingsRepository.clearData()
	}
}
