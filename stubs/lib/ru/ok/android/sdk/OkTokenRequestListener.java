// Stand-in for the 1.x Odnoklassniki Android SDK's ru.ok.android.sdk.OkTokenRequestListener (the 1.x SDK is
// served in no usable form): the outcome of Odnoklassniki.requestAuthorization.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String accessToken);

    void onError();

    void onCancel();
}
