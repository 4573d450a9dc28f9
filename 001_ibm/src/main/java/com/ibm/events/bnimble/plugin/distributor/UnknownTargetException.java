package com.ibm.events.bnimble.plugin.distributor;

import java.util.Arrays;
import java.util.List;

/**
 * Description: This exception is thrown when a specified target
 *              does not exist on the distribution list.
 */
public class UnknownTargetException extends Exception {

    /**
     * Target objects specified at time of instantiation.
     */
    private final List targets;

    /**
     * Serializable versioning id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construct exception specifying non-existent target.
     *
     * @param target Target url causing exception
     */
    public UnknownTargetException(String target) {
        // Arrays.asList gives a fixed-size list, so add or remove on getTargets() throws
        // UnsupportedOperationException.
        this(Arrays.asList(new String[] {target}));
    }

    /**
     * Construct exception specifying list of non-existent targets.
     *
     * @param targets list of target objects causing exception.
     */
    public UnknownTargetException(List targets) {
        // The list is stored as passed, without a copy, so later changes by the caller show
        // through getTargets(). No message is set, so getMessage() returns null.
        this.targets = targets;
    }

    /**
     * Returns list of target objects causing exception.
     *
     * @return list of target objects causing exception
     */
    public List getTargets() {
        return targets;
    }
}
