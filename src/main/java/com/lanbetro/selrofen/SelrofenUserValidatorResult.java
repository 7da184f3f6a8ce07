package com.lanbetro.selrofen;

import com.lanbetro.interfaces.SelrofenUserInterface;
import com.selrofen.crypto.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Individual result class that is returned when processing a server response
 */
public class SelrofenUserValidatorResult {

    private SelrofenUserInterface user;
    private SelrofenAPICode code;
    private Node[] nodes;

    /**
     * nodes may be null; appendNode and refreshErrorCode both handle that.
     */
    public SelrofenUserValidatorResult(SelrofenUser user, SelrofenAPICode code, Node[] nodes) {
        this.user = user;
        this.code = code;
        this.nodes = nodes;
    }

    public void updateUser(SelrofenUser user) {
        this.user = user;
    }

    public SelrofenUserInterface getUser() {
        return user;
    }

    public SelrofenAPICode getAPICode() {
        return code;
    }

    public Node[] getNodes() {
        return nodes;
    }

    /**
     * Adds a Node object to the nodes array.
     * @param node the node to append
     */
    public void appendNode(Node node) {
        // A new array is built on each append, so arrays already returned by getNodes are left
        // unchanged.
        if (nodes != null) {
            List<Node> nodesAsList = new ArrayList<>(Arrays.asList(nodes));
            nodesAsList.add(node);
            nodes = nodesAsList.toArray(new Node[0]);

        } else {
            nodes = new Node[] { node };
        }
    }

    /**
     * Checks the nodes in relation to the original error code and updates the code as needed
     */
    public void refreshErrorCode() {
        // Without any nodes, set the error code to -34
        if (nodes == null || nodes.length == 0) {
            // A null or empty nodes array is treated the same way. code must not be null; it is
            // changed in place, not replaced.
            Timber.d("Updating error code to -34");
            code.updateValue(SelrofenAPICode.NO_VALID_DEVICES);
        }
    }
}
