package unnamed;

/**
 * Progress of one Wi-Fi operation started through WifiHelper: onStart when it begins, then either
 * onSuccess or onFailure.
 */
public interface OperationCallback {

    void onStart();

    void onSuccess();

    void onFailure();
}
