package com.telvelix.freedompopwifi;

/**
 * The approval check BxApproval is running: none, starting on a network already approved, or a
 * check asked for by the user (manual), on the networks in range (near) or after moving (far).
 */
public enum CheckType {
    NONE,
    STARTING,
    MANUAL_CHECK,
    NEAR_CHECK,
    FAR_CHECK
}
