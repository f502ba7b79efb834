package flipboard.io

/**
 * What [NetworkManager] tells about the network: a request succeeded, or the network came back.
 */
abstract class IoEvent

class IoEventSuccess : IoEvent()

class NetworkAvailable : IoEvent()
