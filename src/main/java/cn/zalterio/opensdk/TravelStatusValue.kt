/*
 * Wraps a raw status string in an inline value class that serializes as that bare string, and
 * predefines constants for the known states.
 */
package cn.zalterio.opensdk

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Travel 状态值
 */
@JvmInline
@Serializable
value class TravelStatusValue(val rawValue: String) {
    /**
     * The constructor is public, so strings outside these six still make valid values.
     */
    companion object {
        /** 初始状态 */
        val Init = TravelStatusValue("init")
        /** 等待中 */
        val Pending = TravelStatusValue("pending")
        /** 运行中 */
        val Running = TravelStatusValue("running")
        /** 暂停 */
        val Paused = TravelStatusValue("paused")
        /** 失败 */
        val Failed = TravelStatusValue("failed")
        /** 完成 */
        val Completed = TravelStatusValue("completed")
    }
}
