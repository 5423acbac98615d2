package com.google.android.gcm;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for the GCM client's base push service: an IntentService that routes the push
 * intents to the callbacks the app's service overrides.
 * - ACTION_REGISTRATION with EXTRA_REGISTRATION_ID: stores the id, then onRegistered;
 *   with EXTRA_UNREGISTERED: clears it, then onUnregistered;
 *   with EXTRA_ERROR: SERVICE_NOT_AVAILABLE goes to onRecoverableError, which retries the
 *   registration when it returns true; any other error (or a declined retry) goes to onError.
 * - ACTION_RECEIVE: EXTRA_MESSAGE_TYPE "deleted_messages" goes to onDeletedMessages with
 *   EXTRA_TOTAL_DELETED; anything else to onMessage with the intent as it came.
 */
public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected abstract void onRegistered(android.content.Context context, String registrationId);

    protected abstract void onUnregistered(android.content.Context context, String registrationId);

    protected abstract void onMessage(android.content.Context context, Intent intent);

    protected abstract void onDeletedMessages(android.content.Context context, int total);

    protected abstract void onError(android.content.Context context, String errorId);

    /** Returns whether to retry; the stand-in retries by registering again at once. */
    protected boolean onRecoverableError(android.content.Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                String oldId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, oldId);
            } else if (error != null) {
                if (ERROR_SERVICE_NOT_AVAILABLE.equals(error) && onRecoverableError(this, error)) {
                    GCMRegistrar.register(this, senderIds);
                } else {
                    onError(this, error);
                }
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if (MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(EXTRA_MESSAGE_TYPE))) {
                onDeletedMessages(this, intent.getIntExtra(EXTRA_TOTAL_DELETED, 0));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
