package com.telvelix.freedompopwifi;

/**
 * The auto-connect engine: finds an approved network in the scan and connects to it.
 */
public class BxApproval {

    final AppContext appContext;

    public BxApproval(AppContext appContext) {
        this.appContext = appContext;
    }

    /** Runs once before the service's first update. Least form: the engine comes with issue 7. */
    public void initialize() {
    }

    /** One round of the engine, run by the service's work loop. Least form: the engine comes with issue 7. */
    public void update() {
    }

    /**
     * Ordinal values follow declaration order, so inserting or reordering entries changes any stored
     * ordinal.
     */
    public enum ConnectedState {

            NONE,
            INITIALIZING,
            SUSPENDED,
            NOT_CONNECTED,
            SCANNING,
            CONNECTING,
            VERIFYING,
            TESTING_QUALITY,
            ASSOCIATION_FAILED,
            AUTHENTICATION_FAILED,
            IP_ADDRESS_FAILED,
            LOST_CONNECTION,
            NOT_APPROVED,
            NONE_APPROVED,
            DISCONNECTED,
            ATTEMPTING_SIGN_IN,
            SIGN_IN_REQUIRED,
            POOR_CONNECTION,
            SLOW_INTERNET,
            NO_INTERNET,
            CONNECTED;

        }
}
