package tasks;

public interface TaskCallback {
    void onResponse(String s);
}
