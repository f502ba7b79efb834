package flipboard.abtest

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object ExperimentRemoteConfig {
    @JvmStatic
    fun fetchRemoteConfig() {
        // Fetched values stay inactive until activateFetched runs; a failed fetch keeps the values
        // already active.
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener { task ->
            //Apply the fetched values once the fetch has succeeded
            if (task.isSuccessful) FirebaseRemoteConfig.getInstance().activateFetched()
        }
    }

    @JvmStatic
    fun isExperimentEnabled(experimentName:String?):Boolean {
        val instance = FirebaseRemoteConfig.getInstance()
        val keyForRemoteConfig = experimentName
        //A missing or blank value means the experiment is not enabled
        val configModelString = instance.getString(keyForRemoteConfig)
        if (configModelString.isNullOrBlank()) return false
        return instance.getBoolean(keyForRemoteConfig)
    }
}
