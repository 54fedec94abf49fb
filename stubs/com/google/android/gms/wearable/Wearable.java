// Stand-in for the Wearable API (not served): no watch here; the connected nodes are a list that is empty unless a test adds one.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Wearable {

    private static final List<Node> sConnectedNodes = Collections.synchronizedList(new ArrayList<Node>());

    public static final Api API = new Api();

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(final GoogleApiClient client) {
            final List<Node> nodes;
            synchronized (sConnectedNodes) {
                nodes = Collections.unmodifiableList(new ArrayList<Node>(sConnectedNodes));
            }
            return new PendingResult<GetConnectedNodesResult>() {
                @Override
                public GetConnectedNodesResult await() {
                    return new GetConnectedNodesResult() {
                        @Override
                        public List<Node> getNodes() {
                            return nodes;
                        }
                    };
                }
            };
        }
    };

    /**
     * Test hook: the nodes that count as connected; add or remove nodes to connect or disconnect them.
     */
    public static List<Node> connectedNodes() {
        return sConnectedNodes;
    }

    private Wearable() {
    }
}
