package app.webview;

/** Callback interface to receive the success or failure of an operation. */
public interface ResultCallback {
  /** Callback method for success. */
  public void onSuccess(Object result);

  /** Callback method for failure. */
  public void onFailure(Exception exception);
}
