/*
 * Two activity kinds as enum values, unlike the plain strings in Activities.
 */
package one.wabbit.japanese

enum class Activity { Dictation, Speaking }
