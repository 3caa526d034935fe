package unnamed;

public interface SaveResultHandler {
    void onSaved(String path);

    void onError(String code, String message);
}
