package ru.wellalix.customerdisplay.model.entities

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import ru.wellalix.customerdisplay.getUtcCalendarInstance
import ru.wellalix.customerdisplay.model.pojo.Question
import java.util.Calendar

@JsonIgnoreProperties(ignoreUnknown = true)
class AdFile {
    /**
     * The name "debug" makes getDescription describe this file as a pause, and fileId -1 sets it
     * apart from server files.
     */
    constructor(duration: Long) {
        name = "debug"
        fileId = -1
        this.duration = duration
    }

    /**
     * Ads built from an event channel go through this constructor, which is the only one that sets
     * isEventAd.
     */
    constructor(id: Long, name: String, duration:Long, timeStamp:Long) {
        this.fileId = id
        this.name = name
        this.duration = duration
        this.fileTimestamp = timeStamp
        isEventAd = true
    }

    constructor()

    companion object {
        const val TABLE_NAME = "AdFiles"
    }

    var name: String = ""
    @JsonProperty("content_type")
    var contentType: String = ""

    var adFromEventChannel: Boolean = false

    @JsonProperty("questionnaire")
            /**
             * Список вопросов опроса
             */
    var questions: List<Question> = ArrayList()

    @JsonProperty("file_uri")
            /**
             * Ссылка для скачивания файла рекламы
             */
    var fileUri: String = ""

    var broadcasts: Int = 0

    /**
     * Добавочные показы. Это то количество, сколько раз еще надо показать рекламу
     */
    @JsonProperty("additional_broadcasts")
    var extraBroadcasts: Int = 0


    /**
     * Сколько раз отработало воспроизведение на этом ККМ сегодня
     */
    var localBroadcasts: Int = 0

    /**
     * Начальное время показа
     */
    var from: Long = 0

    /**
     * Время конца показа
     */
    var to: Long = 0

    /**
     * Приоритет.
     */
    var priority: Int = 0
    var duration: Long = 0

    /**
     * Размер файла рекламы.
     */
    var size: Long = 0

    /** Флаг указывающий на наличие рекламы в очереди к показам.
     *
     */
    var isInAdsList = false

    var inAdsList: Boolean
        @JvmName("inAdsList") get() = isInAdsList
        @JvmName("inAdsList") set(value) { isInAdsList = value }

    /** Дата последнего показа, если не совпадает с сегодняшним днем - локальное количество показов чистится
     *
     */
    var showDay = -1

    /** Id рекламы. Для того, чтобы генерировать имя файла
     *
     */
    @JsonProperty("file_id")
    var fileId: Long = 0

    @JsonProperty("display_amount")
    var displayAmount = 0

    @JsonProperty("file_timestamp")
    var fileTimestamp: Long = 0

    /**
     * Флаг рекламы, созданной по событию
     */
    var isEventAd = false

    /**
     * The counter counts shows for the current UTC day of year. It is zeroed when the day differs
     * from showDay and then incremented, so the first show of a new day leaves it at 1.
     */
    fun increaseLocalBroadcasts(){
        val currentDay = getUtcCalendarInstance().get(Calendar.DAY_OF_YEAR)
        if (showDay == -1) {
            showDay = currentDay // Первая инициализация переменной.
        } else if (showDay != currentDay) {
            localBroadcasts = 0
            showDay = currentDay // сбрасываем счетчик если дата показа в этот день отличается от того, что записан
        }
        localBroadcasts++
    }

    /**
     * Returns true when showDay was unset or differed from today, with the counter zeroed. Returns
     * false when the stored day is today.
     */
    fun checkeForNewDay(): Boolean {
        val currentDay = getUtcCalendarInstance().get(Calendar.DAY_OF_YEAR)
        if (showDay == -1) {
            showDay = currentDay // Первая инициализация переменной.
            localBroadcasts = 0
        } else if (showDay != currentDay) {
            localBroadcasts = 0
            showDay = currentDay // сбрасываем счетчик если дата показа в этот день отличается от того, что записан
        } else {
            return false
        }
        return true
    }

    /**
     * The name and id are joined with no separator, e.g. "promo" and 12 give "promo12".
     */
    fun getId(): String {
        return name + fileId
    }

    /**
     * For example, fileId 42 and fileTimestamp 1000 give "42_1000".
     */
    fun getNameInMemory(): String {
        return "$fileId" + '_' + fileTimestamp
    }

    val nameInMemory: String
        @JvmName("nameInMemory") get() = getNameInMemory()

    /**
     * Size is shown in whole mebibytes by integer division, so 3000000 bytes show as 2. An empty
     * name falls back to fileId.
     */
    fun getDescription(): String =
            if (name.isNotEmpty()) if (name == "debug")
                ("Имя: Пауза: $duration сек, размер ${size / 1048576}Мб")
            else
                ("Имя: $name, id: $fileId, продолжительность: $duration сек, размер ${size / 1048576}Мб, показов $broadcasts " +
                        "показано $localBroadcasts")
            else
                ("Имя: $fileId, продолжительность: $duration сек, размер ${size / 1048576}Мб, показов $broadcasts " +
                        "показано $localBroadcasts")

    val description: String
        @JvmName("description") get() = getDescription()

    override fun toString(): String {
        return "AdFile(name='$name', duration=$duration, from=$from, to=$to, fileId=$fileId, fileTimestamp=$fileTimestamp, fileUri='$fileUri', priority=$priority)"
    }


}
