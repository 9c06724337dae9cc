/*
 * Stand-in for the Wearable library's capability and message calls (Google Play services, not
 * served by the registries this project builds from). One node stands for the watch: it is always
 * reachable, answers to any capability and keeps every message it receives.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Wearable {
    private static final Node WATCH = new Node("watch-1");

    private Wearable() {
    }

    /** A device of the Wearable network. */
    public static final class Node {
        private final String mId;
        private final List<String> mReceived = new ArrayList<>();

        Node(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /** What the node received, a "path payload" line per message, oldest first. */
        public synchronized List<String> getReceived() {
            return new ArrayList<>(mReceived);
        }

        public synchronized void clearReceived() {
            mReceived.clear();
        }

        synchronized void receive(String path, byte[] data) {
            mReceived.add(path + " " + new String(data, StandardCharsets.UTF_8));
        }
    }

    /** The reachable nodes that announce capability. */
    public static List<Node> getReachableNodes(Context context, String capability) {
        if (capability == null || capability.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(WATCH);
    }

    public static void sendMessage(Context context, String nodeId, String path, byte[] data) {
        if (WATCH.getId().equals(nodeId)) {
            WATCH.receive(path, data);
        }
    }

    /** The node that stands for the watch. */
    public static Node getWatch() {
        return WATCH;
    }
}
