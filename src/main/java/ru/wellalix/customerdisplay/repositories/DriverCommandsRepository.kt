/*
 * Holds the latest driver command and replays it to each new subscriber. Pushes are synchronized,
 * and slow subscribers skip to the newest command.
 */
package ru.wellalix.customerdisplay.repositories

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

import ru.wellalix.customerdisplay.model.entities.Command

object DriverCommandsRepository {
	private val commandsRelay = BehaviorRelay.create<Command>()

	@Synchronized
	fun pushNewCommand(command: Command) = commandsRelay.accept(command)
	fun subscribeDriver(): Flowable<Command> = commandsRelay.toFlowable(BackpressureStrategy.LATEST)
}
