package telemetry

import android.content.Context
import cn.zalterio.opensdk.SDKConfig

/** Builds the telemetry sink for an initialize; null means none. */
internal typealias TelemetrySinkFactory = (Context, SDKConfig) -> EventLogger?
