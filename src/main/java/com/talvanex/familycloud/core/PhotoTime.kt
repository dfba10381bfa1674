package com.talvanex.familycloud.core

import java.text.DateFormat
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Month and year of a taken_at millisecond timestamp, formatted per locale in UTC. */
fun photoMonth(takenAt: Double, locale: Locale = Locale.getDefault()): String {
    // The UTC zone is required: an Instant has no calendar fields, so formatting it with a month
    // pattern throws without a zone. UTC also matches photoMonthKey and photoDate.
    val formatter = DateTimeFormatter
        .ofPattern("MMMM yyyy", locale)
        .withZone(ZoneOffset.UTC)
    // toLong truncates toward zero, so any fractional millisecond in takenAt is dropped.
    return formatter.format(Instant.ofEpochMilli(takenAt.toLong()))
}

/** Sortable year-month key of a taken_at timestamp, in UTC. */
fun photoMonthKey(takenAt: Double): String =
    YearMonth.from(Instant.ofEpochMilli(takenAt.toLong()).atOffset(ZoneOffset.UTC)).toString()

/** Readable date/time of a taken_at timestamp, formatted per locale and rendered in UTC. */
fun photoDate(takenAt: Double, locale: Locale = Locale.getDefault()): String =
    DateFormat
        .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(takenAt.toLong()))

/** Epoch ms whose local date and time in the given zone are re-encoded as UTC. */
fun floatingPhotoTime(epochMillis: Long, zone: ZoneId): Long =
    Instant.ofEpochMilli(epochMillis)
        .atZone(zone)
        .toLocalDateTime()
        .toInstant(ZoneOffset.UTC)
        .toEpochMilli()
