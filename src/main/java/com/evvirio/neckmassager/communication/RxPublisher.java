/*
 * Carries app-wide messages through one process-wide PublishSubject. Senders call publish with a
 * name and any content, and subscribers filter onMessage by getMessage. Nothing is replayed, so a
 * subscriber only sees messages published after it subscribed.
 */
package com.evvirio.neckmassager.communication;

import io.reactivex.subjects.PublishSubject;

/**
 * The app's message bus: SELECT_MODE, CONNECT_DEVICE and DEVICE_CONNECTED travel here.
 */
public class RxPublisher {
    /**
     * Created eagerly when the class loads, so every caller shares this one subject.
     */
    private static final RxPublisher sInstance = new RxPublisher();

    public static RxPublisher getInstance() {
        return sInstance;
    }

    public final PublishSubject<Message> onMessage = PublishSubject.create();

    /**
     * Content may be null, because the Message wrapper itself is never null and Rx only refuses
     * null items.
     */
    public void publish(String message, Object content) {
        onMessage.onNext(new Message(message, content));
    }

    public static class Message {
        private final String mMessage;
        private final Object mContent;

        public Message(String message, Object content) {
            mMessage = message;
            mContent = content;
        }

        public String getMessage() {
            return mMessage;
        }

        public Object getContent() {
            return mContent;
        }
    }
}
