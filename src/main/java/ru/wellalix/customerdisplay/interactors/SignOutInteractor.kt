package ru.wellalix.customerdisplay.interactors

import ru.wellalix.customerdisplay.model.entities.Check
import ru.wellalix.customerdisplay.repositories.AdReportRepository
import ru.wellalix.customerdisplay.repositories.AdRepository
import ru.wellalix.customerdisplay.repositories.BackgroundImageRepository
import ru.wellalix.customerdisplay.repositories.EventsRepository
import ru.wellalix.customerdisplay.repositories.QuestionnaireReportRepository
import ru.wellalix.customerdisplay.repositories.SettingsRepository
import ru.wellalix.customerdisplay.repositories.ShopRepository

class SignOutInteractor {

	/**
	 * Unlike makeShopOfflineIfExists, this also clears the shop itself.
	 */
	fun resetSettings() {
		clearData()
		ShopRepository.clear()
	}

	fun finallySendReports() {
		AdReportRepository.clearAdReports()
		QuestionnaireReportRepository.clearQuestionnaireReports()
	}

	fun makeShopOfflineIfExists() {
		clearData()

		ShopRepository.makeShopOfflineIfExists()
	}

	/**
	 * Shared cleanup: current check lines, ads, background images, events and settings.
	 */
	private fun clearData() {
		Check.clearLines()
		AdRepository.clearAdData()
		BackgroundImageRepository.clear()
		EventsRepository.clearData()
		SettingsRepository.clearData()
	}
}
