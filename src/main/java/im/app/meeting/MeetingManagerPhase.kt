/*
 * Connection phases of a meeting: connecting, in, or lost.
 */
package im.app.meeting

enum class Phase { CONNECTING, IN, LOST }
