package flipboard.remoteservice;

import flipboard.service.Section;

/**
 * Sends the one reply for an update request once the section reported its end. Runs on the main
 * thread. Only END_UPDATE counts as success; an exception or a relogin request is a failure.
 */
final class SectionUpdateReply implements Runnable {
    private final SectionUpdateCallback callback;
    private final Section.Message message;
    private final Section section;

    SectionUpdateReply(SectionUpdateCallback callback, Section.Message message, Section section) {
        this.callback = callback;
        this.message = message;
        this.section = section;
    }

    @Override
    public void run() {
        boolean result = message == Section.Message.END_UPDATE;
        String error = result ? null : message.toString();
        MessengerService.IncomingHandler.sendReply(callback.service, callback.responseKey, result, callback.messenger, error);
    }
}
