package com.bramerex.models

interface App

/**
 * Falls back to GroupApp.default, so the result is never empty.
 */
fun List<GroupApp>.inDayOfWeek(dayOfWeek: DayOfWeek?) = filter { it.isPlayTime(dayOfWeek) }.let { if (it.isEmpty()) listOf(GroupApp.default) else it }

/**
 * Setting every id to 1 merges entries that differ only by id.
 */
fun List<Application>.removeDuplicates() = map { it.copy(id = 1) }.toSet().toList()
