package unnamed;

/**
 * Told when UpdateChecker has finished downloading the online lists.
 */
public interface UpdateListener {
    void onUpdateFinished();
}
