/*
 * Gathers the experiment tags the app is enrolled in and exposes them as one comma-separated
 * string of experimentId_groupId entries. There are three sources: tags added on the client and
 * kept in default preferences, tags from a server map that updateExperiments turns into in-memory
 * strings, and Firebase Remote Config values whose keys start with "flab_experiment_".
 * saveServerExperiments stores the raw server map as JSON and then calls updateExperiments.
 * updateExperiments rebuilds the in-memory strings and sets AbTestFlags.
 */
package flipboard.abtest

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.json.JsonUtil
import flipboard.service.FlipboardManager
import flipboard.toolbox.Utils

object ExperimentManager {
    /**
     * Holds the last non-empty set of server tags. It stays null until one arrives, and a later
     * map with no server tags does not clear it.
     */
    private var serverExperiments:String? = null
    /**
     * Holds client-test tags taken from the server map. It is replaced with a new builder on every
     * updateExperiments call.
     */
    private var clientExperiments = StringBuilder()

    //Comma separated experiments added on the client, sent by the server and found in remote config
    @JvmStatic
    val runningExperiments:String get() {
        FlipboardManager.requireInstance()
        val abTestsFromClient = FlipboardManager.defaultPreferences.getString("experiments_from_client", null)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val flabKeys = remoteConfig.getKeysByPrefix("flab_experiment_").map { remoteConfig.getString(it) }
        // Null and blank sources are dropped before joining. For example, client "5_1", a null
        // server string and an empty builder give "5_1" with no stray commas.
        return listOf(abTestsFromClient, serverExperiments, clientExperiments.toString()).plus(flabKeys).filterNot { it.isNullOrBlank() }.joinToString(",")
    }

    @JvmStatic
    fun getRunningExperimentList(): List<String> = runningExperiments.split(",")

    @JvmStatic
    fun addExperiment(experimentId:String, groupId:String) {
        if(experimentId.isBlank() || groupId.isBlank()) throw IllegalArgumentException("Experiment Id:$experimentId or group id:$groupId is null or empty")
        val newExperiment = "${experimentId}_$groupId"
        FlipboardManager.requireInstance()
        val abTests = FlipboardManager.defaultPreferences.getString("experiments_from_client", null)
        // With "5_1" stored, adding 7 with group 2 gives "5_1,7_2". Adding 5 with group 1 again
        // leaves "5_1", so a tag is never stored twice.
        val newAbTests = if(abTests.isNullOrBlank()) newExperiment else if(abTests!!.split(",").contains(newExperiment)) abTests else abTests + "," + newExperiment
        FlipboardManager.requireInstance()
        val edit = FlipboardManager.defaultPreferences.edit()
        edit.putString("experiments_from_client", newAbTests)
        edit.apply()

    }

    @JvmStatic
    fun saveServerExperiments(experiments:Map<String,Any>?){experiments ?: return
        FlipboardManager.requireInstance()
        val experimentsAsString = JsonUtil.toJson(experiments)
        val edit = FlipboardManager.defaultPreferences.edit()
        edit.putString("experiments_from_server", experimentsAsString)
        edit.apply()
        updateExperiments(experiments)
    }

    /**
     * Synchronized so that two calls cannot interleave while rebuilding the shared builders and
     * serverExperiments.
     */
    @Synchronized fun updateExperiments(experiments:Map<String, Any>) {
        val allExperiments = StringBuilder()
        clientExperiments = StringBuilder()
        // Each key is an experiment id whose value is a map with "group" and an optional
        // "client_test". Entries without a group are skipped.
        experiments.keys.forEach {
            val values = Utils.getMap(experiments, it)
            val isClientTest = Utils.getBoolean(values, "client_test", false)
            val group = Utils.getString(values, "group")
            if(group == null || group.isNullOrBlank()) return@forEach
            if(isClientTest) {
                // Only ids listed here are handled. Client tests with any other id are neither
                // recorded nor flagged.
                when(it) {
                    //When group is 3, flag is true, else false. Only groups 1, 2 and 3 are recorded.
                    "246" -> {
                        val knownGroup = when (group) {
                            "1" -> { AbTestFlags.enabled2 = false; true }
                            "2" -> { AbTestFlags.enabled2 = false; true }
                            "3" -> { AbTestFlags.enabled2 = true; true }
                            else -> { AbTestFlags.enabled2 = false; false }
                        }
                        // AbTestFlags.enabled2 has been set already. knownGroup only decides
                        // whether the tag is recorded.
                        if(knownGroup) {
                            if(clientExperiments.isNotEmpty()) clientExperiments.append(',')
                            clientExperiments.append(it)
                            clientExperiments.append('_')
                            clientExperiments.append(group)
                        }
                    }
                }
            } else {
                // Server tests are recorded for any id. For example, key "12" with group "B"
                // appends "12_B".
                if(allExperiments.isNotEmpty()) allExperiments.append(',')
                allExperiments.append(it)
                allExperiments.append('_')
                allExperiments.append(group)
            }
        }
        if(allExperiments.isNotEmpty()) serverExperiments = allExperiments.toString()
    }
}
