/*
 * Keeps a user profile with its callback, so that running this Runnable later hands that same
 * profile to the callback's onSuccess method.
 */
package com.dradaria.com;

final class ApiUserProfileSuccessTask implements Runnable {

    private final DradaRiaModels.DataCallback callback;
    private final DradaRiaModels.UserProfile profile;

    ApiUserProfileSuccessTask(DradaRiaModels.DataCallback callback, DradaRiaModels.UserProfile profile) {
        this.callback = callback;
        this.profile = profile;
    }

    @Override
    public void run() {
        callback.onSuccess(profile);
    }
}
