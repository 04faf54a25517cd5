package com.bramerex.models

interface App

/**
 * Falls back to GroupApp.getDefault(), so the result is never empty.
 */
fun List<GroupApp>.inDayOfWeek(dayOfWeek: DayOfWeek?) = filter { it.isPlayTime(dayOfWeek) }.let { if (it.isEmpty()) listOf(GroupApp.getDefault()) else it }

/**
 * Setting every groupId to 1 merges entries that differ only by group.
 */
fun List<Application>.removeDuplicates() = map { it.copy(groupId = 1) }.toSet().toList()
