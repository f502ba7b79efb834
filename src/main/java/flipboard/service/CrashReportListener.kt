package flipboard.service

/**
 * A crash report listener whose description is built by [a] when the report is saved.
 */
abstract class CrashReportListener : HockeyCrashListener() {
    abstract fun a(): String

    override fun getDescription(): String = a()
}
