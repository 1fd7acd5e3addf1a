package telemetry.transport

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Checks the log-service target an STS reply names. The endpoint is a bare host with an optional
 * port; the upload base is https://<project>.<endpoint>.
 */
public class TargetPolicy {
    internal fun validate(endpoint: String, project: String, logstore: String): TargetResult {
        if (!projectName.matches(project) || !logstoreName.matches(logstore)) return TargetRejected
        if (!endpointName.matches(endpoint)) return TargetRejected
        val base = "https://$project.$endpoint".toHttpUrlOrNull() ?: return TargetRejected
        return ValidResult(SlsTarget(base, project, logstore))
    }

    private companion object {
        val projectName = Regex("[a-z0-9][a-z0-9-]{1,61}[a-z0-9]")
        val logstoreName = Regex("[a-z0-9][a-z0-9_-]{0,61}[a-z0-9]")
        val endpointName = Regex("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:[0-9]{1,5})?")
    }
}
