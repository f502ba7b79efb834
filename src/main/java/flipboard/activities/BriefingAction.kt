package flipboard.activities

/**
 * Why the login form was opened, which picks its header texts: actionType 0 asks for more
 * topics, 1 to read more from topicName, 2 to collect and share stories, 3 to see less of
 * topicName; any other value shows the app's own title.
 */
abstract class BriefingAction(val actionType: Int, val topicName: String?)

/** Login started without a particular action, as on a first launch. */
class AccountLoginIntentLauncher : BriefingAction(-1, null)

/** Login asked for to get more topics; topicName, when given, is the topic at hand. */
class LoginCallback(topicName: String?) : BriefingAction(0, topicName)

/** Login asked for to follow the section titled sectionTitle and read more from it. */
class SectionBriefingAction(sectionTitle: String?) : BriefingAction(1, sectionTitle)

/** Login asked for to flip or like, that is to collect and share stories. */
class FlipLoginContext(val magazineTarget: String?) : BriefingAction(2, null)
