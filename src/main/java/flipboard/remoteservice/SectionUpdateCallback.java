/*
 * One-shot observer attached to a section during a library update. On END_UPDATE, EXCEPTION or
 * RELOGIN it detaches itself and posts a SectionUpdateReply to the main thread, carrying the
 * handler, service, client messenger and responseKey it was built with; other section messages are
 * ignored.
 */
package flipboard.remoteservice;

import android.os.Messenger;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Observer;

final class SectionUpdateCallback implements Observer {
    final MessengerService.IncomingHandler handler;
    final MessengerService service;
    final Messenger messenger;
    final String responseKey;

    SectionUpdateCallback(MessengerService.IncomingHandler handler, MessengerService service, Messenger messenger, String responseKey) {
        this.handler = handler;
        this.service = service;
        this.messenger = messenger;
        this.responseKey = responseKey;
    }

    @Override
    public final void onEvent(final Object section, final Object section_message, final Object arg) {
        final Section section1 = (Section) section;
        final Section.Message message = (Section.Message) section_message;
        if (message == Section.Message.END_UPDATE
                || message == Section.Message.EXCEPTION
                || message == Section.Message.RELOGIN) {
            // Removing itself before posting keeps a later event from producing a second reply.
            section1.removeObserver(this);
            FlipboardManager.getInstanceStatic().runOnMain(new SectionUpdateReply(this, message, section1));
        }
    }
}
