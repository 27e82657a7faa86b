package expo.modules.focuslock

/**
 * 持久化的专注会话快照。
 * startAt is in epoch seconds, matching the millisecond clock divided by 1000; a startAt of zero
 * or less makes isPastCountupMinimum false.
 */
data class FocusSessionData(
  val sessionId: String,
  val planId: String?,
  val focusType: String,
  val mode: String,
  val state: String,
  val startAt: Long,
  val endAt: Long,
  val totalMinutes: Int,
  val recordId: String?,
  val pausedUntil: Long?,
  val endReason: String?,
  val strictMode: Boolean,
  val duoSessionId: String?,
  val duoParticipationMode: String?,
  val duoTitle: String?,
  /** 覆盖层显示标题 */
  val displayTitle: String? = null,
  /** 对方昵称 */
  val partnerNickname: String? = null,
  /** 自己昵称 */
  val selfName: String? = null,
  // "countdown" or "countup". In countup mode, minDurationMin > 0 sets a minimum
  // duration; see [isPastCountupMinimum].
  val timerMode: String = "countdown",
  val minDurationMin: Int = 0,
  val isDelayedSolo: Boolean = false
) {
  /**
   * Only the exact "countup" value enables countup; any other timerMode behaves as countdown.
   */
  val isCountup: Boolean get() = timerMode == "countup"

  /** True once a countup solo session has been going at least `min_duration_min`. */
  fun isPastCountupMinimum(nowSec: Long = System.currentTimeMillis() / 1000): Boolean =
    isCountup && minDurationMin > 0 && startAt > 0 && (nowSec - startAt) >= minDurationMin * 60L
}
