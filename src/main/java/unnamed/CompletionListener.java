package unnamed;

public interface CompletionListener {
    void onComplete(Result2 result);
}
